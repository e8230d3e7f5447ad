/*
 * Captures 16-bit mono PCM from the default audio source on a dedicated urgent-audio thread and
 * pushes each read of 320 samples to one callback. start() creates a fresh AudioRecord and thread
 * per session; stop() only clears a flag, and the thread stops and releases its own recorder once
 * its current read returns. Each thread also exits when mRecord no longer points at its recorder,
 * so after a restart the old thread ends after at most one more read.
 */
package com.galvonex.resonance.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;
import android.util.Log;

public class AudioRecorder {
    public static final String TAG = AudioRecorder.class.getCanonicalName();

    public interface RecorderCallback {
        void onData(short[] audio);
    }

    protected int mSampleRate;
    /**
     * Minimum buffer size reported by the platform, or a negative error code that start() checks.
     */
    protected int buffSize;
    /**
     * Samples per read: 320 at 8000 Hz is 40 ms of audio.
     */
    protected int readSize;
    protected volatile boolean mIsRunning;

    protected AudioRecord mRecord;

    protected RecorderCallback mCallback;

    public AudioRecorder(int sampleRate, RecorderCallback callback) {
        mSampleRate = sampleRate;
        mIsRunning = false;
        mRecord = null;

        mCallback = callback;

        buffSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        readSize = 320;

    }

    public void stop() {
        Log.d(TAG, "stop recording");
        mIsRunning = false;
    }

    public synchronized void start() {
        if(mRecord != null) {
            // A recorder that is still referenced but no longer running, because stop was called
            // and its thread has not finished, does not block a new start.
            if (mIsRunning && mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "Recording already started.");
                return;
            }
        }

        if (buffSize == AudioRecord.ERROR)
            throw new RuntimeException("getMinBufferSize returned ERROR");

        if (buffSize == AudioRecord.ERROR_BAD_VALUE)
            throw new RuntimeException("getMinBufferSize returned ERROR_BAD_VALUE");

        mRecord = new AudioRecord(AudioSource.DEFAULT,
                mSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffSize);

        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IllegalStateException("getState() != STATE_INITIALIZED");

        mRecord.startRecording();
        mIsRunning = true;

        new Thread(new RecordingRunnable(mRecord)).start();
    }

    class RecordingRunnable implements Runnable {

        /**
         * The recorder this thread reads. A start() after stop() gives the next thread its own, and
         * this one ends after its current read.
         */
        private final AudioRecord record;

        RecordingRunnable(AudioRecord record) {
            this.record = record;
        }

        @Override
        public void run() {
            // The same array is reused for every read, so a receiver that keeps it will see later
            // reads overwrite it.
            short[] buf = new short[readSize];

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (mIsRunning && record == mRecord) {
                int readCount = record.read(buf, 0, readSize);

                if (readCount > 0)
                    mCallback.onData(buf);

                if (readCount == AudioRecord.ERROR_INVALID_OPERATION) {
                    System.err.println("read() returned ERROR_INVALID_OPERATION");
                    break;
                }

                if (readCount == AudioRecord.ERROR_BAD_VALUE) {
                    System.err.println("read() returned ERROR_BAD_VALUE");
                    break;
                }
            }

            record.stop();
            record.release();
            // Clears the field only if no newer start has replaced it; taking the recorder's lock
            // keeps this from racing with start().
            synchronized (AudioRecorder.this) {
                if (mRecord == record) mRecord = null;
            }
        }
    }
}
