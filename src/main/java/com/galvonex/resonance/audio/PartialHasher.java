/*
 * Cuts a continuous sample stream into overlapping windows and hashes each one through the
 * inherited background queue. feed() fills a fixed buffer; when it is full, calcBuffer copies it
 * out for hashing with start and end times derived from the caller's timestamp, then keeps a tail
 * so the next window overlaps. Finished hash values are appended to a capped list that gethash
 * reads from its newest end, and each fingerprint is also passed to the listener.
 */
package com.galvonex.resonance.audio;

import java.util.ArrayList;

public class PartialHasher extends FingerprintCalculator {

    public static final String TAG = "PartialHasher";

    public static final int MAX_ACCUMULATED_HASH = 512;

    protected int framelength;
    protected int advance;
    protected int samplerate;
    protected short[] buffer;
    protected int bufferFill;

    protected FingerprintListener fpListener;
    protected ArrayList<Integer> accumulatedHash;

    public PartialHasher(int samplerate, float maxBufferLengthSeconds) {
        super();
        this.samplerate = samplerate;

        // highestOneBit rounds 0.4 s down to a power of two: 3200 samples at 8000 Hz gives 2048,
        // so advance is 2048 - 1984 = 64.
        framelength = getFrameLength(0.4, samplerate);
        advance = (framelength - framelength * 31 / 32);

        int numberOfChunks =  (int)Math.floor(maxBufferLengthSeconds * samplerate / advance);
        // At 8000 Hz with 0.5 s: floor(4000 / 64) = 62 chunks, so the buffer holds max(3968, 2176)
        // = 3968 samples.
        buffer = new short[ Math.max(numberOfChunks * advance, framelength + advance * 2)];
        accumulatedHash = new ArrayList<>();
        bufferFill = 0;
    }

    public void setFpListener(FingerprintListener fpListener) {
        this.fpListener = fpListener;
    }

    public synchronized void feed(short[] audio, final long timestamp) {
        for(int i = 0; i < audio.length; i++) {
            if(bufferFill < buffer.length)  {
                buffer[bufferFill] = audio[i];
                bufferFill++;
            } else if(fpListener != null) {

                // The timestamp marks the end of the audio array, so the window ends (audio.length
                // - i) samples earlier; with 320 samples and i = 0 at 8000 Hz that is 40 ms back.
                final long etime = timestamp - (long)((audio.length - i) / (double) samplerate * 1000);
                final long stime = etime - (long)(buffer.length / (double) samplerate * 1000);

                calcBuffer(stime, etime);
                // This sample follows the kept tail.
                buffer[bufferFill] = audio[i];
                bufferFill++;
            }
        }
    }

    private synchronized void addHashValues(int[] hashes) {

        if(hashes == null)
            return;

        for(int i = 0; i < hashes.length; i++) {
            accumulatedHash.add(hashes[i]);

            int removeCount = accumulatedHash.size() - MAX_ACCUMULATED_HASH;

            // Trimming waits until the list is 101 values over the cap, then cuts it back to 512:
            // at 613 entries the 101 oldest are removed.
            if(removeCount > 100)
                accumulatedHash.subList(0, removeCount).clear();
        }
    }

    private synchronized void calcBuffer(final long stime, final long etime) {

        if (bufferFill == 0)
            return;

        short[] buff = new short[bufferFill];
        System.arraycopy(buffer, 0, buff, 0, bufferFill);

        calculate(buff, samplerate, 1, new AudioHash.Callback() {
            @Override
            public void onReady(int[] fingerprint) {

                addHashValues(fingerprint);

                fpListener.onFingerprint(fingerprint, stime, etime);
            }
        });

        // keep the tail of the buffer so consecutive frames overlap
        int gap_sample_count = framelength + advance;
        // At the defaults this keeps the last 2112 samples, so each later window starts after 3968
        // - 2112 = 1856 new samples.
        int start_sample = bufferFill - gap_sample_count;

        for(int i = 0; i < gap_sample_count; i++) {
            buffer[i] = buffer[i+start_sample];
        }

        bufferFill = gap_sample_count;
    }

    public synchronized void clearBuffer() {
        buffer = new short[buffer.length];
        bufferFill = 0;
    }

    public synchronized void clearHash() {
        accumulatedHash = new ArrayList<>();
    }

    public void clear() {
        clearHash();
        clearBuffer();
    }

    public synchronized int[] gethash(float duration) {

        int hashCount = calculateHashLengthForDuration(duration);

        if(hashCount > accumulatedHash.size())
            hashCount = accumulatedHash.size();


        int [] hash = new int[hashCount];

        int startIndex = accumulatedHash.size() - hashCount;

        for(int i = 0; i < hashCount; i++) {
            hash[i] = accumulatedHash.get(startIndex + i);
        }

        return hash;
    }

    private int calculateHashLengthForDuration(float duration) {
        float durationInSamples = duration * samplerate;
        // For one second at 8000 Hz: 8000 / 64 = 125, minus 32, plus 1, minus 2 gives 92 values.
        return (int)Math.floor(durationInSamples / advance - Math.floor(framelength / advance) + 1) - 2;
    }

    private int getFrameLength(double time, int samplerate) {
        return Integer.highestOneBit((int) (time * samplerate));
    }

}
