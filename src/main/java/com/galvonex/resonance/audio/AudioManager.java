/*
 * Singleton that owns the microphone recorder and a PartialHasher and moves between four states:
 * stopped, buffering the last two seconds, stream hashing, and buffering plus stream hashing.
 * Recorder chunks arrive through onData, get a running timestamp, and are either buffered or fed
 * to the hasher in server time; fingerprints come back through onFingerprint and fan out to
 * registered listeners. The state methods and onData share one lock, so a chunk never sees a
 * half-made transition.
 */
package com.galvonex.resonance.audio;

import android.os.SystemClock;
import android.util.Log;

import com.galvonex.resonance.TimeSyncronizer;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AudioManager implements AudioRecorder.RecorderCallback, FingerprintListener {

    public static final String TAG = AudioManager.class.getCanonicalName();

    private static volatile AudioManager instance;

    public static final int AUDIO_SAMPLERATE = 8000;
    /**
     * Two seconds of mono samples at 8000 Hz, that is 16000 values.
     */
    public static final int RECORD_BUFFER_LENGTH = 2 * AUDIO_SAMPLERATE;

    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_RECORDING_TO_BUFFER = 1;
    public static final int STATUS_STREAM_HASHING = 2;
    public static final int STATUS_RECORDING_STREAM_HASHING = 3;

    private CopyOnWriteArrayList<FingerprintListener> mFingerprintListeners;
    private CopyOnWriteArrayList<AudioRecorder.RecorderCallback> mAudioListeners;
    private AudioRecorder mAudioRecorder;

    PartialHasher mHasher;
    private int status = STATUS_STOPPED;


    private TimeSyncronizer timeSyncronizer;

    /**
     * Boot-clock milliseconds at the end of the latest chunk; zero means no chunk has arrived
     * since the last start.
     */
    private long mTimestamp = 0;

    private long mPrevTime = 0;

    private ArrayList<Short> mRecordBuffer;

    private AudioManager() {
        super();
        mAudioRecorder = new AudioRecorder(AUDIO_SAMPLERATE, this);
        mHasher = new PartialHasher(AUDIO_SAMPLERATE, 0.5f);

        mHasher.setFpListener(this);
        // Fingerprints and audio arrive on their own threads while listeners come and go.
        mFingerprintListeners = new CopyOnWriteArrayList<>();
        mAudioListeners = new CopyOnWriteArrayList<>();
        mRecordBuffer = new ArrayList<>(RECORD_BUFFER_LENGTH);
    }

    public static AudioManager getInstance() {
        // The volatile field lets this unlocked first check see only a fully constructed instance.
        if (instance == null) {                                 //检查实例，如不存在，就进入同步区域
            synchronized (AudioManager.class) {
                if (instance == null) {                         //再检查一次
                    instance = new AudioManager();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void onData(short[] audio) {
        mPrevTime = SystemClock.elapsedRealtime();

        if (mTimestamp == 0) {
            mTimestamp = SystemClock.elapsedRealtime();
        } else {
            // Later chunks advance by their duration instead of reading the clock, so delivery
            // jitter does not shift the timeline: a 320-sample chunk adds 320 / 8000 * 1000 = 40
            // ms.
            mTimestamp += (audio.length / (double)AUDIO_SAMPLERATE) * 1000;
        }

        if(status == STATUS_STREAM_HASHING || status == STATUS_RECORDING_STREAM_HASHING) {
            // The hashing states are reached only through startHashing, which stores the
            // TimeSyncronizer; the hasher treats the timestamp as the end of this chunk.
            mHasher.feed(audio, timeSyncronizer.bootTimeToServerTime(mTimestamp));
        } else if(status == STATUS_RECORDING_TO_BUFFER) {
            // Drops the oldest samples so the buffer never exceeds 16000: a full buffer receiving
            // 320 samples removes 320 first.
            int removeCount = mRecordBuffer.size() + audio.length - RECORD_BUFFER_LENGTH;

            // remove old data from buffer (-> keep buffer fixed size)
            if(removeCount > 0)
                mRecordBuffer.subList(0, removeCount).clear();

            for (short value : audio) {
                mRecordBuffer.add(value);
            }
        }

        // Audio listeners see every chunk in every running state, after the hasher or buffer has
        // taken it.
        for (AudioRecorder.RecorderCallback listener : mAudioListeners) {
            listener.onData(audio);
        }
    }

    @Override
    public void onFingerprint(int[] fp, long startTime, long endTime) {
        for (FingerprintListener listener : mFingerprintListeners) {
            listener.onFingerprint(fp, startTime, endTime);
        }
    }

    public void addFingerprintListener(FingerprintListener listener) {
        if (!mFingerprintListeners.contains(listener))
            mFingerprintListeners.add(listener);
    }

    public void removeFingerprintListener(FingerprintListener listener) {
        mFingerprintListeners.remove(listener);
    }

    public void addAudioListener(AudioRecorder.RecorderCallback listener) {
        if (!mAudioListeners.contains(listener))
            mAudioListeners.add(listener);
    }

    public void removeAudioListener(AudioRecorder.RecorderCallback listener) {
        mAudioListeners.remove(listener);
    }

    public synchronized void startRecording() {
        if(status == STATUS_STOPPED) {
            mAudioRecorder.start();
            mTimestamp = 0;
            mPrevTime = SystemClock.elapsedRealtime();
            status = STATUS_RECORDING_TO_BUFFER;
            Log.i(TAG, "STATUS: RECORDING_TO_BUFFER");
        }
    }

    /**
     * Calls made in either hashing state change nothing, including the stored TimeSyncronizer.
     */
    public synchronized void startHashing(TimeSyncronizer timeSyncronizer){

        // Hands the buffered two seconds to the hasher in one feed, stamped with the end time of
        // the latest chunk, so the first fingerprints cover audio from before this call; the
        // recorder thread waits on the lock meanwhile.
        if(status == STATUS_RECORDING_TO_BUFFER) {
            this.timeSyncronizer = timeSyncronizer;

            Log.i(TAG, "Start generating hash of recorded buffer");
            // feed old data (buffered)
            short[] shortRecordBuffer = new short[mRecordBuffer.size()];
            for (int i = 0; i < mRecordBuffer.size(); i++) {
                shortRecordBuffer[i] = mRecordBuffer.get(i);
            }
            mHasher.feed(shortRecordBuffer, timeSyncronizer.bootTimeToServerTime(mTimestamp));
            Log.i(TAG, "Finished generating hash of recorded buffer");

            mRecordBuffer.clear();
            status = STATUS_RECORDING_STREAM_HASHING;
            Log.i(TAG, "STATUS: RECORDING_STREAM_HASHING");
        } else if(status == STATUS_STOPPED) {
            mAudioRecorder.start();
            mTimestamp = 0;
            this.timeSyncronizer = timeSyncronizer;
            status = STATUS_STREAM_HASHING;
            Log.i(TAG, "STATUS: STREAM_HASHING");
        }
    }

    public synchronized void stopHashing() {

        if(status == STATUS_RECORDING_STREAM_HASHING) {
            // Drops accumulated hash values but keeps the recorder running and returns to
            // buffering; the rolling buffer restarts empty because startHashing cleared it.
            mHasher.clearHash();
            status = STATUS_RECORDING_TO_BUFFER;
            Log.i(TAG, "STATUS: RECORDING_TO_BUFFER");
        } else if(status == STATUS_STREAM_HASHING) {
            mHasher.clearHash();
            mAudioRecorder.stop();
            status = STATUS_STOPPED;
            Log.i(TAG, "STATUS: STOPPED");
        }
    }

    public synchronized void stopRecording() {

        // Leaves any hashing state first, so a stream-hashing session ends stopped, and a
        // buffering-plus-hashing one drops to buffering and is then stopped here.
        stopHashing();

        if(status == STATUS_RECORDING_TO_BUFFER) {
            mAudioRecorder.stop();
            mRecordBuffer.clear();
            status = STATUS_STOPPED;
            Log.i(TAG, "STATUS: STOPPED");
        }
    }

}
