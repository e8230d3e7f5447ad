package club.syrotor.syrotor.agora;

/**
 * What AgoraEventHandler reports to its registered handlers.
 */
public interface AGEventHandler {
	void onChangeTranslatorCount(boolean isTranslators);

	void onExtraCallback(int type, Object... data);

	void onJoinChannelSuccess(String channel, int uid, int elapsed);

	void onUserOffline(int uid, int reason);
}
