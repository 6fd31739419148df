/*
 * Entry point that builds the one AppState canvas in its constructor. startApp shows that canvas
 * and starts its thread. Pause and resume are passed on with source 1, which SoundPlayer ignores.
 * exitApp stops the thread and sounds before signalling that the app is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMidlet extends MIDlet {
	public static AppState gameScreen;
	public static Display display;

	public ProjectMidlet() {
		System.gc();
		gameScreen = new AppState(this);
	}

	public void startApp() {
		display = Display.getDisplay(this);
		if (gameScreen != null) {
			display.setCurrent(gameScreen);
			gameScreen.startGameThread();
			AppState.resume(1);
		}
	}

	public void pauseApp() {
		AppState.pause(1);
	}

	public final void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			gameScreen.stopThread();
		}
		SoundPlayer.stopSoundPlayback();
		gameScreen = null;
	}

}
