/*
 * Error value with a numeric code and text, either built locally or parsed by Gson from a server
 * error response's code and message keys.
 */
package com.galvonex.resonance.transport;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransportError implements Serializable {

     /**
      * SRV-prefixed codes describe failures reported by the server; the 100-range codes below are
      * created on the client, for example by WSClient.
      */
     public final static int ERROR_SRV_UNKNOWN_MESSAGE_TYPE = 0;
     public final static int ERROR_SRV_CANNOT_PARSE_MESSAGE = 1;
     public final static int ERROR_SRV_PAYLOAD_TOO_LARGE = 2;
     public final static int ERROR_SRV_CANNOT_SAVE = 3;

     public final static int ERROR_CONNECTION_FAIL = 100;
     public final static int ERROR_NOT_REGISTERED = 102;
     public final static int ERROR_TIMED_OUT = 103;
     public final static int ERROR_NOT_CONNECTED = 104;

     public final static int ERROR_UNKNOWN = 101;

     @SerializedName("code")
     public long code;

     @SerializedName("message")
     public String message;

     /**
      * The message-only form defaults the code to ERROR_UNKNOWN, which is 101.
      */
     public TransportError(String message) {
          code = ERROR_UNKNOWN;
          this.message = message;
     }

     public TransportError(int code, String message) {
          this.code = code;
          this.message = message;
     }
}
