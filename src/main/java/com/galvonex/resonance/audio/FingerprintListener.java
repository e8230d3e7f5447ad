/*
 * Receives hash values with the start and end times they cover.
 */
package com.galvonex.resonance.audio;

public interface FingerprintListener {
    void onFingerprint(int[] fp, long startTime, long endTime);
}
