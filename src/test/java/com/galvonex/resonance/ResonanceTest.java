/*
 * Tests of the Resonance library inside the app. They cover AudioHash values and PartialHasher,
 * the reading thread of AudioRecorder, and AudioManager buffering before it streams. They also run
 * a full search through Resonance.init and startSearch against the rule's servers, watch it fail
 * on a missing registration or a dropped socket, and check WSClient timeouts and TimeSyncronizer.
 * HallAudio supplies what ShadowAudioRecord reads. HallDevice is the other device that hears the
 * same audio. Most checks use waitFor or short sleeps, since the recorder, hasher and sockets work
 * on their own threads.
 */
package com.galvonex.resonance;

import static club.syrotor.syrotor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;

import club.syrotor.syrotor.StandIns;

import com.galvonex.resonance.audio.AudioHash;
import com.galvonex.resonance.audio.AudioManager;
import com.galvonex.resonance.audio.AudioRecorder;
import com.galvonex.resonance.audio.FingerprintListener;
import com.galvonex.resonance.audio.PartialHasher;
import com.galvonex.resonance.model.Client;
import com.galvonex.resonance.model.Credentials;
import com.galvonex.resonance.model.Time;
import com.galvonex.resonance.transport.ResonanceCallback;
import com.galvonex.resonance.transport.TransportError;
import com.galvonex.resonance.transport.ws.ConnectionSpeedometer;
import com.galvonex.resonance.transport.ws.WSClient;
import com.galvonex.resonance.transport.ws.WSEventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ResonanceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Rule
	public final StandIns.Servers servers = new StandIns.Servers();

	/** What a search reports, and whether it all came on the main thread. */
	private static class Events extends ResonanceListener {
		/**
		 * Events arrive on any thread, so the lists are synchronized and the flags volatile.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<>());
		final List<Client> found = Collections.synchronizedList(new ArrayList<>());
		volatile ResonanceError error;
		volatile boolean offMainThread;

		private void saw(String event) {
			// Once any callback runs off the main looper, the flag stays true.
			offMainThread |= Looper.myLooper() != Looper.getMainLooper();
			seen.add(event);
		}

		public void onSearchStarted() { saw("started"); }
		public void onNearbyFound(Client client) { found.add(client); saw("found"); }
		public void onNearbyLost(Client client) { saw("lost"); }
		public void onSearchStopped(ResonanceError error) { this.error = error; saw("stopped"); }
		public void onConnectionSpeedBecameFast() { saw("fast"); }
	}

	/**
	 * The share of differing bits over all values of a. For example, one flipped bit across 4
	 * values gives 1 / 128. The array b must be at least as long as a.
	 */
	private static double bitErrorRate(int[] a, int[] b) {
		int differing = 0;
		for (int i = 0; i < a.length; i++) differing += Integer.bitCount(a[i] ^ b[i]);
		return differing / (32.0 * a.length);
	}

	@Test
	public void hashIsEqualForEqualAudioAndFarApartForUnrelatedAudio() throws Exception {
		AudioHash hash = new AudioHash();
		short[] hall = new HallAudio(1).samples(0, 40000);
		int[] values = hash.getAudioHash(hall, 8000, 1);
		// One value per step of 64 samples after the first 2048-sample window: (40000 - 2048) / 64
		// = 593.
		assertEquals((40000 - 2048) / 64, values.length);

		short[] stereo = new short[2 * hall.length];
		// Each sample is copied into both channels. Hashing with 2 channels then gives exactly the
		// mono values.
		for (int i = 0; i < hall.length; i++) stereo[2 * i] = stereo[2 * i + 1] = hall[i];
		assertEquals(0, bitErrorRate(values, hash.getAudioHash(stereo, 8000, 2)), 0);
		// A shift of 16 samples, or 2 ms, flips under 5% of the bits. Audio from another seed
		// flips over 40%.
		assertTrue(bitErrorRate(values, hash.getAudioHash(new HallAudio(1).samples(16, 40000), 8000, 1)) < 0.05);
		assertTrue(bitErrorRate(values, hash.getAudioHash(new HallAudio(2).samples(0, 40000), 8000, 1)) > 0.4);
		// Exactly 2048 samples give (2048 - 2048) / 64 = 0 values.
		assertEquals(0, hash.getAudioHash(new short[2048], 8000, 1).length);

		// Half a second of samples (62 steps of 64) fills the hasher; after clear() it is empty again.
		PartialHasher hasher = new PartialHasher(8000, 0.5f);
		List<int[]> fingerprints = Collections.synchronizedList(new ArrayList<>());
		hasher.setFpListener((fp, startTime, endTime) -> fingerprints.add(fp));
		// 3968 = 62 * 64 samples, stamped 496 ms.
		hasher.feed(new HallAudio(1).samples(0, 3968), 496);
		hasher.clear();
		// 2000 samples, or 250 ms, arrive at 746 = 496 + 250 ms. After the clear this is too short
		// for a fingerprint, although it would have completed one without the clear.
		hasher.feed(new HallAudio(1).samples(0, 2000), 746);
		// Gives a fingerprint time to arrive before the list is checked, since the list is filled
		// from the listener.
		Thread.sleep(200);
		assertTrue(fingerprints.isEmpty());
	}

	/** Waits, then returns the threads that deliver the recorder's audio from now on. */
	private static Set<Thread> readersAfterAWhile(Set<Thread> readers) throws InterruptedException {
		// The first sleep lets threads from earlier starts end. Readers are then collected only
		// over the second one.
		Thread.sleep(200);
		readers.clear();
		Thread.sleep(200);
		return readers;
	}

	@Test
	public void recorderReadsOnOneThreadWhenStartedAgainAndAfterAReadError() throws Exception {
		Set<Thread> readers = ConcurrentHashMap.newKeySet();
		AudioRecorder recorder = new AudioRecorder(8000, data -> readers.add(Thread.currentThread()));
		// Started twice, restarted at once after a stop, or started after a failed read: one reader.
		ShadowAudioRecord.setSource(new HallAudio(7));
		recorder.start();
		Thread.sleep(200);
		// A second start while recording must not add a reading thread.
		recorder.start();
		Thread.sleep(200);
		assertEquals(1, readers.size());
		recorder.stop();
		// Restarting right after stop still leaves one reader.
		recorder.start();
		assertEquals(1, readersAfterAWhile(readers).size());
		recorder.stop();
		Thread.sleep(100);

		// Every read now fails with ERROR_INVALID_OPERATION. The start after that failure must
		// still end with a single reader.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		recorder.start();
		Thread.sleep(100);
		ShadowAudioRecord.setSource(new HallAudio(7));
		recorder.start();
		assertEquals(1, readersAfterAWhile(readers).size());
		recorder.stop();
		// Lets the reading thread end before the next test.
		Thread.sleep(100);
	}

	@Test
	public void audioManagerHashesTheBufferedSecondsThenTheStream() throws Exception {
		HallAudio audio = new HallAudio(3);
		ShadowAudioRecord.setSource(audio);
		List<long[]> fingerprints = Collections.synchronizedList(new ArrayList<>());
		FingerprintListener listener = (fp, startTime, endTime) -> fingerprints.add(new long[]{startTime, endTime});
		AudioManager manager = AudioManager.getInstance();
		manager.addFingerprintListener(listener);

		manager.startRecording();
		// 24000 samples are three seconds at 8000 Hz. Recording alone produces no fingerprints.
		waitFor("three seconds recorded", () -> audio.position >= 24000);
		assertTrue(fingerprints.isEmpty());
		// The positions before and after startHashing bound where the buffered audio ends.
		int before = audio.position;
		manager.startHashing(new TimeSyncronizer(null));
		int after = audio.position;
		waitFor("a fingerprint", () -> !fingerprints.isEmpty());
		long[] first = fingerprints.get(0);
		// Each fingerprint spans 496 ms.
		assertEquals(496, first[1] - first[0]);
		// The buffered two seconds end with the newest chunk, (position / 8 - 40) ms after the first
		// one; the hasher may still hold up to 496 ms from an earlier search before them.
		long start = first[0] - audio.start;
		// With before = 24000, the lower bound is 3000 - 2040 - 496 - 20 = 444 ms after the first
		// chunk; 20 ms is the slack on each side.
		assertTrue(start >= before / 8 - 2040 - 496 - 20 && start <= after / 8 - 2040 + 20);

		manager.stopHashing();
		// Lets hashing stop before the list is emptied.
		Thread.sleep(300);
		fingerprints.clear();
		// A listener that leaves at its first chunk leaves the recording running.
		manager.addAudioListener(new AudioRecorder.RecorderCallback() {
			public void onData(short[] audio) { manager.removeAudioListener(this); }
		});
		int recorded = audio.position;
		// 4000 more samples, or half a second, show the recorder still running with no
		// fingerprints.
		waitFor("recording on", () -> audio.position >= recorded + 4000);
		assertTrue(fingerprints.isEmpty());

		manager.stopRecording();
		Thread.sleep(100);
		int stopped = audio.position;
		Thread.sleep(200);
		// An unchanged position over 200 ms shows that stopRecording ended the reads.
		assertEquals(stopped, audio.position);

		// Streamed a minute later, fingerprints carry the time they are recorded at.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		long restarted = SystemClock.elapsedRealtime();
		manager.startHashing(new TimeSyncronizer(null));
		waitFor("streamed fingerprints", () -> !fingerprints.isEmpty());
		// The end time lies within a second before the restart or later, not a minute back.
		assertTrue(fingerprints.get(0)[1] > restarted - 1000);
		manager.stopHashing();
		Thread.sleep(100);
		stopped = audio.position;
		Thread.sleep(200);
		assertEquals(stopped, audio.position);
		// The listener is removed so it stops collecting after this test.
		manager.removeFingerprintListener(listener);
	}

	@Test
	public void searchRegistersOnceAndReportsTheDevicesThatHearTheSameAudio() throws Exception {
		Resonance.init(context, "app-key");
		// Registration is done once stored credentials appear.
		waitFor("registration", () -> Settings.loadClientCredentials(context) != null);
		String clientId = Settings.getClientId(context);
		// A second init keeps the same client id, as checked at the end.
		Resonance.init(context, "app-key");

		HallAudio audio = new HallAudio(5);
		ShadowAudioRecord.setSource(audio);
		Events events = new Events();
		Resonance.startSearch("phone", events);
		waitFor("the search", () -> events.seen.contains("started"));
		// The connection is already reported fast by the time the search has started.
		assertTrue(events.seen.contains("fast"));

		HallDevice beacon = new HallDevice("beacon");
		// Both sides must match: the phone finds the beacon's id and payload, and the beacon finds
		// the phone's payload.
		waitFor("the beacon and the phone to find each other", () -> {
			beacon.hear(audio);
			return !events.found.isEmpty() && !beacon.nearby.isEmpty();
		});
		assertEquals(beacon.id(), events.found.get(0).getClientId());
		assertEquals("beacon", events.found.get(0).getPayload());
		assertEquals("phone", beacon.nearby.get(0).getPayload());

		// Closing the beacon's socket makes the phone report it as lost.
		beacon.client.disconnect();
		waitFor("the beacon gone", () -> events.seen.contains("lost"));
		// The server ends the phone's search, which stops with no error. Every callback ran on the
		// main thread.
		StandIns.resonance.endSearch(clientId);
		waitFor("the end of the search", () -> events.seen.contains("stopped"));
		assertNull(events.error);
		assertTrue(!events.offMainThread);
		assertEquals(clientId, Settings.getClientId(context));
	}

	@Test
	public void failedRegistrationAndLostSocketEndTheSearchWithTheirError() throws Exception {
		ShadowAudioRecord.setSource(new HallAudio(6));
		// With the Resonance server down, registration fails and the search stops with
		// ERROR_NOT_REGISTERED.
		StandIns.resonance.stop();
		Resonance.init(context, "app-key");
		Events unregistered = new Events();
		Resonance.startSearch("phone", unregistered);
		waitFor("the failed registration", () -> unregistered.seen.contains("stopped"));
		assertEquals(TransportError.ERROR_NOT_REGISTERED, unregistered.error.code);
		// The recorder's thread ends after the read it is in.
		Thread.sleep(100);

		StandIns.resonance.start();
		Events lost = new Events();
		Resonance.startSearch("phone", lost);
		waitFor("the search", () -> lost.seen.contains("started"));
		// The server drops its sockets while the search runs.
		StandIns.resonance.dropConnections();
		waitFor("the lost socket", () -> lost.seen.contains("stopped"));
		// The broken socket, or a fingerprint sent on it, ends the search first.
		assertTrue(lost.error.code == TransportError.ERROR_CONNECTION_FAIL || lost.error.code == TransportError.ERROR_NOT_CONNECTED);
	}

	@Test
	public void requestsFailWhenDisconnectedOrUnansweredAndTimeIsSyncedOnce() throws Exception {
		List<Long> errors = Collections.synchronizedList(new ArrayList<>());
		ResonanceCallback<Time> time = new ResonanceCallback<Time>() {
			public void onError(TransportError e) {
				errors.add(e.code);
			}
		};
		// A socket never connected fails getTime at once with ERROR_NOT_CONNECTED, since the list
		// is checked without waiting.
		new WSClient("ws://resonance.example:31731/").getTime(time);
		assertEquals(List.of((long) TransportError.ERROR_NOT_CONNECTED), errors);

		// This socket goes to the conference server's client path, which never answers getTime.
		WSClient mute = new WSClient("ws://conference.example:31720/client/scoagora");
		List<String> speeds = Collections.synchronizedList(new ArrayList<>());
		mute.setConnectionSpeedChangedListener(new ConnectionSpeedometer.SpeedChangedListener() {
			public void onConnectionSpeedBecameFast() { speeds.add("fast"); }
			public void onConnectionSpeedBecameSlow() { speeds.add("slow"); }
		});
		AtomicBoolean connected = new AtomicBoolean();
		mute.setEventListener(new WSEventListener() {
			public void onConnected() { connected.set(true); }
		});
		mute.connect(new Credentials("any", "any"));
		waitFor("the connection", connected::get);
		mute.getTime(time);
		// After RESPONSE_TIMEOUT on the main looper's clock, the request fails with
		// ERROR_TIMED_OUT and the speedometer reports the connection as slow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WSClient.RESPONSE_TIMEOUT));
		assertEquals(List.of("slow"), speeds);
		assertEquals(List.of((long) TransportError.ERROR_NOT_CONNECTED, (long) TransportError.ERROR_TIMED_OUT), errors);
		mute.disconnect();

		HallDevice device = new HallDevice("device");
		TimeSyncronizer clock = new TimeSyncronizer(device.client);
		List<Long> synced = Collections.synchronizedList(new ArrayList<>());
		TimeSyncronizer.Callback result = new TimeSyncronizer.Callback() {
			public void onSuccess(int rtt, long diffWithBootTime) { synced.add(diffWithBootTime); }
			public void onError(TransportError e) { }
		};
		// A forced sync puts the server time within a second of the system clock.
		clock.syncTime(result, true);
		waitFor("the clock", () -> synced.size() == 1);
		assertTrue(Math.abs(clock.getCurrentTime() - System.currentTimeMillis()) < 1000);
		device.client.disconnect();
		// Without forcing, and with the socket already closed, the callback still receives the
		// offset from the first sync.
		clock.syncTime(result, false);
		assertEquals(synced.get(0), synced.get(1));
	}
}
