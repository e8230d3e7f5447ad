/*
 * Another device in the hall, built from the library's transport classes. The constructor
 * registers over HTTP for credentials, connects the WebSocket with them, syncs the clock, and then
 * sets the payload and search mode. It waits for each step in turn, because each one needs the
 * result of the step before it. hear() cuts HallAudio into chunks for a PartialHasher, whose
 * fingerprints go out on the socket with the synced round-trip time. Nearby events arrive on the
 * socket's thread and fill the nearby list the tests poll.
 */
package com.galvonex.resonance;

import static club.syrotor.syrotor.StandIns.waitFor;

import com.galvonex.resonance.audio.PartialHasher;
import com.galvonex.resonance.model.AppInfo;
import com.galvonex.resonance.model.Client;
import com.galvonex.resonance.model.Credentials;
import com.galvonex.resonance.model.Device;
import com.galvonex.resonance.model.NearbyChangeEvent;
import com.galvonex.resonance.transport.Done;
import com.galvonex.resonance.transport.ResonanceCallback;
import com.galvonex.resonance.transport.http.HTTPClient;
import com.galvonex.resonance.transport.http.RegistrationRequest;
import com.galvonex.resonance.transport.ws.WSClient;
import com.galvonex.resonance.transport.ws.WSEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Another device in the hall, such as its beacon: registered and searching with its payload over
 * the library's own transport, it sends the fingerprints of what it hears.
 */
public class HallDevice {

	/**
	 * Public so tests can disconnect the device to make the phone lose it.
	 */
	public final WSClient client = new WSClient("ws://resonance.example:31731/");
	/**
	 * Copy-on-write, since the socket thread adds and removes entries while tests read them.
	 */
	public final List<Client> nearby = new CopyOnWriteArrayList<>();
	private final TimeSyncronizer clock = new TimeSyncronizer(client);
	private final PartialHasher hasher = new PartialHasher(8000, 0.5f);
	private Credentials credentials;
	/**
	 * Number of audio samples already fed to the hasher.
	 */
	private int heard = 0;

	public HallDevice(String payload) throws InterruptedException {
		RegistrationRequest request = new RegistrationRequest();
		request.app = new AppInfo();
		request.device = new Device();
		new HTTPClient("http://resonance.example:31730").registerClient(request, new Callback<Credentials>() {
			public void success(Credentials result, Response response) {
				credentials = result;
			}

			// A failed registration leaves credentials null, so the wait below times out.
			public void failure(RetrofitError error) {
			}
		});
		waitFor("registration", () -> credentials != null);

		AtomicBoolean ready = new AtomicBoolean();
		client.setEventListener(new WSEventListener() {
			public void onConnected() {
				ready.set(true);
			}

			public void onNearbyAddedEvent(NearbyChangeEvent changeEvent) {
				nearby.add(changeEvent.nearby);
			}

			public void onNearbyRemovedEvent(NearbyChangeEvent changeEvent) {
				nearby.remove(changeEvent.nearby);
			}
		});
		client.connect(credentials);
		waitFor("connection", ready::get);
		// The flag is reset so the same flag can signal the end of the time sync.
		ready.set(false);
		clock.syncTime(new TimeSyncronizer.Callback() {
			public void onSuccess(int rtt, long diffWithBootTime) {
				ready.set(true);
			}

			public void onError(com.galvonex.resonance.transport.TransportError e) {
			}
		}, true);
		waitFor("time sync", ready::get);
		ResonanceCallback<Done> ignored = new ResonanceCallback<Done>() { };
		client.setPayload(payload, ignored);
		client.setMode(Resonance.MODE_SEARCH, ignored);
		// The fingerprint listener is set only after the sync, so getRtt holds the measured
		// round-trip time.
		hasher.setFpListener((fp, startTime, endTime) -> client.addFingerprint(fp, startTime, endTime, clock.getRtt(), ignored));
	}

	public String id() {
		return credentials.getClientId();
	}

	/** Hears the hall's audio as far as the phone has recorded it, timed as the phone times it. */
	public void hear(HallAudio audio) {
		// Feeds whole chunks of 320 samples, which is 40 ms at 8000 Hz. A partial chunk waits for
		// a later call.
		for (; heard + 320 <= audio.position; heard += 320) {
			// heard / 8 turns a sample count into milliseconds at 8000 Hz. For example, 3200
			// samples become start + 400 ms of boot time, which is then converted to server time.
			hasher.feed(audio.samples(heard, 320), clock.bootTimeToServerTime(audio.start + heard / 8));
		}
	}
}
