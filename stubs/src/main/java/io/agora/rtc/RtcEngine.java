/*
 * Stand-in for the Agora RTC SDK's engine (see README: the real SDK is an Android AAR with a native
 * engine that talks to Agora's media cloud). Channels live in this process: engines that join the
 * same channel name see each other's broadcasters (onUserJoined, onUserOffline). Every event comes
 * from the engine's own thread, as the real engine's do.
 */
package io.agora.rtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngine {

	public static final int CLIENT_ROLE_BROADCASTER = 1;
	public static final int CLIENT_ROLE_AUDIENCE = 2;
	public static final int USER_OFFLINE_QUIT = 0;

	private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
	private static final AtomicInteger nextUid = new AtomicInteger(1000);

	private final IRtcEngineEventHandler handler;
	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "RtcEngine");
		t.setDaemon(true);
		return t;
	});
	private int role = CLIENT_ROLE_BROADCASTER;
	private String channel;
	private int uid;

	private RtcEngine(IRtcEngineEventHandler handler) {
		this.handler = handler;
	}

	public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
		if (appId == null || appId.isEmpty())
			throw new IllegalArgumentException("no app id");
		return new RtcEngine(handler);
	}

	public static String getErrorDescription(int error) {
		return "error " + error;
	}

	public int setChannelProfile(int profile) {
		return 0;
	}

	public int setClientRole(int role) {
		this.role = role;
		return 0;
	}

	/**
	 * Returns 0 when the join is under way; a uid of 0 asks the engine for one.
	 */
	public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
		synchronized (channels) {
			if (channel != null)
				return -17;
			channel = channelName;
			uid = optionalUid != 0 ? optionalUid : nextUid.getAndIncrement();
			final int joinedUid = uid;
			thread.execute(() -> handler.onJoinChannelSuccess(channelName, joinedUid, 0));
			List<RtcEngine> members = channels.computeIfAbsent(channelName, c -> new ArrayList<>());
			for (RtcEngine other : members) {
				if (role == CLIENT_ROLE_BROADCASTER)
					other.thread.execute(() -> other.handler.onUserJoined(uid, 0));
				if (other.role == CLIENT_ROLE_BROADCASTER)
					thread.execute(() -> handler.onUserJoined(other.uid, 0));
			}
			members.add(this);
		}
		return 0;
	}

	public int leaveChannel() {
		synchronized (channels) {
			if (channel == null)
				return 0;
			List<RtcEngine> members = channels.get(channel);
			members.remove(this);
			for (RtcEngine other : members) {
				if (role == CLIENT_ROLE_BROADCASTER)
					other.thread.execute(() -> other.handler.onUserOffline(uid, USER_OFFLINE_QUIT));
			}
			channel = null;
		}
		thread.execute(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
		return 0;
	}
}
