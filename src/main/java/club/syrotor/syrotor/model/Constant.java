package club.syrotor.syrotor.model;

public class Constant {
	/**
	 * The conference server's API level this app supports; a conference that asks for more needs an
	 * update of the app.
	 */
	public static final int minApi = 5;
}
