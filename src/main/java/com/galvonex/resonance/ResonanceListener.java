/*
 * Receives nearby-client, search and connection-speed events from any thread and replays each one
 * on the main thread through the overridable callbacks below. Each FromThread method logs the
 * event, then posts a Runnable to a Handler bound to the main Looper, so subclass callbacks run on
 * the UI thread in the order they were posted. Search-started events are collapsed: once one is
 * forwarded, further ones are dropped until a search-stopped event clears the flag.
 */
package com.galvonex.resonance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvonex.resonance.model.Client;

public abstract class ResonanceListener {

    /**
     * Bound to the main Looper rather than the constructing thread's, so a listener built on a
     * worker thread still delivers on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the calling thread, not when the posted callback runs, so a second start arriving
     * before the first is delivered is still dropped.
     */
    private boolean searchStartedCalled = false;

    protected final void onNearbyAddedFromThread(final Client client) {
        Log.d("ResonanceListener", "On nearby added: " + client.getClientId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onNearbyFound(client);
            }
        });
    }

    protected final void onNearbyRemovedFromThread(final Client client) {
        Log.d("ResonanceListener", "On nearby removed: " + client.getClientId());

        handler.post(new Runnable() {
            @Override
            public void run() {
                onNearbyLost(client);
            }
        });
    }

    protected final void onSearchStoppedFromThread(final ResonanceError error) {
        Log.d("ResonanceListener", "On search stopped");
        // Cleared before posting so the next search start is forwarded again.
        searchStartedCalled = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSearchStopped(error);
            }
        });
    }

    protected final void onSearchStartedFromThread() {
        Log.d("ResonanceListener", "On search started");
        if(searchStartedCalled) {
            Log.d("ResonanceListener", "Search started called multiple times. Ignoring.");
            return;
        }
        searchStartedCalled = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                onSearchStarted();
            }
        });
    }


    protected final void onConnectionSpeedBecameSlowFromThread() {
        Log.d("ResonanceListener", "On connection speed became slow");

        handler.post(new Runnable() {
            @Override
            public void run() {
                onConnectionSpeedBecameSlow();
            }
        });
    }

    protected final void onConnectionSpeedBecameFastFromThread() {
        Log.d("ResonanceListener", "On connection speed became fast");

        handler.post(new Runnable() {
            @Override
            public void run() {
                onConnectionSpeedBecameFast();
            }
        });
    }

    /**
     * The start and speed callbacks default to doing nothing; found, lost and stopped must be
     * implemented.
     */
    public void onSearchStarted() {
        // override me
    }

    public abstract void onNearbyFound(Client client);

    public abstract void onNearbyLost(Client client);

    public abstract void onSearchStopped(ResonanceError error);

    public void onConnectionSpeedBecameSlow() {
        // override me
    }

    public void onConnectionSpeedBecameFast() {
        // override me
    }
}
