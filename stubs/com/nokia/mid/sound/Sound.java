/*
 * Plain stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry
 * serves. It keeps the tune and whether it plays; the emulated phone has no speaker, so playing
 * is silent.
 */
package com.nokia.mid.sound;

public class Sound {

	private final byte[] data;
	private final int type;
	private int gain = 255;
	private boolean playing;

	public Sound(byte[] data, int type) {
		if (data == null) {
			throw new NullPointerException();
		}
		this.data = data;
		this.type = type;
	}

	public void play(int loop) {
		if (loop < 0) {
			throw new IllegalArgumentException();
		}
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public void setGain(int gain) {
		this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
	}
}
