import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet in MicroEmulator's windowless host, in this JVM, and drives it through
 * ProjectMidlet.gameScreen like the phone's keypad.
 */
final class MidletRunner {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private MidletRunner() {
	}

	static void start() {
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"ProjectMidlet", "--propertiesjad", System.getProperty("jad", "target/rugby.jad") }));
		host.setDaemon(true);
		host.start();
		waitFor("the MIDlet to start", () -> ProjectMidlet.gameScreen != null && ProjectMidlet.display != null);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(5);
		}
	}

	static void press(int keyCode) {
		AppState screen = ProjectMidlet.gameScreen;
		screen.keyPressed(keyCode);
		sleep(60);
		screen.keyReleased(keyCode);
		sleep(60);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
