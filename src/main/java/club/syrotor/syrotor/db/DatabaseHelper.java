/*
 * Opens the app's SQLite database through ORMLite, creates the three tables, and hands out one
 * cached DAO of each kind plus a DAOService. Each getter builds its object on the first call and
 * reuses it until close clears the cache; the next call after that builds a new one. A DAO whose
 * constructor throws is logged and returned as null, and its getter tries again on the following
 * call.
 */
package club.syrotor.syrotor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import club.syrotor.syrotor.dao.ConferenceNewDAO;
import club.syrotor.syrotor.dao.DAOService;
import club.syrotor.syrotor.dao.RoomNewDAO;
import club.syrotor.syrotor.dao.SmallConfInfoDAO;
import club.syrotor.syrotor.model.ConferenceNew;
import club.syrotor.syrotor.model.RoomNew;
import club.syrotor.syrotor.model.SmallConfInfo;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  private static final String DATABASE_NAME = "syrotor.db";
  /**
   * Raising this number makes Android call onUpgrade on databases created with a lower version.
   */
  private static final int DATABASE_VERSION = 24;

  private String LOG_TAG = getClass().getCanonicalName();

  private SmallConfInfoDAO smallConfInfoDAO = null;
  private ConferenceNewDAO conferenceNewDAO = null;
  private RoomNewDAO roomNewDAO = null;
  private DAOService daoService = null;

  public DatabaseHelper (final Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate (SQLiteDatabase db, ConnectionSource connectionSource) {
    try {
      TableUtils.createTableIfNotExists(connectionSource, SmallConfInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, ConferenceNew.class);
      TableUtils.createTableIfNotExists(connectionSource, RoomNew.class);
    } catch (final SQLException e) {
      Log.e(LOG_TAG, "error creating DB " + DATABASE_NAME);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onUpgrade (
      SQLiteDatabase db,
      ConnectionSource connectionSource,
      int oldVersion,
      int newVersion
  ) {
    try {
      // Only the conference and room tables are rebuilt. SmallConfInfo is not dropped, and
      // onCreate's createTableIfNotExists leaves it as it is, so stored summaries survive an
      // upgrade while the stored conference and rooms are lost. The true flag tells ORMLite to
      // ignore errors, such as a table that does not exist.
      TableUtils.dropTable(connectionSource, ConferenceNew.class, true);
      TableUtils.dropTable(connectionSource, RoomNew.class, true);
      onCreate(db, connectionSource);

    } catch (final SQLException e) {
      Log.e(LOG_TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVersion);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close () {
    super.close();
    // Cleared so that later getters build new DAOs rather than returning ones bound to the closed
    // connection source.
    smallConfInfoDAO = null;
    conferenceNewDAO = null;
    roomNewDAO = null;
    daoService = null;
  }

  public SmallConfInfoDAO getSmallConfInfoDAO () {
    if (smallConfInfoDAO == null) {
      try {
        smallConfInfoDAO = new SmallConfInfoDAO(getConnectionSource(), SmallConfInfo.class);
      } catch (final SQLException e) {
        Log.e(LOG_TAG, e.getLocalizedMessage());
      }
    }
    return smallConfInfoDAO;
  }

  public ConferenceNewDAO getConferenceNewDAO () {
    if (conferenceNewDAO == null) {
      try {
        conferenceNewDAO = new ConferenceNewDAO(getConnectionSource(), ConferenceNew.class);
      } catch (final SQLException e) {
        Log.e(LOG_TAG, e.getLocalizedMessage());
      }
    }
    return conferenceNewDAO;
  }

  public RoomNewDAO getRoomNewDAO () {
    if (roomNewDAO == null) {
      try {
        roomNewDAO = new RoomNewDAO(getConnectionSource(), RoomNew.class);
      } catch (final SQLException e) {
        Log.e(LOG_TAG, e.getLocalizedMessage());
      }
    }
    return roomNewDAO;
  }

  public DAOService getDaoService () {
    if (daoService == null) {
      // DAOService reads its DAOs through HelperFactory when it is built, so it is created on the
      // first request and kept until close.
      daoService = new DAOService();
    }
    return daoService;
  }
}
