package club.syrotor.syrotor.model;

/**
 * The conference server's answer: what was asked for sits under "data".
 */
public class ResponseHeader<T> {
	private T data;

	public T getData() {
		return data;
	}
}
