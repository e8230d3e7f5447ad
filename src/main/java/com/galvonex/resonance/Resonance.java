package com.galvonex.resonance;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.galvonex.resonance.audio.AudioManager;
import com.galvonex.resonance.audio.FingerprintListener;
import com.galvonex.resonance.model.AppInfo;
import com.galvonex.resonance.model.Credentials;
import com.galvonex.resonance.model.Device;
import com.galvonex.resonance.model.Environment;
import com.galvonex.resonance.model.NearbyChangeEvent;
import com.galvonex.resonance.model.StopSearchEvent;
import com.galvonex.resonance.transport.Done;
import com.galvonex.resonance.transport.ResonanceCallback;
import com.galvonex.resonance.transport.TransportError;
import com.galvonex.resonance.transport.http.HTTPClient;
import com.galvonex.resonance.transport.http.RegistrationRequest;
import com.galvonex.resonance.transport.ws.ConnectionSpeedometer;
import com.galvonex.resonance.transport.ws.WSClient;
import com.galvonex.resonance.transport.ws.WSEventListener;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The library's entry point. init registers this device once; startSearch records audio, streams
 * its fingerprints to the Resonance server and reports the devices that hear the same sound.
 * One search runs at a time, and its listener hears everything through its *FromThread methods.
 */
public class Resonance {

    private static final String TAG = "Resonance";
    private static final String HTTP_ENDPOINT = "http://resonance.example:31730";
    private static final String WS_URL = "ws://resonance.example:31731/";
    /**
     * setMode value of a client that looks for the devices near it.
     */
    public static final int MODE_SEARCH = 1;

    private static Context context;
    private static String appId;
    private static boolean registering = false;

    /**
     * The running search: its listener and payload, and its socket once it connects (null while
     * it waits for the registration). The listener is null when no search runs.
     */
    private static ResonanceListener listener;
    private static String payload;
    private static WSClient wsClient;
    private static FingerprintListener fingerprintListener;

    public static synchronized void init(Context context, String appId) {
        Resonance.context = context.getApplicationContext();
        Resonance.appId = appId;
        if (Settings.loadClientCredentials(Resonance.context) == null) {
            register();
        }
    }

    /**
     * Call it on the main thread: the socket's timers run on the caller's Looper. Throws when the
     * microphone cannot be opened.
     */
    public static void startSearch(String payload, ResonanceListener listener) {
        // A running search ends, but the microphone it opened stays open for this one.
        stop(null, false);
        AudioManager.getInstance().startRecording();
        synchronized (Resonance.class) {
            Resonance.listener = listener;
            Resonance.payload = payload;
            Credentials credentials = Settings.loadClientCredentials(context);
            if (credentials != null) {
                connect(credentials);
            } else {
                // The search goes on when the registration comes back.
                register();
            }
        }
    }

    /**
     * Safe when no search runs; the listener hears nothing more.
     */
    public static void stopSearch() {
        stop(null, true);
    }

    private static void register() {
        if (registering) return;
        registering = true;

        RegistrationRequest request = new RegistrationRequest();
        request.app = new AppInfo();
        request.app.secretKey = appId;
        request.app.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        try {
            request.app.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            request.app.appVersion = "";
        }
        request.device = new Device();
        request.device.os = "Android";
        request.device.osVersion = Build.VERSION.RELEASE;
        request.device.hardware = Build.MODEL;
        request.device.appName = request.app.appName;
        request.device.appVersion = request.app.appVersion;
        request.device.language = Locale.getDefault().getLanguage();

        // Retrofit answers on the main thread.
        new HTTPClient(HTTP_ENDPOINT).registerClient(request, new Callback<Credentials>() {
            @Override
            public void success(Credentials credentials, Response response) {
                synchronized (Resonance.class) {
                    registering = false;
                    Settings.saveClientCredentials(context, credentials);
                    if (listener != null && wsClient == null) {
                        connect(credentials);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                synchronized (Resonance.class) {
                    registering = false;
                }
                Log.e(TAG, "Registration failed: " + error.getMessage());
                endSearch(null, new TransportError(TransportError.ERROR_NOT_REGISTERED, "Registration failed: " + error.getMessage()));
            }
        });
    }

    private static void connect(Credentials credentials) {
        final WSClient client = new WSClient(WS_URL);
        final TimeSyncronizer timeSyncronizer = new TimeSyncronizer(client);
        final ResonanceListener searchListener = listener;
        final String searchPayload = payload;
        wsClient = client;

        client.setErrorListener(e -> endSearch(client, e));
        client.setConnectionSpeedChangedListener(new ConnectionSpeedometer.SpeedChangedListener() {
            @Override
            public void onConnectionSpeedBecameFast() {
                searchListener.onConnectionSpeedBecameFastFromThread();
            }

            @Override
            public void onConnectionSpeedBecameSlow() {
                searchListener.onConnectionSpeedBecameSlowFromThread();
            }
        });
        client.setEventListener(new WSEventListener() {
            @Override
            public void onConnected() {
                timeSyncronizer.syncTime(new TimeSyncronizer.Callback() {
                    @Override
                    public void onSuccess(int rtt, long diffWithBootTime) {
                        client.setPayload(searchPayload, new Step(client) {
                            @Override
                            void next() {
                                Environment environment = new Environment();
                                environment.wifi = WifiScanner.getMACs(context);
                                client.setEnv(environment, new Step(client) {
                                    @Override
                                    void next() {
                                        client.setMode(MODE_SEARCH, new Step(client) {
                                            @Override
                                            void next() {
                                                startHashing(client, timeSyncronizer, searchListener);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(TransportError e) {
                        endSearch(client, e);
                    }
                }, true);
            }

            @Override
            public void onNearbyAddedEvent(NearbyChangeEvent changeEvent) {
                if (isRunning(client)) searchListener.onNearbyAddedFromThread(changeEvent.nearby);
            }

            @Override
            public void onNearbyRemovedEvent(NearbyChangeEvent changeEvent) {
                if (isRunning(client)) searchListener.onNearbyRemovedFromThread(changeEvent.nearby);
            }

            @Override
            public void onStopSearchEvent(StopSearchEvent event) {
                endSearch(client, null);
            }
        });
        client.connect(credentials);
    }

    private static synchronized boolean isRunning(WSClient client) {
        return client == wsClient;
    }

    private static synchronized void startHashing(final WSClient client, final TimeSyncronizer timeSyncronizer, ResonanceListener searchListener) {
        if (client != wsClient) return;
        fingerprintListener = (fp, startTime, endTime) ->
                client.addFingerprint(fp, startTime, endTime, timeSyncronizer.getRtt(), new Step(client) {
                    @Override
                    void next() {
                    }
                });
        AudioManager.getInstance().addFingerprintListener(fingerprintListener);
        AudioManager.getInstance().startHashing(timeSyncronizer);
        searchListener.onSearchStartedFromThread();
    }

    private static void endSearch(WSClient client, TransportError error) {
        ResonanceListener searchListener = stop(client, true);
        if (searchListener != null) {
            searchListener.onSearchStoppedFromThread(error == null ? null : new ResonanceError(error));
        }
    }

    /**
     * Ends the search that runs over client, or any search when client is null, and returns its
     * listener; null when that search is not running. Hashing stops, and recording too unless
     * another search takes the microphone over. The socket and the recorder are stopped outside
     * the lock, since their threads may be waiting for it.
     */
    private static ResonanceListener stop(WSClient client, boolean stopRecording) {
        ResonanceListener searchListener;
        WSClient searchClient;
        synchronized (Resonance.class) {
            if (listener == null || (client != null && client != wsClient)) return null;
            searchListener = listener;
            searchClient = wsClient;
            listener = null;
            wsClient = null;
            if (fingerprintListener != null) {
                AudioManager.getInstance().removeFingerprintListener(fingerprintListener);
                fingerprintListener = null;
            }
        }
        if (stopRecording) {
            AudioManager.getInstance().stopRecording();
        } else {
            AudioManager.getInstance().stopHashing();
        }
        if (searchClient != null) searchClient.disconnect();
        return searchListener;
    }

    /**
     * One request of the search: success goes on with next(), an error ends the search.
     */
    private abstract static class Step extends ResonanceCallback<Done> {
        private final WSClient client;

        Step(WSClient client) {
            this.client = client;
        }

        abstract void next();

        @Override
        public void onSuccess(Done result) {
            next();
        }

        @Override
        public void onError(TransportError e) {
            endSearch(client, e);
        }
    }
}
