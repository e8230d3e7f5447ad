package club.syrotor.syrotor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import club.syrotor.stubs.ConferenceServer;
import club.syrotor.stubs.ResonanceServer;

import com.galvonex.resonance.Resonance;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The stand-in servers of a test, and waiting for what the app does on other threads.
 */
public final class StandIns {

	public static ConferenceServer conference;
	public static ResonanceServer resonance;

	/**
	 * Fresh servers for each test, since a test may end conferences or break sockets; afterwards
	 * the search is stopped and the next test's application opens its own database.
	 */
	public static class Servers extends ExternalResource {
		@Override
		protected void before() throws Exception {
			conference = new ConferenceServer();
			conference.start();
			resonance = new ResonanceServer();
			resonance.start();
		}

		@Override
		protected void after() {
			Resonance.stopSearch();
			try {
				conference.stop();
				resonance.stop();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Runs the main looper until the condition holds, while network answers arrive on other
	 * threads. The device's clock moves on as the real one does, as on a phone.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + 20000;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** The code typed into QrScan and confirmed: returns the intent that opens the conference. */
	public static Intent enter(String code) throws InterruptedException {
		QrScan qrScan = Robolectric.buildActivity(QrScan.class).setup().get();
		((EditText) qrScan.findViewById(R.id.edtQRCode)).setText(code);
		qrScan.findViewById(R.id.btnOk).performClick();
		waitFor("the conference to open", () -> shadowOf(qrScan).peekNextStartedActivity() != null);
		Intent intent = shadowOf(qrScan).getNextStartedActivity();
		assertEquals(ConferenceActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The message of the alert shown last, or null when none is. */
	public static String alertMessage() {
		if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return null;
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message.getText().toString();
	}
}
