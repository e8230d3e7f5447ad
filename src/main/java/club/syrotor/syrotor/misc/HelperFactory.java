package club.syrotor.syrotor.misc;

import android.content.Context;
import android.preference.PreferenceManager;

import club.syrotor.syrotor.db.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Holds the app's DatabaseHelper and application context, and its settings in the default
 * SharedPreferences.
 */
public class HelperFactory {

	private static DatabaseHelper databaseHelper;
	private static Context context;

	public static void setHelper(Context context) {
		HelperFactory.context = context;
		databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	public static DatabaseHelper getHelper() {
		return databaseHelper;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Returns "" when the key was never set.
	 */
	public static String getAppSettings(String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	public static void setAppSettings(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}
}
