/*
 * Starts free practice from main menu entry 3, presses fire until play runs with no transition or
 * pause timer, waits for a ball carrier, then aims and kicks before quitting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FreePracticeTest {

	@Test
	public void freePracticeStartsAndTakesItsKeys() {
		MidletRunner.startToMainMenu();
		MidletRunner.openEntry(3);
		MidletRunner.waitForPlay();
		// Free practice sets match mode 3; a friendly sets 1 and a tournament match 0.
		assertEquals(3, UiHelper.workVars[17]);
		MidletRunner.pressUntil(MidletRunner.FIRE, "play", () -> GameLogic.transition == 0 && GameLogic.pauseTimer == 0);
		// Slot index of the carrier, or negative while no one holds the ball.
		MidletRunner.waitFor("a carrier", () -> GameLogic.playerData[9] >= 0);
		// Up aims a long kick, down kicks high: the ball leaves the carrier.
		MidletRunner.pressUntil(MidletRunner.UP, "the aim", () -> GameLogic.phaseLatch == 1);
		MidletRunner.pressUntil(MidletRunner.DOWN, "the kick", () -> GameLogic.playerData[9] < 0);
		MidletRunner.quitMatch();
	}
}
