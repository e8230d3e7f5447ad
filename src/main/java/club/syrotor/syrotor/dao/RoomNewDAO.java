/*
 * Holds the stored rooms. list reads every row and returns an empty list if the query fails, and
 * save replaces the table's contents with a new list.
 */
package club.syrotor.syrotor.dao;

import android.util.Log;

import club.syrotor.syrotor.model.RoomNew;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RoomNewDAO extends BaseDaoImpl<RoomNew, Integer> {

	private String LOG_TAG = getClass().getCanonicalName();

	public RoomNewDAO(ConnectionSource connectionSource, Class<RoomNew> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public List<RoomNew> list() {
		try {
			return queryForAll();
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return new ArrayList<RoomNew>();
		}
	}

	void save(List<RoomNew> rooms){
		// The old rows are deleted before any new room is written. An exception ends the loop, so
		// only the rooms written before the failure are stored.
		eraseAll();
		try {
		for (RoomNew r : rooms) {
			createOrUpdate(r);
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
	}

	void eraseAll() {
		DeleteBuilder<RoomNew, Integer> deleteBuilder = deleteBuilder();

		try {
			Where<RoomNew, Integer> where = deleteBuilder.where();
			where.ne("id", "-1");
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
