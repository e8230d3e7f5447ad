/*
 * Outgoing envelope: type holds one of these constants and id is the counter value WSClient
 * assigns so the reply can be matched.
 */
package com.galvonex.resonance.transport.ws;

import com.google.gson.annotations.SerializedName;

public class Request extends Message {
     public static final int REQUEST_SET_MODE = 0;
     public static final int REQUEST_SET_PAYLOAD = 1;
     public static final int REQUEST_GET_ALL_NEARBY = 2;
     public static final int REQUEST_GET_TIME = 3;
     public static final int REQUEST_ADD_FINGERPRINT = 4;
     public static final int REQUEST_SET_ENVIRONMENT = 5;
     public static final int REQUEST_ADD_AUDIO = 6;

     /**
      * Package-private so WSClient and ConnectionSpeedometer can set and read it; sent requests
      * start at 1.
      */
     @SerializedName("id")
     int id = 0;
}
