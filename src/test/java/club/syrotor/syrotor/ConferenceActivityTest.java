/*
 * Robolectric tests of the conference screen. Each test opens ConferenceActivity from a code
 * through StandIns.enter and checks several things: what the screen shows, which language rooms it
 * joins, the interpreter indicator, the control socket, the foreground notification and the
 * headset hint. Joins are checked by polling StandIns.conference.languages for a conference's QR
 * code. Every screen opened is kept in screens so leave can tear down those still alive.
 */
package club.syrotor.syrotor;

import static club.syrotor.syrotor.StandIns.alertMessage;
import static club.syrotor.syrotor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import club.syrotor.syrotor.agora.AGEventHandler;
import club.syrotor.syrotor.agora.AgoraEventHandler;
import club.syrotor.syrotor.misc.HelperFactory;

import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConferenceActivityTest {

	/**
	 * Every controller opened by open; leave destroys those a test did not destroy itself.
	 */
	private final List<ActivityController<ConferenceActivity>> screens = new ArrayList<>();

	@Rule
	public final StandIns.Servers servers = new StandIns.Servers();

	@After
	public void leave() {
		for (ActivityController<ConferenceActivity> screen : screens) {
			// Skips screens a test already destroyed, so none is destroyed twice.
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
	}

	/** Enters the code in QrScan and opens the conference screen that it starts. */
	private ConferenceActivity open(String code) throws Exception {
		// setup runs create, start, post-create, resume and visible, so the screen is showing when
		// open returns.
		ActivityController<ConferenceActivity> screen = Robolectric.buildActivity(ConferenceActivity.class, StandIns.enter(code)).setup();
		screens.add(screen);
		return screen.get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitForLanguages(String qrCode, String... languages) throws InterruptedException {
		// Waits until the list matches exactly and in order; with no languages it waits for an
		// empty list, as after leaving.
		waitFor("languages " + String.join(",", languages), () -> StandIns.conference.languages(qrCode).equals(List.of(languages)));
	}

	private static void waitForInterpreters(ConferenceActivity screen, boolean online) throws InterruptedException {
		// The wanted text is taken from the screen's own strings, so it matches whatever the
		// indicator shows.
		String wanted = screen.getString(online ? R.string.conference_trans_online : R.string.conference_no_trans);
		waitFor("interpreters online: " + online, () -> text(screen, R.id.tvNoTranslators).equals(wanted));
	}

	private static long languageDialogs() {
		// Counts every AlertDialog shown during the test, whether or not it is still open.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).count();
	}

	/** Picks a row of the language dialog that is shown, and returns its rows: "*" marks the checked one. */
	private static List<String> pickLanguage(int row) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) view.findViewById(R.id.tvName)).getText() + (view.findViewById(R.id.imgCheck).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		// Clicked after the rows are read, so the returned list shows the state before the pick.
		shadowOf(list).performItemClick(row);
		return rows;
	}

	@Test
	public void screenShowsTheConferenceAndJoinsTheDeviceLanguage() throws Exception {
		ConferenceActivity screen = open("agora");
		assertEquals("Open Science Forum", text(screen, R.id.tvConfInfo));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imgConfTopLogo).getVisibility());
		// English is shown and joined with no dialog, as the test's name says for the device
		// language.
		assertEquals("ENGLISH", text(screen, R.id.listenerLangFrom));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ccListener).getVisibility());
		assertEquals(0, languageDialogs());
		waitForLanguages("scoagora", "en");
	}

	@Test
	public void languageIsAskedForStoredSentAndChangedByItsButton() throws Exception {
		ConferenceActivity screen = open("tok");
		// With no stored language a dialog lists the rooms with none checked; row 1 picks Español.
		assertEquals(List.of("Français", "Español"), pickLanguage(1));
		// The pick is stored under the mainConfLang settings key.
		assertEquals("es", HelperFactory.getAppSettings(screen.getString(R.string.mainConfLang)));
		assertEquals("ESPAÑOL", text(screen, R.id.listenerLangFrom));
		waitForLanguages("scotok", "es");

		screen.findViewById(R.id.llListenerLangFrom).performClick();
		// The button reopens the dialog with the stored pick checked; row 0 switches to Français.
		assertEquals(List.of("Français", "Español*"), pickLanguage(0));
		waitForLanguages("scotok", "fr");
		screens.get(0).pause().stop().destroy();

		ConferenceActivity again = open("tok");
		// Still two dialogs in all: the reopened screen uses the stored Français and asks nothing.
		assertEquals(2, languageDialogs());
		assertEquals("FRANÇAIS", text(again, R.id.listenerLangFrom));
		waitForLanguages("scotok", "fr");
	}

	@Test
	public void agoraRoomShowsInterpretersAndRejoinsOnChange() throws Exception {
		ConferenceActivity screen = open("agora");
		// A second engine in the same app joins forum-en, and the screen's indicator follows its
		// joins and leaves.
		RtcEngine interpreter = RtcEngine.create(screen, "agora-app", new IRtcEngineEventHandler() { });
		interpreter.joinChannel("t", "forum-en", "", 0);
		waitForInterpreters(screen, true);
		interpreter.leaveChannel();
		waitForInterpreters(screen, false);

		interpreter.joinChannel("t", "forum-en", "", 0);
		waitForInterpreters(screen, true);
		screen.findViewById(R.id.listenerLangFrom).performClick();
		// Four rows with English checked; row 1 picks Deutsch, whose room is empty, so the
		// indicator goes off.
		assertEquals(List.of("English*", "Deutsch", "Original", "All"), pickLanguage(1));
		waitForInterpreters(screen, false);
		RtcEngine german = RtcEngine.create(screen, "agora-app", new IRtcEngineEventHandler() { });
		// Joining forum-de turns the indicator on again, which shows the screen moved to the
		// German channel.
		german.joinChannel("t", "forum-de", "", 0);
		waitForInterpreters(screen, true);
		german.leaveChannel();
		interpreter.leaveChannel();

		// A language chosen while the first join is still under way is joined once that one lands.
		List<String> joined = Collections.synchronizedList(new ArrayList<>());
		AgoraEventHandler agora = new AgoraEventHandler(screen);
		agora.addEventHandler(new AGEventHandler() {
			public void onChangeTranslatorCount(boolean isTranslators) { }
			public void onExtraCallback(int type, Object... data) { }
			public void onJoinChannelSuccess(String channel, int uid, int elapsed) { joined.add(channel); }
			public void onUserOffline(int uid, int reason) { }
		});
		// joinChannel follows createAndConnect at once, without waiting for the forum-en join, and
		// the test passes only once forum-de appears among the joins.
		agora.createAndConnect("agora-app", "t", "forum-en");
		agora.joinChannel("t", "forum-de");
		waitFor("the chosen channel", () -> joined.contains("forum-de"));
		agora.leaveChannel();
	}

	@Test
	public void openTokRoomSubscribesTheInterpretersAudio() throws Exception {
		List<Integer> streams = Collections.synchronizedList(new ArrayList<>());
		// Records the stream type of each AudioTrack that receives audio, to see where the
		// subscribed audio plays.
		ShadowAudioTrack.OnAudioDataWrittenListener written = (track, data, format) -> streams.add(track.getAudioAttributes().getVolumeControlStream());
		ShadowAudioTrack.addAudioDataListener(written);
		ConferenceActivity screen = open("tok");
		// Row 0 is Français, the room of the summit-fr session the interpreter connects to below.
		pickLanguage(0);

		Session interpreter = new Session.Builder(screen, "tok-key", "summit-fr").build();
		List<String> heard = Collections.synchronizedList(new ArrayList<>());
		interpreter.setSessionListener(new Session.SessionListener() {
			public void onConnected(Session session) { }
			public void onDisconnected(Session session) { }
			public void onStreamReceived(Session session, Stream stream) { heard.add("received"); }
			public void onStreamDropped(Session session, Stream stream) { heard.add("dropped"); }
			public void onError(Session session, OpentokError error) { }
		});
		interpreter.connect("t");
		waitForInterpreters(screen, true);
		waitFor("audio on the music stream", () -> !streams.isEmpty());
		// Matches CustomAudioDevice, which builds its track on STREAM_MUSIC.
		assertEquals(AudioManager.STREAM_MUSIC, (int) streams.get(0));

		interpreter.disconnect();
		waitForInterpreters(screen, false);
		// Cleared once the indicator is off; no track may receive audio during the next 100 ms.
		streams.clear();
		Thread.sleep(100);
		assertTrue(streams.isEmpty());

		interpreter.connect("t");
		waitForInterpreters(screen, true);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// The interpreter session's onStreamDropped is taken as the sign that the listener left.
		waitFor("the listener to leave", () -> heard.contains("dropped"));
		// The listener list is static, so it is removed to keep later tests from being recorded.
		ShadowAudioTrack.removeAudioDataListener(written);
		interpreter.disconnect();
	}

	@Test
	public void controlSocketEndsReconnectsAndAsksForAnUpdate() throws Exception {
		ConferenceActivity screen = open("agora");
		waitForLanguages("scoagora", "en");
		// Restarting the conference server drops the control socket; each poll below advances the
		// main Looper by one second so the screen's reconnect timers fire.
		StandIns.conference.stop();
		StandIns.conference.start();
		waitFor("the socket to come back", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return StandIns.conference.languages("scoagora").equals(List.of("en"));
		});

		// A minimum API above any level makes the screen close with a result that QrScan turns
		// into the old_ws_api alert.
		StandIns.conference.raiseMinApi("scoagora", Integer.MAX_VALUE);
		waitFor("the screen to close", screen::isFinishing);
		Intent result = shadowOf(screen).getResultIntent();
		QrScan qrScan = Robolectric.buildActivity(QrScan.class).setup().get();
		// The result reaches a fresh QrScan as if the conference screen had returned it.
		shadowOf(qrScan).receiveResult(new Intent(qrScan, ConferenceActivity.class), Activity.RESULT_OK, result);
		assertEquals(qrScan.getString(R.string.old_ws_api), alertMessage());

		ConferenceActivity next = open("tok");
		pickLanguage(0);
		waitForLanguages("scotok", "fr");
		// Ending the conference also closes the screen, but without the isNeedUpdate flag.
		StandIns.conference.end("scotok");
		waitFor("the screen to close", next::isFinishing);
		assertFalse(shadowOf(next).getResultIntent().getBooleanExtra("isNeedUpdate", false));
	}

	@Test
	public void notificationCarriesTheNameUntilCancelLeaves() throws Exception {
		ConferenceActivity screen = open("agora");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The service is built from the intent the screen started, since Robolectric does not run
		// started services by itself.
		ServiceController<OnlineForegroundService> service = Robolectric.buildService(OnlineForegroundService.class, started).create().startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Open Science Forum", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
		NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's channel must exist and not be muted.
		assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel(notification.getChannelId()).getImportance());
		waitForLanguages("scoagora", "en");

		screen.findViewById(R.id.btnCancel).performClick();
		assertTrue(screen.isFinishing());
		// Destroying the screen stops the service and leaves the room, so no language remains.
		screens.get(0).pause().stop().destroy();
		assertEquals(OnlineForegroundService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		waitForLanguages("scoagora");
	}

	@Test
	public void headsetHintShowsWhileNoHeadsetIsPlugged() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Plugged at start, so the hint is hidden when the screen opens.
		audio.setWiredHeadsetOn(true);
		ConferenceActivity screen = open("agora");
		View hint = screen.findViewById(R.id.tvHeadset);
		assertEquals(View.INVISIBLE, hint.getVisibility());

		// state 0 announces an unplug and 1 a plug; idle lets the screen's receiver run before
		// each check.
		screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, hint.getVisibility());
		screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, hint.getVisibility());
	}
}
