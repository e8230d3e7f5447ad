package com.galvonex.resonance;

import com.galvonex.resonance.transport.TransportError;

/**
 * Why a search stopped: the code and message of the TransportError that ended it (codes as in
 * TransportError).
 */
public class ResonanceError {

    public final long code;
    public final String message;

    public ResonanceError(TransportError error) {
        this.code = error.code;
        this.message = error.message;
    }
}
