/*
 * Stand-in for the OpenTok SDK's stream (see README): the media of one connection of a session.
 */
package com.opentok.android;

public class Stream {

	private final String streamId;
	Stream(String streamId) {
		this.streamId = streamId;
	}

	public String getStreamId() {
		return streamId;
	}
}
