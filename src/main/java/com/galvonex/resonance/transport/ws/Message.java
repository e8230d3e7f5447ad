/*
 * Shared JSON envelope: an integer type plus raw data kept as a JsonElement, so each handler
 * parses it into its own class.
 */
package com.galvonex.resonance.transport.ws;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class Message implements Serializable {
     @SerializedName("type")
     public int type = -1;

     @SerializedName("data")
     public JsonElement data = null;
}
