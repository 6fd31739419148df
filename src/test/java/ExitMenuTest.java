/*
 * Opens main menu entry 8 and waits until the MIDlet's screen reference is cleared.
 */
import org.junit.Test;

public class ExitMenuTest {

	@Test
	public void exitEndsTheMidlet() {
		MidletRunner.startToMainMenu();
		MidletRunner.openEntry(8);
		MidletRunner.waitFor("the MIDlet to end", () -> ProjectMidlet.gameScreen == null);
	}
}
