/*
 * Wraps a native hashing routine over 16-bit PCM samples and offers an asynchronous variant that
 * runs it on a new thread for each call.
 */
package com.galvonex.resonance.audio;

import android.os.Process;

public class AudioHash {

    static {
        System.loadLibrary("AudioHash-jni");
    }

    public void getAudioHashAsync(final short[] audio, final int samplerate, final int channels, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

                int[] hash = getAudioHash(audio, samplerate, channels);

                // onReady is called on that worker thread, not the caller's.
                callback.onReady(hash);
            }
        }).start();
    }

    public native int[] getAudioHash(short[] samples, int samplerate, int channels);

    public interface Callback {
        void onReady(int[] fingerprint);
    }
}
