package club.syrotor.syrotor.model;

/**
 * A message of the conference's control WebSocket: what to do ("wtd") and its value, if any.
 */
public class WSMessage {
	private String wtd;
	private Object data;

	public String getWtd() {
		return wtd;
	}

	public Object getData() {
		return data;
	}
}
