/*
 * Latitude and longitude pair nested in an Environment's geo field.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;

public class Geolocation implements Serializable {
    public double lat;
    public double lng;
}
