/*
 * Stand-in for the OpenTok SDK's audio device registry (see README).
 */
package com.opentok.android;

public class AudioDeviceManager {

	private static BaseAudioDevice audioDevice;

	public static void setAudioDevice(BaseAudioDevice device) {
		audioDevice = device;
	}

	public static BaseAudioDevice getAudioDevice() {
		return audioDevice;
	}
}
