/*
 * Plain stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry
 * serves: a Canvas that takes the whole screen, soft-key area included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here; Nokia's FullCanvas throws IllegalStateException on addCommand.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
