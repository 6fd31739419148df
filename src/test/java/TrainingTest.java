/*
 * Drives the MIDlet through MidletRunner key presses into the Training drills, reading game state
 * from the static fields of GameLogic, UiHelper and AppState. startDrill must run first in each
 * test: it opens a drill and checks that its introduction is waiting. passStage forces a win by
 * setting the result flags. Each test except the last-stage one ends with quitMatch, so the next
 * test can start from the menus again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrainingTest {

	@BeforeClass
	public static void startMidlet() {
		MidletRunner.startToMainMenu();
	}

	/**
	 * Main-menu entry 2 leads to menu 20, the drill list; each DOWN press moves the selection one
	 * drill further.
	 */
	private static void startDrill(int drill) {
		MidletRunner.openEntry(2);
		MidletRunner.waitForMenu(1, 20);
		for (int i = 0; i < drill; i++) {
			MidletRunner.press(MidletRunner.DOWN);
		}
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForPlay();
		// Variable 18 must hold the drill number chosen on menu 20.
		assertEquals(2, UiHelper.workVars[17]);
		assertEquals(drill, UiHelper.workVars[18]);
		// The drill's introduction (variant 0 of its text) waits for fire.
		assertEquals(1, GameLogic.roundOver);
		assertEquals(0, GameLogic.roundCount);
		assertEquals(0, GameLogic.stageIndex);
	}

	/** Plays the current stage to success; returns the stage that was played. */
	private static int passStage() {
		// Fire leaves the introduction. The three flags are then forced to 1 while the stage is
		// running, so the stage ends as passed.
		MidletRunner.pressUntil(MidletRunner.FIRE, "the stage to start", () -> GameLogic.roundOver == 0);
		int stage = GameLogic.stageIndex;
		for (int f = 0; f < 3; f++) {
			GameLogic.resultFlags[f] = 1;
		}
		MidletRunner.waitFor("the stage to be done", () -> GameLogic.roundOver == 1);
		// A passed stage k leaves roundCount at 3k+2, its "done" text in the numbering Gen.drill
		// builds (task 3k+1, done 3k+2, failed 3k+3).
		assertEquals(2, GameLogic.roundCount % 3);
		MidletRunner.pressUntil(MidletRunner.FIRE, "the next stage",
				() -> GameLogic.stageIndex != stage || AppState.subState != 4);
		assertTrue(GameLogic.stageIndex == stage + 1 || AppState.subState != 4);
		return stage;
	}

	@Test
	public void eachDrillShowsItsFirstStageAndAdvancesOnSuccess() {
		for (int drill = 0; drill < 4; drill++) {
			startDrill(drill);
			MidletRunner.pressUntil(MidletRunner.FIRE, "the first task", () -> GameLogic.roundCount > 0);
			assertEquals(1, GameLogic.roundCount);
			passStage();
			MidletRunner.quitMatch();
		}
	}

	@Test
	public void afterTheLastStagePlayReturnsToTheMainMenus() {
		startDrill(2);
		assertEquals(0, passStage());
		assertEquals(1, passStage());
		assertEquals(2, passStage());
		MidletRunner.waitForMenu(1, 0);
		assertEquals(0, UiHelper.workVars[18]);
	}

	@Test
	public void aFailedStageIsRepeated() {
		startDrill(0);
		MidletRunner.pressUntil(MidletRunner.FIRE, "the stage to start", () -> GameLogic.roundOver == 0);
		// The test expects this value in playerData[0] to end stage 0 as failed.
		GameLogic.playerData[0] = -65536;
		MidletRunner.waitFor("the stage to fail", () -> GameLogic.roundOver == 1);
		// 3 is stage 0's "failed" text (3k+3 with k 0).
		assertEquals(3, GameLogic.roundCount);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitFor("the task again", () -> GameLogic.roundCount == 1);
		assertEquals(0, GameLogic.stageIndex);
		MidletRunner.quitMatch();
	}
}
