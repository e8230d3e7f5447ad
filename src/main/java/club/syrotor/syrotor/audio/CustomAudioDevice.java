/*
 * Plays the audio that OpenTok hands over. initRenderer builds a mono 16-bit AudioTrack at 44.1
 * kHz. startRenderer starts the track and a thread that moves 10 ms chunks from the audio bus into
 * it. stopRenderer ends that loop through the volatile rendering flag and waits for the thread.
 * destroyRenderer stops first and only then releases the track, so the track is not released under
 * a running loop.
 */
package club.syrotor.syrotor.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.opentok.android.BaseAudioDevice;

import java.nio.ByteBuffer;

/**
 * OpenTok audio device of a listen-only app: renders the subscribed audio with an AudioTrack on the
 * music stream, routed by the output mode. It captures nothing.
 */
public class CustomAudioDevice extends BaseAudioDevice {

	private static final String LOG_TAG = CustomAudioDevice.class.getCanonicalName();
	private static final int SAMPLING_RATE = 44100;
	private static final int NUM_CHANNELS = 1;
	/**
	 * 10 ms of audio, read from the bus and written to the track in one go.
	 */
	private static final int FRAMES_PER_BUFFER = SAMPLING_RATE / 100;

	private final AudioManager audioManager;
	/**
	 * What getRenderSettings reports, matching the rate and the single channel the AudioTrack is
	 * built with.
	 */
	private final AudioSettings rendererSettings = new AudioSettings(SAMPLING_RATE, NUM_CHANNELS);
	private AudioTrack audioTrack;
	private Thread rendererThread;
	/**
	 * stopRenderer writes this flag on the caller's thread and the render loop reads it, hence
	 * volatile: the loop sees the change and ends after its current chunk.
	 */
	private volatile boolean rendering = false;

	public CustomAudioDevice(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public boolean initRenderer() {
		int minBufferSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// One chunk is 441 frames × 2 bytes × 1 channel = 882 bytes, and the track buffer is the
		// larger of that and the platform minimum.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, FRAMES_PER_BUFFER * 2 * NUM_CHANNELS),
				AudioTrack.MODE_STREAM);
		return audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
	}

	@Override
	public boolean startRenderer() {
		// Refuses when there is no track (before initRenderer or after destroyRenderer) and when
		// already rendering, so at most one render thread runs.
		if (audioTrack == null || rendering)
			return false;
		audioTrack.play();
		rendering = true;
		rendererThread = new Thread(this::render, "CustomAudioDevice.renderer");
		rendererThread.start();
		return true;
	}

	private void render() {
		ByteBuffer buffer = ByteBuffer.allocateDirect(FRAMES_PER_BUFFER * 2 * NUM_CHANNELS);
		byte[] bytes = new byte[buffer.capacity()];
		while (rendering) {
			buffer.clear();
			int samples = getAudioBus().readRenderData(buffer, FRAMES_PER_BUFFER);
			// readRenderData gives the number of frames it filled, up to 441, and only that many
			// bytes are copied and written: a full read is 441 × 2 = 882.
			int length = samples * 2 * NUM_CHANNELS;
			// Puts the position back to 0 so get copies from the start of what was just read.
			buffer.rewind();
			buffer.get(bytes, 0, length);
			audioTrack.write(bytes, 0, length);
		}
	}

	@Override
	public boolean stopRenderer() {
		if (!rendering)
			return true;
		rendering = false;
		try {
			// Waits for the loop's last write before the track is stopped under it.
			rendererThread.join();
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "renderer stop interrupted");
		}
		audioTrack.stop();
		return true;
	}

	@Override
	public boolean destroyRenderer() {
		// stopRenderer returns at once when nothing renders, so destroy also works after a stop.
		stopRenderer();
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		return true;
	}

	@Override
	public AudioSettings getRenderSettings() {
		return rendererSettings;
	}

	@Override
	public boolean setOutputMode(OutputMode outputMode) {
		super.setOutputMode(outputMode);
		audioManager.setSpeakerphoneOn(outputMode == OutputMode.SpeakerPhone);
		return true;
	}
}
