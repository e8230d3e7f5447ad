/*
 * Location plus a list of Wi-Fi strings, sent by WSClient.setEnv.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;
import java.util.List;

public class Environment implements Serializable {
     public Geolocation geo;
     public List<String> wifi;
}
