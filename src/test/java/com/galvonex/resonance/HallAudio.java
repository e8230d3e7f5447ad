package com.galvonex.resonance;

import android.os.SystemClock;

import java.util.Random;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The sound of a hall, as the phone's microphone records it in real time: tones that change every
 * 50 ms, the same for every listener of the same seed.
 */
public class HallAudio implements ShadowAudioRecord.AudioRecordSource {

	private final long seed;
	/** Samples recorded so far, and the clock when the first of them were read. */
	public volatile int position = 0;
	public volatile long start;

	public HallAudio(long seed) {
		this.seed = seed;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		try {
			Thread.sleep(sizeInShorts / 8);
		} catch (InterruptedException e) {
			return 0;
		}
		if (position == 0) start = SystemClock.elapsedRealtime();
		System.arraycopy(samples(position, sizeInShorts), 0, audioData, offsetInShorts, sizeInShorts);
		position += sizeInShorts;
		return sizeInShorts;
	}

	/** 8000 Hz samples from the given one on. */
	public short[] samples(int from, int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			int n = from + i;
			Random tones = new Random(seed * 1000003 + n / 400);
			double value = 0;
			for (int k = 0; k < 3; k++) {
				value += tones.nextDouble() * Math.sin(2 * Math.PI * (300 + tones.nextDouble() * 1700) * n / 8000.0);
			}
			samples[i] = (short) (value * 8000);
		}
		return samples;
	}
}
