/*
 * Plain stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves. The emulated phone has no vibra motor: a request is only logged.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	private DeviceControl() {
	}

	/**
	 * Unlike the Nokia API, an out-of-range frequency or duration throws nothing here.
	 */
	public static void startVibra(int frequency, long duration) {
		System.out.println("[DeviceControl] vibra " + frequency + " for " + duration + " ms");
	}
}
