/*
 * Drives the main menus of one MIDlet started once for the class. Each test opens an entry, checks
 * the set-1 menu it shows and the values in UiHelper's work arrays, then backs out with the right
 * soft key to menu 0. The next test therefore starts on the main menu. The options test also reads
 * the record store and reloads it. The last test swaps UiHelper's sprite buffer for a hand-made
 * layout while the screen is hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void startMidlet() {
		MidletRunner.startToMainMenu();
	}

	@Test
	public void entriesOpenAndGoBack() {
		// Each pair is a main menu entry and the set-1 menu it opens: options 1, help 2, about 3,
		// the friendly setup 6, entry 2 menu 20.
		int[][] entries = { { 4, 1 }, { 5, 2 }, { 6, 3 }, { 1, 6 }, { 2, 20 } };
		for (int[] e : entries) {
			MidletRunner.openEntry(e[0]);
			MidletRunner.waitForMenu(1, e[1]);
			MidletRunner.press(MidletRunner.RIGHT_SOFT);
			MidletRunner.waitForMenu(1, 0);
		}
		// The selection wraps: up from the first entry is Exit, down again is the first.
		MidletRunner.press(MidletRunner.UP);
		MidletRunner.press(MidletRunner.DOWN);
		// Back on entry 0, fire opens menu 19, the same menu the tournament tests reach when no
		// tournament is running.
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 19);
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		MidletRunner.waitForMenu(1, 0);
	}

	@Test
	public void helpPagesWithUpAndDown() {
		MidletRunner.openEntry(5);
		MidletRunner.waitForMenu(1, 2);
		// workArr[251] holds the shown help page, counted from 0.
		assertEquals(0, UiHelper.workArr[251]);
		assertEquals(1, UiHelper.workArr[252]);
		MidletRunner.press(MidletRunner.DOWN);
		MidletRunner.waitFor("the next page", () -> UiHelper.workArr[251] == 1);
		MidletRunner.press(MidletRunner.UP);
		MidletRunner.waitFor("the first page", () -> UiHelper.workArr[251] == 0);
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		MidletRunner.waitForMenu(1, 0);
	}

	@Test
	public void aboutShowsTheSuiteVersion() {
		MidletRunner.openEntry(6);
		MidletRunner.waitForMenu(1, 3);
		// The about menu's three values, compared against the suite's expected ones.
		assertEquals(1, UiHelper.workArr[200]);
		assertEquals(0, UiHelper.workArr[201]);
		assertEquals(0, UiHelper.workArr[202]);
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		MidletRunner.waitForMenu(1, 0);
	}

	@Test
	public void optionsChangeSoundVibrationAndLengthAndAreSaved() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The emulator reports a vibration on standard output, so the stream is captured to see
		// it.
		System.setOut(new PrintStream(log, true));
		try {
			MidletRunner.openEntry(4);
			MidletRunner.waitForMenu(1, 1);
			// The start-up answer turned the sound on, and the main menus started the music.
			assertEquals(1, UiHelper.workArr[0]);
			// Slot 4 of SoundPlayer's sounds is the main menu music; playing() reads its flag.
			assertTrue(playing(4));
			// Left on the first options row turns the sound setting from 1 to 0.
			MidletRunner.press(MidletRunner.LEFT);
			assertEquals(0, UiHelper.workArr[0]);
			MidletRunner.waitFor("the music to stop", () -> !playing(4));
			// Down moves to the vibration row; right turns it on and the phone vibrates at once.
			MidletRunner.press(MidletRunner.DOWN);
			MidletRunner.press(MidletRunner.RIGHT);
			assertEquals(1, UiHelper.workArr[1]);
			MidletRunner.waitFor("a vibration", () -> log.toString().contains("vibra"));
			// Two rows further down is the match length, held in workArr[3].
			MidletRunner.press(MidletRunner.DOWN);
			MidletRunner.press(MidletRunner.DOWN);
			MidletRunner.press(MidletRunner.LEFT);
			assertEquals(2, UiHelper.workArr[3]);
		} finally {
			System.setOut(out);
		}
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		MidletRunner.waitForMenu(1, 0);
		// Leaving options copies the rows into workVars: workArr[0] to workVars[1], workArr[1] to
		// workVars[2] and workArr[3] to workVars[16].
		assertEquals(0, UiHelper.workVars[1]);
		assertEquals(1, UiHelper.workVars[2]);
		assertEquals(2, UiHelper.workVars[16]);
		// The record store holds them, and the next start loads them (the sound answer is asked
		// again at every start, so the record leaves it out).
		byte[] record = ResourceLoader.readRecordStore("menu1");
		// After a two-byte start each variable takes four bytes, read here at the last one:
		// variable 2 at byte 13, variable 16 at byte 69.
		assertEquals(1, record[2 + 2 * 4 + 3]);
		assertEquals(2, record[2 + 16 * 4 + 3]);
		// Cleared in memory, so only loading record 1 can bring the values back.
		UiHelper.workVars[2] = 0;
		UiHelper.workVars[16] = 0;
		MidletRunner.call(UiHelper.class, "loadRecord", 1);
		assertEquals(1, UiHelper.workVars[2]);
		assertEquals(2, UiHelper.workVars[16]);
	}

	@Test
	public void compositeCellsStepOverChildrenOfEachSize() {
		// Hidden, the game loop draws nothing, so no frame reads spriteBuf while the test replaces
		// it.
		ProjectMidlet.gameScreen.hideNotify();
		MidletRunner.sleep(100);
		byte[] cells = (byte[]) MidletRunner.field(UiHelper.class, "spriteBuf");
		// A 3x3 grid (type 4) whose first child is a row (type 10) of a box (5 bytes), an image (4)
		// and a scroll text (13), then eight images: 2 + 24 + 8 * 4 bytes.
		byte[] grid = new byte[58];
		// The child type bytes sit at each child's start: row type 10 at offset 2, box type 1 at
		// 4, image type 3 at 9 (4 + 5), scroll text type 8 at 13 (9 + 4), ending at 26.
		grid[0] = 4;
		grid[2] = 10;
		grid[4] = 1;
		grid[9] = 3;
		grid[13] = 8;
		// The eight remaining grid cells are images of 4 bytes each, at offsets 26 to 54.
		for (int k = 26; k < 58; k += 4) {
			grid[k] = 3;
		}
		MidletRunner.set(UiHelper.class, "spriteBuf", grid);
		try {
			// The row spans offsets 2 to 25: its 2 header bytes plus 5 + 4 + 13 bytes of children
			// gives 24.
			assertEquals(24, MidletRunner.call(UiHelper.class, "cellSize", 2));
			assertEquals(58, MidletRunner.call(UiHelper.class, "cellSize", 0));
		} finally {
			// Restores the real buffer and shows the screen again even if an assertion fails, so
			// later tests get their menus back.
			MidletRunner.set(UiHelper.class, "spriteBuf", cells);
			ProjectMidlet.gameScreen.showNotify();
		}
		MidletRunner.waitForMenu(1, 0);
	}

	/**
	 * Reads the private playing flag of the sound object in the given slot of SoundPlayer's sounds
	 * array by reflection.
	 */
	private static boolean playing(int sound) {
		Object s = ((Object[]) MidletRunner.field(SoundPlayer.class, "sounds"))[sound];
		try {
			java.lang.reflect.Field f = s.getClass().getDeclaredField("playing");
			f.setAccessible(true);
			return f.getBoolean(s);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
