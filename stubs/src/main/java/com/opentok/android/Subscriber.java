/*
 * Stand-in for the OpenTok SDK's subscriber (see README). A subscriber that takes audio keeps the
 * current audio device's renderer running, as the real media engine does.
 */
package com.opentok.android;

import android.content.Context;

public class Subscriber {

	public static class Builder {
		public Builder(Context context, Stream stream) {
		}

		public Subscriber build() {
			return new Subscriber();
		}
	}

	private static int audioSubscribers = 0;

	private boolean subscribeToAudio = true;
	private boolean rendering = false;

	public void setSubscribeToAudio(boolean subscribeToAudio) {
		this.subscribeToAudio = subscribeToAudio;
	}

	/**
	 * There is no video here to take.
	 */
	public void setSubscribeToVideo(boolean subscribeToVideo) {
	}

	void start() {
		if (!subscribeToAudio || rendering)
			return;
		BaseAudioDevice device = AudioDeviceManager.getAudioDevice();
		synchronized (Subscriber.class) {
			rendering = true;
			if (audioSubscribers++ == 0 && device != null) {
				if (!device.rendererInitialized)
					device.rendererInitialized = device.initRenderer();
				device.startRenderer();
			}
		}
	}

	public void destroy() {
		synchronized (Subscriber.class) {
			if (!rendering)
				return;
			rendering = false;
			BaseAudioDevice device = AudioDeviceManager.getAudioDevice();
			if (--audioSubscribers == 0 && device != null)
				device.stopRenderer();
		}
	}
}
