/*
 * Tests of ConferenceActivity, opened with the intent StandIns.enter returns for "hall". The
 * screen asks for the microphone. A refusal leads through an alert to the app's system settings. A
 * grant starts recording HallAudio for a Resonance search. Once the beacon device reports hearing
 * the same audio, the screen shows its languages. A plain client nearby does not. The chosen
 * language reaches the conference server.
 */
package club.syrotor.syrotor;

import static club.syrotor.syrotor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvonex.resonance.HallAudio;
import com.galvonex.resonance.HallDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecuredConferenceTest {

	/**
	 * The single permission passed back in onRequestPermissionsResult.
	 */
	private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

	@Rule
	public final StandIns.Servers servers = new StandIns.Servers();

	@Test
	public void deniedMicrophoneLeadsToTheAppsSettings() throws Exception {
		ConferenceActivity screen = Robolectric.buildActivity(ConferenceActivity.class, StandIns.enter("hall")).setup().get();
		// The screen asks for RECORD_AUDIO while it is being set up.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Clears any intent started during setup, so the next one read is the settings intent.
		shadowOf(screen).getNextStartedActivity();
		screen.onRequestPermissionsResult(10, MICROPHONE, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the work posted by the positive button takes place.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen is opened for this app's own package, and the conference screen
		// finishes.
		assertEquals("package:club.syrotor.syrotor", settings.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void hallBeaconIsFoundAndOpensTheLanguages() throws Exception {
		HallAudio audio = new HallAudio(7);
		// AudioRecord reads on this screen now come from HallAudio with seed 7.
		ShadowAudioRecord.setSource(audio);
		ActivityController<ConferenceActivity> controller = Robolectric.buildActivity(ConferenceActivity.class, StandIns.enter("hall")).setup();
		ConferenceActivity screen = controller.get();
		// While searching, tvNoTranslators shows resonance_search and the language frame stays
		// hidden.
		assertEquals(screen.getString(R.string.resonance_search), ((TextView) screen.findViewById(R.id.tvNoTranslators)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.llListenerLangFrom).getVisibility());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MICROPHONE);
		screen.onRequestPermissionsResult(10, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED});
		// A position above zero means the recorder has begun reading after the grant.
		waitFor("recording", () -> audio.position > 0);

		HallDevice listener = new HallDevice("client");
		// Each pass feeds the listener the audio recorded so far, until the server pairs it with
		// the phone.
		waitFor("a listener nearby", () -> {
			listener.hear(audio);
			return !listener.nearby.isEmpty();
		});
		// The phone appears to the listener with the payload "client", and finding that device
		// leaves the languages hidden.
		assertEquals("client", listener.nearby.get(0).getPayload());
		assertEquals(View.GONE, screen.findViewById(R.id.llListenerLangFrom).getVisibility());

		HallDevice beacon = new HallDevice("hall-beacon-7");
		// The beacon device "hall-beacon-7" hears the same audio. Being near it makes the screen
		// show the language frame.
		waitFor("the languages", () -> {
			beacon.hear(audio);
			return screen.findViewById(R.id.llListenerLangFrom).getVisibility() == View.VISIBLE;
		});
		assertEquals("ENGLISH", ((TextView) screen.findViewById(R.id.listenerLangFrom)).getText().toString());
		// The language picked, shown as ENGLISH, reaches the conference server as "en" for
		// scohall.
		waitFor("the language sent", () -> StandIns.conference.languages("scohall").contains("en"));
		listener.client.disconnect();
		beacon.client.disconnect();
		// Both sockets are closed and the activity destroyed, so nothing of this test keeps
		// running after it.
		controller.pause().stop().destroy();
	}
}
