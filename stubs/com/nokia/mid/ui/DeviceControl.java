/*
 * Plain stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves. The emulated phone has no vibra motor: a request is only checked and logged.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	private DeviceControl() {
	}

	public static void startVibra(int frequency, long duration) {
		if (frequency < 0 || frequency > 100 || duration < 0) {
			throw new IllegalArgumentException();
		}
		System.out.println("[DeviceControl] vibra " + frequency + " for " + duration + " ms");
	}
}
