/*
 * Stores short conference summaries (qrCode, name, lector, logo and a setNow stamp) copied from
 * ConferenceNew objects. Saving a conference upserts its summary. list returns the rows whose
 * qrCode is not empty, sorted by the "last" column in descending order, and the list form of save
 * prunes the stored rows against a given list.
 */
package club.syrotor.syrotor.dao;

import android.util.Log;

import club.syrotor.syrotor.model.ConferenceNew;
import club.syrotor.syrotor.model.SmallConfInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SmallConfInfoDAO extends BaseDaoImpl<SmallConfInfo, String> {

	private String LOG_TAG = getClass().getCanonicalName();

	public SmallConfInfoDAO(ConnectionSource connectionSource, Class<SmallConfInfo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	void save(ConferenceNew c) {
		SmallConfInfo sc = new SmallConfInfo();
		sc.setQrCode(c.getQrCode());
		sc.setName(c.getName());
		sc.setLector(c.getLector());
		sc.setLogo(c.getLogo());
		sc.setNow();

		try {
			createOrUpdate(sc);
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
	}

	private void save(SmallConfInfo sc) {
		try {
			createOrUpdate(sc);
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Only stored rows are touched. A stored row whose qrCode matches no entry in confInfos is
	 * deleted, and a matched row is re-saved from its stored copy, so entries found only in
	 * confInfos are not added and their fields are not copied. E.g. stored {A,B} with list {B,C}
	 * leaves {B}. A null or empty list erases all rows.
	 */
	void save(List<SmallConfInfo> confInfos){
		List<SmallConfInfo> confInfosOld = list();
		if (confInfos != null && !confInfos.isEmpty()) {
			for (SmallConfInfo sco : confInfosOld) {
				boolean found = false;
				for (SmallConfInfo scn : confInfos) {
					if (scn.getQrCode().equals(sco.getQrCode())) {
						found = true;
					}
				}
				if (!found) {
					erase(sco);
				} else {
					save(sco);
				}
			}
		} else {
			eraseAll();
		}
	}


	public List<SmallConfInfo> list() {
		List<SmallConfInfo> rl = null;
		QueryBuilder<SmallConfInfo, String> queryBuilder = queryBuilder();

		try {
			Where<SmallConfInfo, String> where = queryBuilder.where();
			where.ne("qrCode", "");
			PreparedQuery<SmallConfInfo> prepare = queryBuilder.
					orderBy("last", false).prepare();
			rl = query(prepare);
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
		// A failed query leaves rl null; that case and an empty result both give a new empty list,
		// never null.
		if (rl != null && !rl.isEmpty()) {
			return rl;
		} else {
			return new ArrayList<SmallConfInfo>();
		}
	}

	private void erase(SmallConfInfo sc) {
		DeleteBuilder<SmallConfInfo, String> deleteBuilder = deleteBuilder();

		try {
			Where<SmallConfInfo, String> where = deleteBuilder.where();
			where.eq("qrCode", sc.getQrCode());
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void eraseAll() {
		DeleteBuilder<SmallConfInfo, String> deleteBuilder = deleteBuilder();

		try {
			Where<SmallConfInfo, String> where = deleteBuilder.where();
			where.ne("qrCode", "");
			deleteBuilder.delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Unlike list, this reads every row with no filter or ordering, and it returns null rather
	 * than an empty list when the table is empty or the query fails.
	 */
	List<String> getCodes() {
		List<String> res = null;
		List<SmallConfInfo> rl;

		try {
			rl = queryForAll();
			if (rl.size() > 0) {
				res = new ArrayList<String>();
				for (int i = 0; i < rl.size(); i++) {
					res.add(rl.get(i).getQrCode());
				}
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}

		return res;
	}
}
