/*
 * Checks the game's tables and resource loading with a MIDlet started only as far as the start-up
 * menus of set 2. It tests angleOf against the sine table, which is 256 steps a turn in 16.16
 * fixed point, and file lookup through the size table and its cat files. It also tests stage
 * loading with each side's kit colour, including the clash kit when both sides are the same team.
 * The cat table is swapped and restored, so later tests see the original.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

	@BeforeClass
	public static void startMidlet() {
		MidletRunner.start();
		// No start-up question is answered, so the tests run with the main menus never shown.
		MidletRunner.waitFor("the start-up menus", () -> UiHelper.menuSet == 2 && AppState.subState == 2);
	}

	@Test
	public void angleOfPointsBackAlongTheSineTable() {
		// Command 0 must end with no wait frames pending before the tables are read.
		GameLogic.runCommand(0);
		assertEquals(0, AppState.waitFrames);
		for (int a = 0; a < 256; a++) {
			// A quarter turn ahead, (64 + a) & 0xff, reads the cosine, so (x, y) is the unit point
			// at angle a; for a = 0 that is (65536, sinTable[0]).
			int x = GameLogic.sinTable[(64 + a) & 0xff];
			int y = GameLogic.sinTable[a];
			int back = GameLogic.angleOf(x, y);
			// Wraps the difference into -128..127: a = 255 returned as 0 gives (0 - 255 + 128) &
			// 0xff = 129, minus 128 = 1, which is allowed.
			int error = ((back - a + 128) & 0xff) - 128;
			assertTrue("angle " + a + " came back as " + back, Math.abs(error) <= 1);
		}
		// The eight facing directions: the axes and the diagonals, which take their own entries.
		assertEquals(0, GameLogic.angleOf(5 << 16, 0));
		assertEquals(64, GameLogic.angleOf(0, 5 << 16));
		assertEquals(128, GameLogic.angleOf(-5 << 16, 0));
		assertEquals(192, GameLogic.angleOf(0, -5 << 16));
		assertEquals(32, GameLogic.angleOf(3 << 16, 3 << 16));
		assertEquals(96, GameLogic.angleOf(-3 << 16, 3 << 16));
		assertEquals(160, GameLogic.angleOf(-3 << 16, -3 << 16));
		assertEquals(224, GameLogic.angleOf(3 << 16, -3 << 16));
		// 65536 is 1.0 in 16.16 fixed point, reached at a quarter turn, and -1.0 at three
		// quarters.
		assertEquals(65536, GameLogic.sinTable[64]);
		assertEquals(-65536, GameLogic.sinTable[192]);
	}

	@Test
	public void filesAreFoundOnlyThroughTheSizeTable() {
		assertEquals(32, ResourceLoader.getFileSize("/atan.bin"));
		// Lookup ignores case: the upper-case name finds the same 32-byte entry.
		assertEquals(32, ResourceLoader.getFileSize("/ATAN.BIN"));
		assertEquals(128, ResourceLoader.loadFileBytes("/sintab.bin").length);
		assertEquals(-1, ResourceLoader.getFileSize("/missing.bin"));
		assertNull(ResourceLoader.loadFileBytes("/missing.bin"));
		// In the jar but not in the table: not read as bytes.
		assertNull(ResourceLoader.loadFileBytes("/logo0.png"));
		// A cat file named in the table but missing from the jar is not searched.
		String table = (String) MidletRunner.field(ResourceLoader.class, "catText");
		// The table is CRLF-separated lines of a name and a number; a line naming a cat file
		// missing from the jar is put first, then the cat files are read again.
		MidletRunner.set(ResourceLoader.class, "catText", "/missing.cat 10\r\n" + table);
		MidletRunner.call(ResourceLoader.class, "loadCatFiles");
		assertEquals(-1, ResourceLoader.getFileSize("/nothere.bin"));
		assertNull(ResourceLoader.loadFileBytes("/nothere.bin"));
		// Restores the original table and reloads it, so later lookups work as before.
		MidletRunner.set(ResourceLoader.class, "catText", table);
		MidletRunner.call(ResourceLoader.class, "loadCatFiles");
	}

	@Test
	public void matchStagesLoadWithBothTeamsInTheirColours() {
		// Two different teams, then one team against itself to force the clash kit.
		int[][] pairs = { { 2, 7 }, { 3, 3 } };
		for (int[] teams : pairs) {
			UiHelper.workVars[4] = teams[0];
			UiHelper.workVars[5] = teams[1];
			// All four stages are loaded in order before the sprite sheets are checked.
			for (int stage = 0; stage < 4; stage++) {
				GameRenderer.loadStage(stage);
			}
			assertEquals(0, AppState.waitFrames);
			assertEquals(shirt(teams[0]), pixel("playerFrames"));
			// The same team twice: the second side wears the clash kit.
			assertEquals(teams[0] == teams[1] ? 0xFFFFFF : shirt(teams[1]), pixel("playerFramesAlt"));
		}
		// flagData holds 4-byte records; record 21 is bytes 84 to 87.
		assertArrayEquals(new int[] { 22, 11, 0, 77 }, record((byte[]) MidletRunner.field(GameRenderer.class, "flagData"), 21));
	}

	private static int shirt(int team) {
		// Expected shirt colour for each of the 11 team indices.
		return new int[] { 0xFF0000, 0x60C6FA, 0x17ABF7, 0xFF0000, 0x4040FF, 0x00C000, 0x808080, 0xC0C000, 0x008000,
				0xFF0000, 0x60C6FA }[team];
	}

	private static int pixel(String sheet) {
		Image image = ((Image[]) MidletRunner.field(GameRenderer.class, sheet))[0];
		int[] rgb = new int[1];
		// Reads the pixel at (3, 6) of the sheet's first frame; the mask drops the alpha byte.
		image.getRGB(rgb, 0, 1, 3, 6, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static int[] record(byte[] data, int index) {
		int[] r = new int[4];
		for (int i = 0; i < 4; i++) {
			// The mask turns signed bytes into 0..255.
			r[i] = data[index * 4 + i] & 0xff;
		}
		return r;
	}
}
