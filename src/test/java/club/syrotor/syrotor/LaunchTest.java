/*
 * Robolectric tests of the launch path. SplashActivity shows imgSplash1, then imgSplash2, and then
 * starts QrScan. Backing out of QrScan and handing the splash a cancelled result finishes it.
 * Pausing the splash mid-way still starts the scanner just once. The main looper's clock is moved
 * on with idleFor, so the timed steps run without real waiting.
 */
package club.syrotor.syrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashShowsItsImagesThenQrScanAndBackClosesTheApp() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity activity = splash.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgSplash1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imgSplash2).getVisibility());

		// idleFor moves the main looper's clock one second ahead and runs every task posted for
		// that span; by then the second image is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgSplash2).getVisibility());
		// Five more seconds are enough for the splash to start its next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(QrScan.class.getName(), next.getComponent().getClassName());

		QrScan qrScan = Robolectric.buildActivity(QrScan.class, next).setup().get();
		for (int id : new int[]{R.id.edtQRCode, R.id.btnOk, R.id.btnScan, R.id.btnEnter, R.id.tvScan, R.id.tvOr,
				R.id.ffPreview, R.id.listConf, R.id.btnCancel, R.id.clMainFrame})
			assertNotNull(qrScan.findViewById(id));
		qrScan.onBackPressed();
		assertTrue(qrScan.isFinishing());

		// Delivers RESULT_CANCELED as QrScan's answer; the splash must then finish, so going back
		// from the scanner closes the app.
		shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void splashPausedDuringItsImagesOpensQrScanOnce() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// At 600 ms the splash is still showing its images when it is paused and resumed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		splash.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
		// getNextStartedActivity removes the intent it returns, so a null here proves no second
		// QrScan was started after the resume.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
