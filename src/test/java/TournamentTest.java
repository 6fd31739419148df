/*
 * Plays tournaments through the menus of one MIDlet started once for the class. The first test
 * picks team 2, plays five rounds and ends each match with a set score through finishMatch. After
 * each round it checks the result menu, the round counter and the standings, then the final table
 * and its clearing. The second test starts a tournament, saves a round and reloads it from the
 * record store. It then leaves and comes back to continue, and finally starts again. JUnit does
 * not fix the order of the two tests, so the second one copes with either menu on entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TournamentTest {

	@BeforeClass
	public static void startMidlet() {
		MidletRunner.startToMainMenu();
	}

	@Test
	public void fiveRoundsWithStandingsThenTheFinalTableClears() {
		// With no tournament running, entry 0 opens menu 19; fire then leads to the team choice,
		// menu 7.
		MidletRunner.openEntry(0);
		MidletRunner.waitForMenu(1, 19);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 7);
		// Two steps right select the team held in team below.
		MidletRunner.press(MidletRunner.RIGHT);
		MidletRunner.press(MidletRunner.RIGHT);
		MidletRunner.press(MidletRunner.FIRE);
		int team = 2;
		for (int round = 1; round <= 5; round++) {
			MidletRunner.waitForMenu(1, 12);
			int opponent = -1;
			// Menu 12 lists the pairings as workArr[0..5], a copy of workVars[6..11]; neighbours i
			// and i ^ 1 play each other, so index 3 faces index 2.
			for (int i = 0; i < 6; i++) {
				assertEquals(UiHelper.workVars[6 + i], UiHelper.workArr[i]);
				if (UiHelper.workArr[i] == team) {
					opponent = UiHelper.workArr[i ^ 1];
				}
			}
			MidletRunner.press(MidletRunner.FIRE);
			MidletRunner.waitForPlay();
			// Tournament matches run in mode 0.
			assertEquals(0, UiHelper.workVars[17]);
			assertEquals(team, UiHelper.workVars[4]);
			assertEquals(opponent, UiHelper.workVars[5]);
			// Win, lose, draw, win, win.
			int[][] scores = { { 10, 3 }, { 0, 5 }, { 7, 7 }, { 5, 0 }, { 3, 0 } };
			MidletRunner.finishMatch(scores[round - 1][0], scores[round - 1][1]);
			// The result menu follows the score: 1 for a win, 2 for a loss, 3 for a draw.
			assertEquals(new int[] { 1, 2, 3, 1, 1 }[round - 1], UiHelper.currentMenu);
			MidletRunner.press(MidletRunner.FIRE);
			// Continuing from the result raises the round counter to the round just played.
			assertEquals(round, UiHelper.workVars[15]);
			// After the last round the standings menus 9 and 10 are skipped and menu 16 shows
			// next.
			if (round == 5) {
				break;
			}
			MidletRunner.waitForMenu(1, 9);
			// Menu 9 puts the player's team first.
			assertEquals(team, UiHelper.workArr[0]);
			MidletRunner.press(MidletRunner.FIRE);
			MidletRunner.waitForMenu(1, 10);
			// Won, drawn, lost after each round: after round 3 (win, loss, draw) that is 1, 1, 1.
			checkStandings(round, team, new int[][] { { 1, 0, 0 }, { 1, 0, 1 }, { 1, 1, 1 }, { 2, 1, 1 } }[round - 1]);
			MidletRunner.press(MidletRunner.FIRE);
		}
		MidletRunner.waitForMenu(1, 16);
		// Menu 16 holds the player's final rank, later used as the row index into the final table.
		int rank = UiHelper.workArr[0];
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 17);
		checkStandings(5, team, new int[] { 3, 1, 1 });
		// Menu 16's rank is the player's row in the final table.
		assertEquals(team, UiHelper.workArr[rank]);
		// Leaving the final table clears the tournament.
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 0);
		assertEquals(0, UiHelper.workVars[15]);
		// Column 4 is zero in every row once the tournament is cleared.
		int[][] standings = (int[][]) MidletRunner.field(UiHelper.class, "standings");
		for (int[] row : standings) {
			assertEquals(0, row[4]);
		}
	}

	/** Rows in rank order; won/drawn/lost count games, points are 2 a win and 1 a draw. */
	private static void checkStandings(int rounds, int team, int[] wdl) {
		// Six rows in rank order, row l at workArr[(l + 1) * 10 + 1..4]: row 0 uses entries 11 to
		// 14. With three games a round worth 2 points each, all rows together hold 6 points a
		// round.
		int points = 0;
		for (int l = 0; l < 6; l++) {
			int c = (l + 1) * 10;
			int[] row = { UiHelper.workArr[c + 1], UiHelper.workArr[c + 2], UiHelper.workArr[c + 3], UiHelper.workArr[c + 4] };
			assertEquals(rounds, row[0] + row[1] + row[2]);
			assertEquals(2 * row[0] + row[1], row[3]);
			if (l > 0) {
				// Points never rise going down the table.
				assertEquals(true, UiHelper.workArr[c - 10 + 4] >= row[3]);
			}
			if (UiHelper.workArr[l] == team) {
				assertEquals(wdl[0], row[0]);
				assertEquals(wdl[1], row[1]);
				assertEquals(wdl[2], row[2]);
			}
			points += row[3];
		}
		assertEquals(6 * rounds, points);
	}

	@Test
	public void aTournamentInProgressCanContinueOrStartAgain() {
		MidletRunner.openEntry(0);
		// A tournament left finished by the other test shows menu 19 first; otherwise entry 0 goes
		// straight to team choice.
		MidletRunner.waitFor("the tournament menus", () -> UiHelper.currentMenu == 7 || UiHelper.currentMenu == 19);
		if (UiHelper.currentMenu == 19) {
			MidletRunner.sleep(100);
			MidletRunner.press(MidletRunner.FIRE);
		}
		MidletRunner.waitForMenu(1, 7);
		// Fire keeps the team already selected.
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 12);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForPlay();
		MidletRunner.finishMatch(5, 0);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 9);
		// The round survives a restart: the record store holds it.
		UiHelper.workVars[15] = 0;
		MidletRunner.call(UiHelper.class, "loadRecord", 1);
		assertEquals(1, UiHelper.workVars[15]);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 10);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 12);
		// Backing out of the pairings leaves the tournament in progress.
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		MidletRunner.waitForMenu(1, 0);
		MidletRunner.openEntry(0);
		// With a tournament running, entry 0 opens menu 13: fire continues to the pairings, while
		// down and fire start again.
		MidletRunner.waitForMenu(1, 13);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 12);
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		MidletRunner.waitForMenu(1, 0);
		MidletRunner.openEntry(0);
		MidletRunner.waitForMenu(1, 13);
		MidletRunner.press(MidletRunner.DOWN);
		MidletRunner.press(MidletRunner.FIRE);
		MidletRunner.waitForMenu(1, 7);
		// Starting again resets the round counter to 0 before team choice.
		assertEquals(0, UiHelper.workVars[15]);
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		MidletRunner.waitForMenu(1, 0);
	}
}
