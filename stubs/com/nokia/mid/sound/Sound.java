/*
 * Plain stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry
 * serves. It refuses a missing tune and keeps whether it plays; the emulated phone has no speaker,
 * so playing is silent.
 */
package com.nokia.mid.sound;

public class Sound {

	private boolean playing;

	public Sound(byte[] data, int type) {
		if (data == null) {
			throw new NullPointerException();
		}
	}

	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	/**
	 * The gain is ignored here; on the phone setGain changes the playback volume.
	 */
	public void setGain(int gain) {
	}
}
