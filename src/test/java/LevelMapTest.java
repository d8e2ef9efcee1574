/*
 * Checks the level map opened through Continue. Left and right keep the selection between level 1
 * and the highest unlocked level, and fire starts the selected level with its board laid out from
 * the pack. The tip shows once at level 4, and the right soft key returns to the menu and its
 * theme.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelMapTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		Midlet.startToMenu(true);
	}

	/** Opens the map with Continue from the main menu, with the given progress and the tip already seen. */
	static PuzzleGame openMap(int unlocked, int tipPending) throws Exception {
		// The progress is set while the main menu shows. The exit question's no then rebuilds the
		// menu, so its first entry opens the map with that progress.
		Midlet.toMainMenu();
		PuzzleGame.unlockedLevel = unlocked;
		PuzzleGame.currentLevel = unlocked;
		PuzzleGame.musicOn = tipPending;
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(6);
		Midlet.choose(1);
		Midlet.waitForState(11);
		Midlet.choose(0);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		return Midlet.screen();
	}

	@Test
	public void leftAndRightMoveTheSelectionAndFireStartsThatLevel() throws Exception {
		PuzzleGame map = openMap(3, 0);
		assertEquals(3, map.selectedLevel);
		Midlet.press(Midlet.LEFT);
		assertEquals(2, map.selectedLevel);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the play screen", () -> Midlet.screen() instanceof GameScreen2);
		assertEquals(2, PuzzleGame.currentLevel);
		Midlet.waitFor("the level's intro", () -> Midlet.get(Midlet.screen(), "dialogLines") != null);
		byte[] layout = PuzzleGame.loadPack();
		int[] codes = (int[]) Midlet.get(GameScreen2.class, "cellValues");
		PuzzleGame[][] cells = (PuzzleGame[][]) Midlet.get(Midlet.screen(), "cells");
		// The pack lays out 121 cells, 11 by 11, starting at cells[2][2]; for example, k = 14
		// lands at col 5, row 3. The tens digit of each cell's code, such as 4 for 345, must equal
		// that cell's bits under mask 120.
		for (int k = 0; k < 121; k++) {
			assertEquals(codes[layout[k]] / 10 % 10, PuzzleGame.extractBits(cells[2 + k % 11][2 + k / 11].valueCode, 120));
		}
	}

	@Test
	public void theSelectionStaysBetweenTheFirstAndTheHighestUnlockedLevel() throws Exception {
		PuzzleGame map = openMap(3, 0);
		for (int i = 0; i < 3; i++) {
			Midlet.press(Midlet.LEFT);
		}
		assertEquals(1, map.selectedLevel);
		for (int i = 0; i < 3; i++) {
			Midlet.press(Midlet.RIGHT);
		}
		assertEquals(3, map.selectedLevel);
		assertEquals(3, PuzzleGame.unlockedLevel);

		// the menu's '#' code turns on debug, where right also unlocks the next level
		Midlet.toMainMenu();
		// Seven '#' presses on the main menu toggle debug, on here and off below. While debug is
		// on, right past the last unlocked level raises unlockedLevel to 4.
		for (int i = 0; i < 7; i++) {
			Midlet.press('#');
		}
		assertTrue(GameScreen2.cheatsActive);
		map = openMap(3, 0);
		Midlet.press(Midlet.RIGHT);
		assertEquals(4, map.selectedLevel);
		assertEquals(4, PuzzleGame.unlockedLevel);
		Midlet.toMainMenu();
		for (int i = 0; i < 7; i++) {
			Midlet.press('#');
		}
		assertFalse(GameScreen2.cheatsActive);
	}

	@Test
	public void theTipShowsOnceAtLevelFourAndFireOnlyClosesIt() throws Exception {
		PuzzleGame map = openMap(4, 1);
		assertTrue(map.tutorial);
		// Showing the tip sets musicOn to 0, so reopening with that value shows no tip. Fire only
		// closes the tip and leaves the map current.
		Midlet.waitFor("the tip marked as seen", () -> PuzzleGame.musicOn == 0);
		Midlet.press(Midlet.FIRE);
		assertFalse(map.tutorial);
		assertEquals(PuzzleGame.class, Midlet.screen().getClass());
		map = openMap(4, PuzzleGame.musicOn);
		assertFalse(map.tutorial);
	}

	@Test
	public void theRightSoftKeyReturnsToTheMenuAndItsTheme() throws Exception {
		openMap(2, 0);
		Player theme = ((Player[]) Midlet.get(ObrBT.instance.gameScreen.music, "players"))[0];
		// The theme stops while the map shows and starts again once the menu is back.
		Midlet.waitFor("the theme stopped on the map", () -> theme.getState() != Player.STARTED);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitFor("the main menu", () -> Midlet.screen() instanceof Assets && Midlet.state() == 11);
		Midlet.waitFor("the theme", () -> theme.getState() == Player.STARTED);
	}
}
