/*
 * Receives connection-level errors that belong to no single request.
 */
package com.galvonex.resonance.transport;

public interface ErrorListener {
     void onError(TransportError e);
}
