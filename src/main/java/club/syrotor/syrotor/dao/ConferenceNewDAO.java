/*
 * Stores one conference record in its own table through ORMLite. save clears the table and then
 * upserts the given conference, and get reads back the first stored row, so get returns what save
 * last wrote whenever the clearing step succeeds.
 */
package club.syrotor.syrotor.dao;

import android.util.Log;

import club.syrotor.syrotor.model.ConferenceNew;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ConferenceNewDAO extends BaseDaoImpl<ConferenceNew, String> {

	private String LOG_TAG = getClass().getCanonicalName();

	public ConferenceNewDAO(ConnectionSource connectionSource, Class<ConferenceNew> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public void save(ConferenceNew c) {

		// A failed erase is only printed, and the write below still runs.
		eraseAll();
			try {
				createOrUpdate(c);
			} catch (SQLException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			}
		}

	public ConferenceNew get() {
		try {
			List<ConferenceNew> l = queryForAll();
			if (l == null | l.isEmpty()) {
				return null;
			} else {
				// Only the first row of queryForAll is returned; an empty table and a query error
				// both give null.
				return l.get(0);
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return null;
		}
	}

	private void eraseAll() {
		DeleteBuilder<ConferenceNew, String> deleteBuilder = deleteBuilder();

		try {
			Where<ConferenceNew, String> where = deleteBuilder.where();
			where.ne("qrCode", "");
			deleteBuilder.delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}
}
