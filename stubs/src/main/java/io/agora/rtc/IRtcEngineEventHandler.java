/*
 * Stand-in for the Agora RTC SDK's event handler (see README: the real SDK is an Android AAR with a
 * native engine). Every callback is a no-op for subclasses to override.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

	public static class RtcStats {
	}

	public static class AudioVolumeInfo {
		public int uid;
		public int volume;
	}

	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	public void onLeaveChannel(RtcStats stats) {
	}

	public void onUserJoined(int uid, int elapsed) {
	}

	public void onUserOffline(int uid, int reason) {
	}

	public void onRtcStats(RtcStats stats) {
	}

	public void onStreamInjectedStatus(String url, int uid, int status) {
	}

	public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
	}

	public void onLastmileQuality(int quality) {
	}

	public void onError(int err) {
	}

	public void onWarning(int warn) {
	}

	public void onAudioQuality(int uid, int quality, short delay, short lost) {
	}

	public void onConnectionLost() {
	}

	public void onConnectionInterrupted() {
	}

	public void onAudioRouteChanged(int routing) {
	}

	public void onRemoteAudioTransportStats(int uid, int delay, int lost, int rxKBitRate) {
	}
}
