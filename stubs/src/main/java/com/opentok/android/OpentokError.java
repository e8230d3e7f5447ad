/*
 * Stand-in for the OpenTok SDK's error (see README).
 */
package com.opentok.android;

public class OpentokError {

	private final String message;

	public OpentokError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
