/*
 * Estimates the offset between a server clock and the device's elapsedRealtime clock from five
 * sequential time requests, keeping the sample with the smallest round trip. Each successful
 * getTime response updates a SyncStatus and calls syncTimeInternal again until the count is
 * reached; the status is then marked done and becomes the one the getters read. Later non-reset
 * calls answer at once from that cached result.
 */
package com.galvonex.resonance;

import android.os.SystemClock;

import com.galvonex.resonance.model.Time;
import com.galvonex.resonance.transport.ResonanceCallback;
import com.galvonex.resonance.transport.TransportError;
import com.galvonex.resonance.transport.ws.WSApi;
import com.galvonex.resonance.transport.ws.WSClient;

public class TimeSyncronizer {

    public static class SyncStatus {
        @SuppressWarnings("WeakerAccess")
        public static final int UNKNOWN_RTT = -1;

        public int requestCount = 0;
        public int minRtt = UNKNOWN_RTT;
        public long diffWithBootTime = 0;
        public boolean isSyncronized = false;
    }

    private final int SYNC_COUNT = 5;
    private WSApi client;
    private SyncStatus syncStatus;

    public TimeSyncronizer(WSClient client) {
        this.client = client;
        this.syncStatus = new SyncStatus();
    }

    public void syncTime(Callback callback, boolean reset) {
        if(reset) {
            // A reset round works on a fresh status, so the getters keep returning the previous
            // offset until the new round completes.
            syncTimeInternal(callback, new SyncStatus());
        } else {
            // Without reset the stored status itself is updated, so progress made before an error
            // carries over to the next call.
            syncTimeInternal(callback, syncStatus);
        }
    }

    public interface Callback {
        void onSuccess(int rtt, long diffWithBootTime);
        void onError(TransportError e);
    }

    private void syncTimeInternal(final Callback callback, final SyncStatus status) {
        if(status.isSyncronized) {
            callback.onSuccess(status.minRtt, status.diffWithBootTime);
            return;
        }

        if(client == null) {
            callback.onError(new TransportError("WSClient is null"));
            return;
        }

        if(status.requestCount == SYNC_COUNT) {
            status.isSyncronized = true;
            syncStatus = status;
            callback.onSuccess(status.minRtt, status.diffWithBootTime);
            return;
        }

        final long requestTime = SystemClock.elapsedRealtime();
        client.getTime(new ResonanceCallback<Time>() {
            @Override
            public void onSuccess(Time time) {
                int rtt = (int)(SystemClock.elapsedRealtime() - requestTime);
                if(rtt < status.minRtt || status.minRtt == SyncStatus.UNKNOWN_RTT) {
                    status.minRtt = rtt;
                    // Assumes the server read its clock halfway through the round trip. Example:
                    // sent at boot time 10000 and answered at 10080 with server time 5000000 gives
                    // rtt 80 and diff 5000000 + 40 - 10080 = 4989960, so at boot time 10080
                    // getCurrentTime returns 5000040.
                    status.diffWithBootTime = time.time + rtt / 2 - SystemClock.elapsedRealtime();
                }
                status.requestCount++;

                syncTimeInternal(callback, status);
            }

            @Override
            public void onError(TransportError e) {
                callback.onError(e);
            }
        });

    }

    public boolean isSyncronized() {
        return syncStatus.isSyncronized;
    }

    public long getCurrentTime() {
        return SystemClock.elapsedRealtime() + syncStatus.diffWithBootTime;
    }

    @SuppressWarnings("WeakerAccess")
    public long bootTimeToServerTime(long bootTime){
        return bootTime + syncStatus.diffWithBootTime;
    }

    public int getRtt() {
        return syncStatus.minRtt;
    }
}
