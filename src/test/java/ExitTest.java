/*
 * Captures standard output, opens main menu entry 7, and waits for the MIDlet to end and then for
 * the emulator's log line about the platform request for the more-games URL.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExitTest {

	@Test
	public void moreGamesAsksThePhoneToOpenTheSuitePageThenExits() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush puts each printed line into the buffer at once, so the polling condition can
		// see it.
		System.setOut(new PrintStream(log, true));
		try {
			MidletRunner.startToMainMenu();
			MidletRunner.openEntry(7);
			MidletRunner.waitFor("the MIDlet to end", () -> ProjectMidlet.gameScreen == null);
			MidletRunner.waitFor("the platform request",
					() -> log.toString().contains("handle the following URL: http://localhost:8080/"));
		} finally {
			// Restored in finally, so a timeout does not leave later tests printing into this
			// buffer.
			System.setOut(out);
		}
	}
}
