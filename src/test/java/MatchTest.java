import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {

	@BeforeClass
	public static void startMidlet() {
		MidletRunner.startToMainMenu();
	}

	/** From the main menu: a friendly between teams 1 and 2, started from the preview. */
	private static void startFriendly() {
		// The test below asserts that these presses leave team 1 at home (workVars[4]) and team 2
		// away (workVars[5]).
		MidletRunner.openEntry(1);
		MidletRunner.waitForMenu(1, 6);
		MidletRunner.press(MidletRunner.RIGHT);
		MidletRunner.press(MidletRunner.DOWN);
		MidletRunner.press(MidletRunner.RIGHT);
		MidletRunner.press(MidletRunner.RIGHT);
		MidletRunner.press(MidletRunner.DOWN);
		MidletRunner.press(MidletRunner.DOWN);
		MidletRunner.press(MidletRunner.FIRE);
		// Fire on the preview, menu 11, loads the match.
		MidletRunner.waitForMenu(1, 11);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForPlay();
	}

	@Test
	public void friendlyKicksOffPlaysScoresPausesAndEndsOnItsResult() {
		startFriendly();
		assertEquals(1, UiHelper.workVars[17]);
		assertEquals(1, UiHelper.workVars[4]);
		assertEquals(2, UiHelper.workVars[5]);
		// The kick-off message, then play once it is dismissed.
		assertEquals(24, GameLogic.commandType[0]);
		assertEquals(1, GameLogic.transition);
		MidletRunner.pressUntil(MidletRunner.FIRE, "play", () -> GameLogic.inPlay == 1);
		// actionTimer counts milliseconds of play, so 300 more shows that the clock runs.
		int clock = GameLogic.actionTimer;
		MidletRunner.waitFor("the clock to run", () -> GameLogic.actionTimer > clock + 300);

		// The right soft key pauses; fire on Resume goes back to play.
		MidletRunner.pause();
		int paused = GameLogic.actionTimer;
		// While paused, the clock must not move at all over 300 ms.
		MidletRunner.sleep(300);
		assertEquals(paused, GameLogic.actionTimer);
		// Fire repeats because a press can land while a frame is busy. It stops once play,
		// sub-state 4, is back.
		MidletRunner.pressUntil(MidletRunner.FIRE, "play", () -> AppState.subState == 4);
		// The phone hiding the MIDlet stops the loop; showing it again opens the pause menu.
		ProjectMidlet.gameScreen.hideNotify();
		ProjectMidlet.gameScreen.showNotify();
		MidletRunner.waitForMenu(3, 0);
		MidletRunner.pressUntil(MidletRunner.FIRE, "play", () -> AppState.subState == 4);

		// finishMatch sets the score, and the result menu copies it into workArr[2] and [3].
		MidletRunner.finishMatch(12, 7);
		assertEquals(4, UiHelper.currentMenu);
		assertEquals(12, UiHelper.workArr[2]);
		assertEquals(7, UiHelper.workArr[3]);
		// Continue returns a friendly to the main menus.
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 0);
	}

	@Test
	public void triesConversionsAndDropGoalsScoreForTheirSide() {
		startFriendly();
		MidletRunner.pause();
		// Both scores start from zero so each step's points can be counted: workVars[13] is home,
		// [14] is away.
		UiHelper.workVars[13] = 0;
		UiHelper.workVars[14] = 0;

		// A home carrier over the far try line scores 5 and queues the conversion.
		GameLogic.activeTeam = 0;
		GameLogic.playerData[9] = 4;
		// 7077888 is 108 << 16, and one unit more puts the carrier past that line.
		GameLogic.playerData[1] = 7077888 + 65536;
		// checkTries is private and runs by reflection. The match is paused, so no frame runs
		// alongside it.
		MidletRunner.call(GameLogic.class, "checkTries");
		assertEquals(5, UiHelper.workVars[13]);
		assertEquals(15, GameLogic.commandType[0]);
		assertEquals(2, GameLogic.commandArg[0]);
		assertEquals(1, GameLogic.pendingAction);

		// An away carrier over the near line scores 5 for the other side.
		GameLogic.activeTeam = 1;
		GameLogic.playerData[9] = 14;
		// 1310720 is 20 << 16, and one unit less puts the away carrier over the near line.
		GameLogic.playerData[1] = 1310720 - 65536;
		MidletRunner.call(GameLogic.class, "checkTries");
		assertEquals(5, UiHelper.workVars[14]);

		// A conversion between the posts and over the bar adds 2; a wide one adds nothing.
		kick(0);
		// The paused frames still advance the conversion: menuState 4 follows a score, 5 a miss.
		MidletRunner.waitFor("the conversion", () -> GameLogic.menuState == 4);
		assertEquals(7, UiHelper.workVars[13]);
		// A sideways drift of 3 << 16 takes the ball wide of the posts.
		kick(3 << 16);
		MidletRunner.waitFor("the miss", () -> GameLogic.menuState == 5);
		assertEquals(7, UiHelper.workVars[13]);
		GameLogic.menuState = 0;

		// A high kick through the posts is a drop goal: 3 for the kicking side.
		GameLogic.playerData[6] = 4 << 16;
		GameLogic.playerData[0] = 2097152;
		GameLogic.playerData[1] = 7077888;
		GameLogic.selectedTeam = 0;
		MidletRunner.call(GameLogic.class, "checkGoalKick");
		// 7 from the try and conversion plus 3 makes 10.
		assertEquals(10, UiHelper.workVars[13]);
		assertEquals(3, GameLogic.commandArg[0]);
		GameLogic.playerData[6] = 4 << 16;
		GameLogic.playerData[0] = 2097152;
		// The same kick on the near line, 20 << 16, with selectedTeam 1 scores for the away side.
		GameLogic.playerData[1] = 1310720;
		GameLogic.selectedTeam = 1;
		MidletRunner.call(GameLogic.class, "checkGoalKick");
		// 5 from the away try plus 3 makes 8.
		assertEquals(8, UiHelper.workVars[14]);

		// Quit from the pause menu goes back to the main menus.
		MidletRunner.quitMatch();
	}

	/** A home conversion in flight at its end, drifting sideways by dx; drawn by the pause screen. */
	private static void kick(int dx) {
		GameLogic.sideChosen = 0;
		GameLogic.direction = 1;
		GameLogic.roundOver = 0;
		GameLogic.transition = 0;
		GameLogic.pauseTimer = 0;
		GameLogic.kickDelta[1] = 100;
		// Only the sideways velocity differs between the two kicks: 0 flies straight, 3 << 16 goes
		// wide.
		GameLogic.kickVelocity[0] = dx;
		GameLogic.kickVelocity[1] = 2000;
		GameLogic.kickVelocity[2] = 3840;
		// menuState 3 sets the conversion going, and the test then waits for 4 or 5.
		GameLogic.menuState = 3;
	}

	/** A friendly in play, then hidden: the MIDlet runs no frame while a test sets its state. */
	private static void startFriendlyHidden() {
		startFriendly();
		MidletRunner.pressUntil(MidletRunner.FIRE, "play", () -> GameLogic.inPlay == 1);
		// Hidden, the loop runs no frame, so the fields set next are not overwritten during the
		// test.
		ProjectMidlet.gameScreen.hideNotify();
		MidletRunner.sleep(100);
	}

	@Test
	public void defenceKeysWithNoFreeHomePlayerDoNothing() {
		// Each key goes through the game's own input step once.
		startFriendlyHidden();
		GameLogic.activeTeam = 1;
		GameLogic.transition = 0;
		GameLogic.pauseTimer = 0;
		GameLogic.menuState = 0;
		GameLogic.phaseLatch = 0;
		GameLogic.playerMotion[2] = 0;
		GameLogic.playerData[9] = 14;
		GameLogic.slotData[14 * 20 + 8] = 0;
		// Slots are 20 ints each. Field 8 at 6 on every home slot, 0 to 9, leaves no free home
		// player, while carrier 14's stays 0.
		for (int slot = 0; slot < 10; slot++) {
			GameLogic.slotData[slot * 20 + 8] = 6;
		}
		GameLogic.boostMeter = 4096;
		// Each key is pressed, run through one input step and then released, so the next key does
		// not find it still held.
		for (int key : new int[] { MidletRunner.LEFT, MidletRunner.UP, MidletRunner.FIRE }) {
			ProjectMidlet.gameScreen.keyPressed(key);
			MidletRunner.call(GameLogic.class, "updateMenuInput");
			ProjectMidlet.gameScreen.keyReleased(key);
		}
		// No slot takes focus, and the boost meter is not spent.
		assertEquals(-1, GameLogic.focusSlot);
		assertEquals(4096, GameLogic.boostMeter);
		ProjectMidlet.gameScreen.showNotify();
		MidletRunner.waitForMenu(3, 0);
		MidletRunner.pressUntil(MidletRunner.FIRE, "play", () -> AppState.subState == 4);
		MidletRunner.quitMatch();
	}

	@Test
	public void computerPassesLeadTheRunnerAndPlayersKeepTheirPlaces() {
		startFriendlyHidden();
		GameLogic.playerMotion[2] = 0;

		// The computer carrier's pass (a draw above 5) goes to the open side, led by the run.
		int side = -(Integer) MidletRunner.field(GameLogic.class, "lastPlaySide");
		GameLogic.playerData[9] = 13;
		GameLogic.playerData[0] = 32 << 16;
		GameLogic.playerData[1] = 80 << 16;
		// Slots 13 to 19 stand 10 units from the carrier's y, all with field 8 at 0.
		for (int slot = 13; slot < 20; slot++) {
			GameLogic.slotData[slot * 20 + 0] = 32 << 16;
			GameLogic.slotData[slot * 20 + 1] = 70 << 16;
			GameLogic.slotData[slot * 20 + 8] = 0;
		}
		GameLogic.slotData[15 * 20 + 0] = 32 + 4 * side << 16;
		GameLogic.slotData[15 * 20 + 1] = 83 << 16;
		// Field 6 is the runner's speed. The pass leads by half of it, 10000, for each frame of
		// flight.
		GameLogic.slotData[15 * 20 + 6] = 20000;
		GameLogic.slotData[15 * 20 + 7] = 0;
		int seed = 0;
		// Finds the first seed whose next LCG draw, bits 16 to 18 and so 0 to 7, is above 5, so
		// the carrier passes.
		while ((1103515245 * seed + 12345 >> 16 & 7) <= 5) {
			seed++;
		}
		GameLogic.randomSeed = seed;
		MidletRunner.call(GameLogic.class, "considerSwitch");
		// The ball is in the air, so the carrier value is negative: -14 here.
		assertEquals(-14, GameLogic.playerData[9]);
		// 5 units away: flight time (5 + 4 units) / 61166 = 9 frames at half the runner's speed.
		assertEquals((32 + 4 * side << 16) + 10000 * 9, GameLogic.playerData[2]);

		// A player far below the field comes back 30 units behind the ball.
		GameLogic.playerData[1] = 50 << 16;
		// -14000000 is about -213 units, far below the field.
		GameLogic.slotData[5 * 20 + 1] = -14000000;
		MidletRunner.call(GameLogic.class, "updateRunners");
		// With the ball at 50, 30 units behind is 20 << 16, and the test allows 2 units either
		// way.
		assertTrue("respawned at " + GameLogic.slotData[5 * 20 + 1],
				Math.abs(GameLogic.slotData[5 * 20 + 1] - (20 << 16)) < 2 << 16);
		// The home wing waits halfway between the ball and its own 20-unit line.
		GameLogic.activeTeam = 1;
		GameLogic.playerData[1] = 50 << 16;
		// (50 + 20) / 2 = 35.
		assertEquals(35, MidletRunner.call(GameLogic.class, "slotY", 9));
		// A contest puts its two players on either side of the ball, 5 units apart.
		GameLogic.phaseActive = 0;
		GameLogic.playerData[1] = 50 << 16;
		MidletRunner.call(GameLogic.class, "startContest", 4, 14);
		// 5 << 15 is 2.5 units, so the two players end up 5 apart and centred on the ball.
		assertEquals((50 << 16) - (5 << 15), GameLogic.slotData[4 * 20 + 1]);
		assertEquals((50 << 16) + (5 << 15), GameLogic.slotData[14 * 20 + 1]);

		ProjectMidlet.gameScreen.showNotify();
		MidletRunner.waitForMenu(3, 0);
		MidletRunner.quitMatch();
	}

	@Test
	public void halfAndFullTimeComeFromTheMatchLength() {
		startFriendly();
		MidletRunner.pause();
		// 150 s a half: 100 s is not yet half time.
		UiHelper.workVars[16] = 1;
		GameLogic.actionTimer = 100000;
		assertEquals(0, MidletRunner.call(GameLogic.class, "checkTimeLimit", 0, 0));
		// 60 s a half: half time after 60 s, full time after 120 s with the result message.
		UiHelper.workVars[16] = 0;
		GameLogic.actionTimer = 60001;
		// Just past 60000 ms returns 1 for half time, queues message 34 and clamps the clock to
		// 60000.
		assertEquals(1, MidletRunner.call(GameLogic.class, "checkTimeLimit", 0, 0));
		assertEquals(34, GameLogic.commandType[0]);
		assertEquals(60000, GameLogic.actionTimer);
		GameLogic.actionTimer = 119000;
		// 119000 is inside the 120000 limit of the second half, so nothing happens yet.
		assertEquals(0, MidletRunner.call(GameLogic.class, "checkTimeLimit", 0, 0));
		// A level score at full time ends on the draw screen, set 3 menu 6.
		UiHelper.workVars[13] = 3;
		UiHelper.workVars[14] = 3;
		GameLogic.actionTimer = 120001;
		assertEquals(2, MidletRunner.call(GameLogic.class, "checkTimeLimit", 0, 0));
		assertEquals(35, GameLogic.commandType[0]);
		assertEquals(5, GameLogic.pendingAction);
		assertEquals(33, GameLogic.actionArg1);
		MidletRunner.pressUntil(MidletRunner.FIRE, "play", () -> AppState.subState == 4);
		// Fire goes through the messages until the result screen, sub-state 6.
		MidletRunner.pressUntil(MidletRunner.FIRE, "the result screen", () -> AppState.subState == 6);
		MidletRunner.waitFor("the draw screen", () -> UiHelper.menuSet == 3 && UiHelper.currentMenu == 6);
		MidletRunner.sleep(100);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 0);
	}

	@Test
	public void theMatchScreenDrawsPitchPlayersAndHud() {
		startFriendly();
		MidletRunner.pause();
		// The screen is drawn once into a 128x160 image while paused, so nothing moves between the
		// draw and the reads.
		Image screen = Image.createImage(128, 160);
		GameRenderer.render(screen.getGraphics());
		int[] rgb = new int[128 * 160];
		screen.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		int pitch = 0, home = 0, away = 0;
		for (int p : rgb) {
			p &= 0xFFFFFF;
			// The pitch colour comes from workVars[19]. 0x60C6FA and 0x17ABF7 are the shirts of
			// teams 1 and 2 in ResourcesTest's shirt().
			pitch += p == GameRenderer.bgColors[UiHelper.workVars[19]] ? 1 : 0;
			home += p == 0x60C6FA ? 1 : 0;
			away += p == 0x17ABF7 ? 1 : 0;
		}
		assertTrue("pitch " + pitch, pitch > 128 * 160 / 2);
		assertTrue("home shirts and flag " + home, home > 40);
		assertTrue("away shirts and flag " + away, away > 40);

		// Hidden, no frame draws: a crowd at the near corner flag fills the last depth cells.
		ProjectMidlet.gameScreen.hideNotify();
		MidletRunner.sleep(100);
		for (int slot = 0; slot < 20; slot++) {
			// All 20 slots stand at 64 << 16, 20 << 16, with the camera at 360, 38.
			GameLogic.slotData[slot * 20 + 0] = 4194304;
			GameLogic.slotData[slot * 20 + 1] = 1310720;
		}
		GameRenderer.camX = 360;
		GameRenderer.camY = 38;
		MidletRunner.call(GameRenderer.class, "buildDepthGrid");
		assertEquals(34, ((byte[]) MidletRunner.field(GameRenderer.class, "cellGrid"))[799]);
		// A message panel asked to scroll above its first line starts at the first line.
		UiHelper.drawScrollText(108, 1, 24, 0, 1);
		assertEquals(0, UiHelper.drawScrollPanel(screen.getGraphics(), 64, 146, 1, 0, 24, 0, -1, 1, 17));
		assertFalse(GameRenderer.hasScrollUp);
		ProjectMidlet.gameScreen.showNotify();
		MidletRunner.quitMatch();
	}
}
