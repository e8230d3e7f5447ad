/*
 * Reply envelope: requestId echoes the id of the Request it answers, and type decides how WSClient
 * parses data.
 */
package com.galvonex.resonance.transport.ws;

import com.google.gson.annotations.SerializedName;

public class Response extends Message {
     public static final int RESPONSE_TIME = 100;
     public static final int RESPONSE_ALL_NEARBY = 101;
     public static final int RESPONSE_ERROR = 105;
     public static final int RESPONSE_DONE = 106;

     @SerializedName("requestId")
     int requestId = 0;
}
