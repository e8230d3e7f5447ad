/*
 * Hooks for server events and for a successful connection, all empty by default so subclasses
 * override only what they need. WSClient calls them from its socket callbacks, and only when a
 * listener has been set.
 */
package com.galvonex.resonance.transport.ws;

import com.galvonex.resonance.model.NearbyChangeEvent;
import com.galvonex.resonance.model.StopSearchEvent;

public abstract class WSEventListener {
     public void onNearbyAddedEvent(NearbyChangeEvent changeEvent) { }
     public void onNearbyRemovedEvent(NearbyChangeEvent changeEvent) { }
     public void onStopSearchEvent(StopSearchEvent event) { }
     public void onConnected() { }
}
