/*
 * Stand-in for the OpenTok SDK's session (see README: the real SDK talks to OpenTok's media cloud).
 * Sessions live in this process: connected sessions with the same session id see each other's
 * connections as streams. Callbacks come on the main thread, as the real SDK's do.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

	public interface SessionListener {
		void onConnected(Session session);

		void onDisconnected(Session session);

		void onStreamReceived(Session session, Stream stream);

		void onStreamDropped(Session session, Stream stream);

		void onError(Session session, OpentokError opentokError);
	}

	public static class Builder {
		private final String apiKey;
		private final String sessionId;

		/**
		 * The context is ignored in this stub, whereas the real SDK's builder uses it to reach the
		 * Android app's resources.
		 */
		public Builder(Context context, String apiKey, String sessionId) {
			this.apiKey = apiKey;
			this.sessionId = sessionId;
		}

		public Session build() {
			return new Session(apiKey, sessionId);
		}
	}

	private static final Map<String, List<Session>> sessions = new HashMap<>();

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final String apiKey;
	private final String sessionId;
	private final List<Subscriber> subscribers = new ArrayList<>();
	private SessionListener listener;
	private Stream stream;

	private Session(String apiKey, String sessionId) {
		this.apiKey = apiKey;
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionListener(SessionListener listener) {
		this.listener = listener;
	}

	public void connect(String token) {
		if (apiKey == null || apiKey.isEmpty() || token == null || token.isEmpty()) {
			mainThread.post(() -> listener.onError(this, new OpentokError("no api key or token")));
			return;
		}
		synchronized (sessions) {
			if (stream != null)
				return;
			Stream mine = new Stream(UUID.randomUUID().toString());
			stream = mine;
			mainThread.post(() -> listener.onConnected(this));
			List<Session> connected = sessions.computeIfAbsent(sessionId, id -> new ArrayList<>());
			for (Session other : connected) {
				Stream theirs = other.stream;
				mainThread.post(() -> other.listener.onStreamReceived(other, mine));
				mainThread.post(() -> listener.onStreamReceived(this, theirs));
			}
			connected.add(this);
		}
	}

	public void subscribe(Subscriber subscriber) {
		subscribers.add(subscriber);
		subscriber.start();
	}

	public void disconnect() {
		synchronized (sessions) {
			if (stream == null)
				return;
			List<Session> connected = sessions.get(sessionId);
			connected.remove(this);
			Stream gone = stream;
			for (Session other : connected)
				mainThread.post(() -> other.listener.onStreamDropped(other, gone));
			stream = null;
		}
		for (Subscriber subscriber : subscribers)
			subscriber.destroy();
		subscribers.clear();
		mainThread.post(() -> listener.onDisconnected(this));
	}

	/**
	 * Empty in this stub, while the real SDK's onPause pauses the video of the session's publisher
	 * and subscribers, and onResume resumes it.
	 */
	public void onPause() {
	}

	public void onResume() {
	}
}
