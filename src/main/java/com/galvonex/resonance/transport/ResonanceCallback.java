/*
 * Per-request result hook whose methods default to doing nothing.
 */
package com.galvonex.resonance.transport;

public abstract class ResonanceCallback <T> {
     public void onSuccess(T result) { }
     public void onError(TransportError e) { }
}
