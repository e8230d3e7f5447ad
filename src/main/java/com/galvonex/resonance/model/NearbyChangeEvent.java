/*
 * Wraps the Client parsed from a nearby-added or nearby-removed server event.
 */
package com.galvonex.resonance.model;

import java.io.Serializable;

public class NearbyChangeEvent implements Serializable {
     public Client nearby;
}
