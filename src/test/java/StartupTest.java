/*
 * Starts the MIDlet without answering any start-up question, waits for sub-state 8 and checks the
 * more-games URL.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

	@Test
	public void splashRunsAndStartUpMenusLoad() {
		MidletRunner.start();
		MidletRunner.waitFor("the start-up menu load", () -> AppState.subState == 8);
		assertEquals("http://localhost:8080/", AppState.moreGamesUrl);
	}
}
