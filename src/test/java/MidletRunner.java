import java.util.concurrent.CountDownLatch;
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
		// The system class loader makes the tests read the same static fields that the running
		// MIDlet writes.
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"ProjectMidlet", "--propertiesjad", System.getProperty("jad", "target/rugby.jad") }));
		// Daemon, so the host does not keep the JVM alive once the tests finish.
		host.setDaemon(true);
		host.start();
		// Every key press and wait goes through these two statics, so both must be set first.
		waitFor("the MIDlet to start", () -> ProjectMidlet.gameScreen != null && ProjectMidlet.display != null);
	}

	/** Starts the MIDlet and answers the start-up questions (sound on, English). */
	static void startToMainMenu() {
		start();
		waitForMenu(2, 1);
		press(FIRE);
		waitForMenu(2, 0);
		press(FIRE);
		waitForMenu(1, 0);
	}

	/**
	 * Waits until menu set `set` shows `menu` and takes keys: in sub-state 2 once it is drawn; the
	 * in-match menus (sub-states 5 to 7) are drawn again every frame.
	 */
	static void waitForMenu(int set, int menu) {
		waitFor("menu " + set + "/" + menu, () -> UiHelper.menuSet == set && UiHelper.currentMenu == menu
				&& (AppState.subState == 2 && UiHelper.redrawCount == 0 || AppState.subState >= 5 && AppState.subState <= 7));
		// A short settle after the condition, before the next key is pressed.
		sleep(50);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Each wait is capped at 20 s, and a timeout fails the test naming what was awaited.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(5);
		}
	}

	/** Presses a key until the condition holds (a press may land while a frame is busy). */
	static void pressUntil(int keyCode, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Each try is a full press that itself waits for a frame, so the loop does not spin.
			press(keyCode);
		}
	}

	/** Opens main menu entry `index` (0 Tournament .. 8 Exit) from the main menu. */
	static void openEntry(int index) {
		// Counts from the first entry, so the selection must be on entry 0.
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Waits for a match to be in play (sub-state 4) after its load. */
	static void waitForPlay() {
		waitFor("the match to load", () -> AppState.subState == 4);
		sleep(100);
	}

	/** Pauses the match with the right soft key, which freezes the game logic. */
	static void pause() {
		pressUntil(RIGHT_SOFT, "the pause menu", () -> AppState.subState == 5);
		waitForMenu(3, 0);
	}

	/** Quits the match from the pause menu back to the main menu. */
	static void quitMatch() {
		// The right soft key is pressed only when the pause menu, sub-state 5, is not already up.
		if (AppState.subState != 5) {
			pause();
		}
		// Quit is the entry below Resume in the pause menu.
		press(DOWN);
		press(FIRE);
		waitForMenu(1, 0);
	}

	/** Calls a private method of the game's own code. */
	static Object call(Class<?> type, String name, Object... args) {
		try {
			for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
				// Takes the first static method with this name and argument count. Overloads with
				// the same count are not told apart.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	/** Reads a private static field of the game's own code. */
	static Object field(Class<?> type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a private static field of the game's own code. */
	static void set(Class<?> type, String name, Object value) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Ends the match in play with the given score, as the game's own time-out does: past the
	 * time limit the next stoppage calls half time, then full time; then the messages are
	 * skipped with fire until the result screen shows.
	 */
	static void finishMatch(int home, int away) {
		pause();
		UiHelper.workVars[13] = home;
		UiHelper.workVars[14] = away;
		for (int half = 0; half < 2; half++) {
			// Far past any time limit, so the two calls give half time and then full time.
			GameLogic.actionTimer = 100000000;
			call(GameLogic.class, "checkTimeLimit", 0, 0);
		}
		pressUntil(FIRE, "play to resume", () -> AppState.subState == 4);
		pressUntil(FIRE, "the result screen", () -> AppState.subState == 6);
		// Any result menu above 0 will do; which one shows depends on the outcome.
		waitFor("the result menu", () -> UiHelper.menuSet == 3 && UiHelper.currentMenu > 0);
		sleep(100);
	}

	/**
	 * A menu frame reads the keys and then clears them, so a key pressed in between is lost. The
	 * key is pressed on the event thread once the game loop waits there for its paint, between two
	 * frames, and held until a frame takes it (60 ms in play, where keys are not always cleared).
	 */
	static void press(int keyCode) {
		AppState screen = ProjectMidlet.gameScreen;
		// The loop thread sitting in WAITING marks the gap between two frames, where a press is
		// read before it can be cleared.
		Thread loop = (Thread) field(AppState.class, "gameThread");
		CountDownLatch down = new CountDownLatch(1);
		// callSerially puts the press on the event thread, in order with painting.
		ProjectMidlet.display.callSerially(() -> {
			long end = System.currentTimeMillis() + 20000;
			// After 20 s the key is pressed anyway.
			while (loop.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
				sleep(1);
			}
			screen.keyPressed(keyCode);
			down.countDown();
		});
		waitFor("the key press", () -> down.getCount() == 0);
		long held = System.currentTimeMillis() + 60;
		waitFor("a frame to take the key", () -> SoundPlayer.pressedKeys == 0
				|| AppState.subState == 4 && System.currentTimeMillis() > held);
		screen.keyReleased(keyCode);
		// A gap so the release is seen before the next press.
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
