/*
 * Keeps key input, a one-shot action flag and the sound and vibration settings in static fields.
 * Key codes are looked up by their low byte in a 256-entry table of bit masks. Digit keys and the
 * matching negative codes share bits; for example, '4' and -3 both give 1. Sounds are loaded once
 * into Sound objects and played only while sound is enabled.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

// key state, sound playback and vibration helpers
public final class SoundPlayer {
	
	/**
	 * This holds the mask of the last key pressed only. Any release clears it, even if another key
	 * is still held.
	 */
	public static int pressedKeys;
	/**
	 * Set by pause or resume with source 0, and read and cleared by takeActionFlag, so each one is
	 * seen by one tick only.
	 */
	private static boolean actionPending;
	private static MIDlet midlet;

	private static boolean soundEnabled;
	private static boolean vibrationEnabled;

	/**
	 * pendingSound is -1 when no sound is kept for replay.
	 */
	private static int soundCount, pendingSound, pendingFlags;

	private static Sound[] sounds;
	private static byte[][] soundData;
	private static int[] soundFormat;
	
	private static byte[] keyMaskTable;
	public static int lastPressedKeys;
	private static final String[] soundExtensions = { ".bin", ".mid" };
	private static final String[] mimeTypes = { "audio/x-wav", "audio/midi" };

	
	public static void init(MIDlet midletApp)
	{
		midlet = midletApp;
		keyMaskTable = new byte[0x100];
		keyMaskTable['2'] = 4;
		keyMaskTable['8'] = 8;
		keyMaskTable['4'] = 1;
		keyMaskTable['6'] = 2;
		keyMaskTable['5'] = 16;
		// negative key codes are stored by their low byte
		keyMaskTable[-3 & 0xFF] = 1;
		keyMaskTable[-4 & 0xFF] = 2;
		keyMaskTable[-1 & 0xFF] = 4;
		keyMaskTable[-2 & 0xFF] = 8;
		keyMaskTable[-5 & 0xFF] = 16;
		keyMaskTable[-6 & 0xFF] = 64;
		keyMaskTable[-7 & 0xFF] = 32;
	}
	public static void setKeyState(int keyCode, boolean pressed) {
		if (pressed) {
			// A press replaces the mask rather than adding to it.
			pressedKeys = keyMaskTable[keyCode & 0xFF] & 0xFF;
			lastPressedKeys = pressedKeys;
		} else {
			pressedKeys = 0;
			lastPressedKeys = 0;
		}
	}

	public static boolean stopForPause(int source) {
		if (source == 0) {
			pressedKeys = 0;
			actionPending = true;
			stopAllSounds();
			return true;
		}
		return false;
	}

	public static boolean replayForResume(int source) {
		if (source == 0) {
			pressedKeys = 0;
			actionPending = true;
			queueSound(pendingSound, pendingFlags);
			return true;
		}
		return false;
	}

	public static boolean takeActionFlag() {
		boolean result = actionPending;
		actionPending = false;
		return result;
	}

	public static int isPlatformRequestSupported() {
		return 1;
	}

	public static boolean openUrl(String s) throws Exception {
		return midlet.platformRequest(s);
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!soundEnabled) {
			stopAllSounds();
		}
	}

	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	public static void queueSound(int index, int flags) {
		// Indexes outside 0 to soundCount-1 are ignored. soundCount is 0 until loadSounds runs, so
		// nothing plays before that.
		if (soundEnabled && index >= 0 && index < soundCount) {
			// Flag 4 keeps the sound for replay on resume; any other sound clears it.
			if ((flags & 4) != 0) {
				pendingSound = index;
				pendingFlags = flags;
			} else {
				pendingSound = -1;
			}
			playSoundEffect(index);
		}
	}

	public static void vibrate(int duration) {
		if (!vibrationEnabled) {
			return;
		} else {
			// The Nokia call runs the vibrator at level 1 for the given number of milliseconds.
			DeviceControl.startVibra(1, duration);
			return;
		}
	}

	public static void loadSounds(String[] paths, int count) {
		int soundIndex;
		int formatIndex;
		stopAllSounds();
		stopSoundPlayback();
		pendingSound = -1;
		sounds = new Sound[count];
		soundData = new byte[count][];
		soundFormat = new int[count];
		// Each sound tries .bin first (format 0) and then .mid. The first file that builds a Sound
		// wins; if both throw, the entry stays null and playSoundEffect skips it.
		for (soundIndex = 0; soundIndex < count; soundIndex++) {
			for (formatIndex = 0; formatIndex < 2; formatIndex++) {
				try {
					soundData[soundIndex] = readResource(new StringBuffer()
							.append("/").append(paths[soundIndex]).append(
									soundExtensions[formatIndex]).toString());
					sounds[soundIndex] = new Sound(soundData[soundIndex], 1);
					soundFormat[soundIndex] = formatIndex;
				} catch (Exception ex) {
					soundData[soundIndex] = null;
					sounds[soundIndex] = null;
				}
				if (sounds[soundIndex] != null) {
					break;
				}
			}
		}

		// soundCount is set only after the arrays are filled, so queueSound cannot index a
		// half-built table.
		soundCount = count;
	}

	public static void stopAllSounds() {
		pendingSound = -1;
		if (sounds != null) {
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i] != null) {
					sounds[i].stop();
				}
			}
		}
	}

	public static void stopSoundPlayback() {
		pendingSound = -1;
		if (sounds != null) {
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i] != null) {
					sounds[i].stop();
				}
			}
		}
	}

	private static void playSoundEffect(int index) {
		if (!soundEnabled)
			return;
		if (sounds[index] != null) {
			// Full gain, played once.
			sounds[index].setGain(255);
			sounds[index].play(1);
		}
	}

	private static byte[] readResource(String path) {
		byte[] buffer = null;
		try {
			InputStream in = midlet.getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The file is read one byte at a time until -1. Any exception, including a missing
			// resource, makes this return null.
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			in.close();
			buffer = out.toByteArray();
		} catch (Exception ex) {
		}
		return buffer;
	}
	
}
