/*
 * Stand-in for the OpenTok SDK's audio device contract (see README: the real SDK is an Android AAR
 * with a native media engine). Only the renderer side is here; the bus yields silence, paced in
 * real time, since there is no media server to bring sound.
 */
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {

	public enum OutputMode {
		SpeakerPhone,
		Handset
	}

	public static class AudioSettings {
		private final int sampleRate;
		private final int numChannels;

		public AudioSettings(int sampleRate, int numChannels) {
			this.sampleRate = sampleRate;
			this.numChannels = numChannels;
		}

		public int getSampleRate() {
			return sampleRate;
		}

		public int getNumChannels() {
			return numChannels;
		}
	}

	/**
	 * Where the device reads the audio of its subscribers.
	 */
	public class AudioBus {
		/**
		 * Writes numberOfSamples 16-bit frames into data from its start and returns how many were
		 * written.
		 */
		public int readRenderData(ByteBuffer data, int numberOfSamples) {
			AudioSettings settings = getRenderSettings();
			data.rewind();
			data.put(new byte[numberOfSamples * 2 * settings.getNumChannels()]);
			try {
				Thread.sleep(numberOfSamples * 1000L / settings.getSampleRate());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return numberOfSamples;
		}
	}

	private final AudioBus audioBus = new AudioBus();
	private OutputMode outputMode = OutputMode.SpeakerPhone;
	boolean rendererInitialized = false;

	public AudioBus getAudioBus() {
		return audioBus;
	}

	public boolean setOutputMode(OutputMode outputMode) {
		this.outputMode = outputMode;
		return true;
	}

	public OutputMode getOutputMode() {
		return outputMode;
	}

	public abstract boolean initRenderer();

	public abstract boolean startRenderer();

	public abstract boolean stopRenderer();

	public abstract boolean destroyRenderer();

	public abstract AudioSettings getRenderSettings();
}
