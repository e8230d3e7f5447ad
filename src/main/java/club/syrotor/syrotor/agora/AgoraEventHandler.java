/*
 * Wraps an RtcEngine for a listen-only session. It creates the engine, joins a channel as
 * audience, tracks whether a join is pending or active, and passes engine callbacks on to
 * registered AGEventHandler instances. A channel switch requested while connected or connecting is
 * deferred: the request is stored, the current channel is left, and onLeaveChannel performs the
 * join. It also counts users who join the channel and tells handlers whether any remain.
 * createAndConnect must run first, because join and leave do nothing without an engine.
 */
package club.syrotor.syrotor.agora;

import android.content.Context;
import android.util.Log;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.concurrent.ConcurrentHashMap;

public class AgoraEventHandler {
    private String LOG_TAG = getClass().getCanonicalName();
    private final Context mContext;
    /**
     * Connecting lasts from a successful join call until onJoinChannelSuccess. OnChannel lasts
     * from then until a leave or a lost connection. NeedToConnect marks a stored join that waits
     * for the leave to finish.
     */
    private boolean isConnectingToChannel = false;
    private boolean isOnChannel = false;
    private boolean isNeedToConnect = false;
    private int translatorCount = 0;
    private String token;
    private String channel;
    public AgoraEventHandler(final Context ctx) {
        mContext = ctx;
    }

    private RtcEngine rtcEngine;

    /**
     * Handlers are used only as keys; the value is always 0 and is never read. The concurrent map
     * lets handlers be added or removed while callbacks iterate over it.
     */
    private final ConcurrentHashMap<AGEventHandler, Integer> mEventHandlerList = new ConcurrentHashMap<>();

    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onRtcStats(RtcStats rtcStats) {
        }

        @Override
        public void onStreamInjectedStatus(String url, int uid, int status) {
            super.onStreamInjectedStatus(url, uid, status);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            addTranslator();
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // Masking with 0xFFFFFFFFL logs the uid as an unsigned 32-bit number instead of a
            // negative int.
            Log.d(LOG_TAG, "onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);
            decTranslator();
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
            if (speakers == null) {
                return;
            }
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(8, new Object[] {speakers});
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            // A leave resets the user count to zero. If a join was stored, it runs now, and the
            // flag is cleared first so that the join is not repeated.
            isOnChannel = false;
            resetTranslator();
            if(isNeedToConnect) {
                isNeedToConnect = false;
                joinChannel(token, channel);
            }
        }

        @Override
        public void onLastmileQuality(int quality) {
            Log.d(LOG_TAG, "onLastMileQuality " + quality);
        }

        @Override
        public void onError(int err) {
            Log.d(LOG_TAG, "onError " + err);
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(9, err, RtcEngine.getErrorDescription(err));
            }
        }

        @Override
        public void onAudioQuality(int uid, int quality, short delay, short lost) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(10, uid, quality, delay, lost);
            }
        }

        @Override
        public void onConnectionLost() {
            Log.d(LOG_TAG, "onConnectionLost");
            // Marking the client off-channel makes a later joinChannel join directly instead of
            // waiting for a leave that leaveChannel would no longer send.
            isOnChannel = false;
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(13, 3);
            }
        }

        @Override
        public void onConnectionInterrupted() {
            // An interruption zeroes the user count but keeps isOnChannel set, so a new join
            // request still takes the leave-first path.
            resetTranslator();
            Log.d(LOG_TAG, "onConnectionInterrupted");
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(13, 3);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(LOG_TAG, "onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
            isConnectingToChannel = false;
            isOnChannel = true;
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
            // A join requested while this one was pending is replayed: leave, then onLeaveChannel
            // joins the stored channel.
            if (isNeedToConnect) {
                leaveChannel();
            }
        }
        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(LOG_TAG, "onRejoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
        }

        @Override
        public void onWarning(int warn) {
            Log.d(LOG_TAG, "onWarning " + warn);
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            Log.d(LOG_TAG, "onAudioRouteChanged " + routing);
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(18, routing);
            }
        }

        @Override
        public void onRemoteAudioTransportStats(int uid, int delay, int lost, int rxKBitRate) {
            super.onRemoteAudioTransportStats(uid, delay, lost, rxKBitRate);
            Log.d("AgoraTest", "onRemoteAudioTransportStats: delay=" + delay+" lost=" + lost + " rxKBitRate=" + rxKBitRate);
        }
    };

    public void createAndConnect(String appId, String token, String channelName) {
        try {
            rtcEngine = RtcEngine.create(mContext, appId, mRtcEventHandler);
            rtcEngine.setChannelProfile(1);
            // join as audience
            rtcEngine.setClientRole(2);
            joinChannel(token, channelName);
        }
        catch (Exception e) {
            // Any failure during creation or setup leaves rtcEngine null, which turns later join
            // and leave calls into no-ops.
            rtcEngine = null;
            Log.e(LOG_TAG, "createAndConnect " + e);
        }
    }
    public void leaveChannel() {
        // Only an active channel is left. While a join is still pending nothing is sent here, and
        // onJoinChannelSuccess calls this again if a join was stored.
        if (rtcEngine != null && isOnChannel) {
            rtcEngine.leaveChannel();
        }
    }

    public void joinChannel(final String token, final String channelName) {
        if (rtcEngine != null) {

            // While a join is pending or active, the new token and channel are stored and the
            // current channel is left (a pending join once it succeeds); onLeaveChannel then joins
            // them. A later request overwrites an earlier stored one.
            if(isConnectingToChannel || isOnChannel) {
                isNeedToConnect = true;
                this.token = token;
                this.channel = channelName;
                leaveChannel();
                return;
            }
            else {
                isConnectingToChannel = true;
                int res = rtcEngine.joinChannel(token, channelName, "", 0); // if you do not specify the uid, we will generate the uid for you
                // The join counts as started only when the engine returns 0. On any other result,
                // every state flag is cleared so the next request joins directly.
                if(res == 0) {
                    isNeedToConnect = false;
                } else {
                    isConnectingToChannel = false;
                    isOnChannel = false;
                    isNeedToConnect = false;
                }
            }
        }
    }

    public void addEventHandler(AGEventHandler handler) {
        // Registering the same handler twice keeps one entry, so it is called once per event.
        this.mEventHandlerList.put(handler, 0);
    }

    public void removeEventHandler(AGEventHandler handler) {
        this.mEventHandlerList.remove(handler);
    }

    /**
     * Every reset sends false to each handler, whatever the count was before.
     */
    private void resetTranslator() {
        translatorCount = 0;
        for (AGEventHandler handler : mEventHandlerList.keySet()) {
            handler.onChangeTranslatorCount(false);
        }
    }
    private void addTranslator() {
        // Every join sends true, even when the count was already positive.
        translatorCount++;
        for (AGEventHandler handler : mEventHandlerList.keySet()) {
            handler.onChangeTranslatorCount(true);
        }
    }
    private void decTranslator() {
        // Example: after two joins the count is 2; one offline makes it 1 and handlers get true,
        // and a second makes it 0 and they get false. An offline after a reset drives the count
        // below zero, which still reports false.
        translatorCount--;
        for (AGEventHandler handler : mEventHandlerList.keySet()) {
            handler.onChangeTranslatorCount(translatorCount > 0);
        }
    }
}
