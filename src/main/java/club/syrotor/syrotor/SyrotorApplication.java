package club.syrotor.syrotor;

import android.app.Application;

import club.syrotor.syrotor.misc.HelperFactory;

/**
 * Sets up the database helper and the application context when the app starts.
 */
public class SyrotorApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		HelperFactory.setHelper(getApplicationContext());
	}
}
