/*
 * Runs the play screen's own menus and codes on one MIDlet started with music on. It covers the
 * in-game menu's entries, what hiding the MIDlet does in play, on the main menu and on the map,
 * and the '#' codes. Each test reaches its level through Midlet.startLevel, which first goes back
 * to the main menu, so no test depends on where another ended.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class InGameTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		Midlet.startToMenu(true);
	}

	/**
	 * Counts the pieces left in hand: handSizes[2] − 1 for level 3 right after a restart, and one
	 * less after a shot.
	 */
	private static int hand(GameScreen2 play) {
		return ((PuzzleGame) Midlet.get(play, "handPiece")).frameIndex;
	}

	private static void openMenu() throws Exception {
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(1);
	}

	@Test
	public void theInGameMenuResumesRestartsTogglesMusicHelpsAndQuits() throws Exception {
		GameScreen2 play = Midlet.startLevel(3);
		openMenu();
		assertEquals(0, Midlet.get(play, "nextState"));
		assertTrue(Assets.listActive);
		assertArrayEquals(new String[] {"RESUME", "RESTART", "SOUND", "HELP", "MENU"}, Midlet.entries());
		Midlet.choose(0);
		Midlet.waitForState(0);
		openMenu();
		// The right soft key in the menu resumes play, as the RESUME entry does.
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(0);

		Midlet.fire();
		assertEquals(PuzzleGame.handSizes[2] - 2, hand(play));
		openMenu();
		// RESTART asks first (state 3). The second answer returns to the menu and the first
		// restarts, refilling the hand and leaving rows 6 to 12 empty.
		Midlet.choose(1);
		Midlet.waitForState(3);
		Midlet.choose(1);
		Midlet.waitForState(1);
		Midlet.choose(1);
		Midlet.waitForState(3);
		Midlet.choose(0);
		Midlet.waitForState(0);
		assertEquals(PuzzleGame.handSizes[2] - 1, hand(play));
		for (int row = 6; row < 13; row++) {
			for (int col = 2; col < 13; col++) {
				assertEquals(0, Midlet.cell(col, row).valueCode);
			}
		}

		PuzzleGame music = ObrBT.instance.gameScreen.music;
		openMenu();
		Midlet.choose(2);
		Midlet.waitFor("music off", () -> !music.active);
		// The entry's second glyph shows the toggle: 3 with music off, 2 with it on.
		assertEquals(3, ((byte[][]) Midlet.get(Assets.class, "entries"))[2][1]);
		Midlet.choose(2);
		Midlet.waitFor("music on", () -> music.active);
		assertEquals(2, ((byte[][]) Midlet.get(Assets.class, "entries"))[2][1]);

		Midlet.choose(3);
		Midlet.waitForState(5);
		assertEquals(0, Midlet.get(Assets.class, "selected"));
		Midlet.press(Midlet.DOWN);
		assertEquals(1, Midlet.get(Assets.class, "selected"));
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(1);

		// MENU asks in state 6. The right soft key backs out to the in-game menu, and the first
		// answer quits to the main menu, where the theme starts again.
		Midlet.choose(4);
		Midlet.waitForState(6);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(1);
		Midlet.choose(4);
		Midlet.waitForState(6);
		Midlet.choose(0);
		Midlet.waitFor("the main menu", () -> Midlet.screen() instanceof Assets && Midlet.state() == 11);
		Midlet.waitFor("the theme", () -> {
			Player theme = ((Player[]) Midlet.get(music, "players"))[0];
			return theme != null && theme.getState() == Player.STARTED;
		});
	}

	@Test
	public void hidingTheMidletPausesPlayAndStopsTheMenusAndTheMap() throws Exception {
		GameScreen screen = ObrBT.instance.gameScreen;
		PuzzleGame music = screen.music;
		GameScreen2 play = Midlet.startLevel(3);
		// Hiding during play opens the in-game menu with nextState 0 and drops the music's
		// frameIndex to -1. Showing again keeps the menu open.
		screen.hideNotify();
		Midlet.waitForState(1);
		assertEquals(0, Midlet.get(play, "nextState"));
		assertEquals(-1, music.frameIndex);
		screen.showNotify();
		assertEquals(1, Midlet.state());
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(0);

		Midlet.toMainMenu();
		Player theme = ((Player[]) Midlet.get(music, "players"))[0];
		Midlet.waitFor("the theme", () -> theme.getState() == Player.STARTED);
		// On the main menu, hiding stops the theme and sets jumping, and showing clears jumping.
		screen.hideNotify();
		assertTrue(Midlet.screen().jumping);
		assertNotEquals(Player.STARTED, theme.getState());
		screen.showNotify();
		assertFalse(Midlet.screen().jumping);

		Midlet.choose(0);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		PuzzleGame map = Midlet.screen();
		screen.hideNotify();
		int blink = map.frameIndex;
		// An unchanged frameIndex over 300 ms shows the map's timer is halted while hidden.
		Thread.sleep(300);
		assertEquals(blink, map.frameIndex);
		screen.showNotify();
		Midlet.waitFor("the map's timer", () -> map.frameIndex != blink);
	}

	@Test
	public void theCheatCodesOfPlay() throws Exception {
		GameScreen2 play = Midlet.startLevel(3);
		Midlet.type("#2005");
		assertTrue(GameScreen2.showFps);
		Midlet.type("#2005");
		assertFalse(GameScreen2.showFps);
		Midlet.type("#2006");
		assertTrue(GameScreen2.showHeap);
		Midlet.type("#2006");
		assertFalse(GameScreen2.showHeap);
		int sure = (Integer) Midlet.get(play, "bonusMeter");
		Midlet.type("#2345");
		assertEquals(sure + 3, Midlet.get(play, "bonusMeter"));

		Midlet.type("#1973");
		assertTrue(GameScreen2.cheatsActive);
		int score = (Integer) Midlet.get(play, "score");
		// With debug on, '7' adds 10000 to the score and '0' adds one piece to the hand.
		Midlet.press('7');
		assertEquals(score + 10000, Midlet.get(play, "score"));
		int inHand = hand(play);
		Midlet.press('0');
		assertEquals(inHand + 1, hand(play));
		// The bits under 0x380 hold the piece type. '3' steps it modulo 6, so type 5 becomes 0,
		// and '9' sets 6.
		int type = PuzzleGame.extractBits(Midlet.cannon().valueCode, 0x380);
		Midlet.press('3');
		assertEquals((type + 1) % 6, PuzzleGame.extractBits(Midlet.cannon().valueCode, 0x380));
		Midlet.press('9');
		assertEquals(6, PuzzleGame.extractBits(Midlet.cannon().valueCode, 0x380));
		Midlet.type("#1973");
		assertFalse(GameScreen2.cheatsActive);

		Midlet.type("#2002");
		// '#2002' loses the level. Any of states 9 to 11 may show, and fire is pressed at 11 until
		// the map appears.
		Midlet.waitFor("the loss", () -> Midlet.state() >= 9 && Midlet.state() <= 11);
		Midlet.waitFor("the level map", () -> {
			if (Midlet.screen() instanceof GameScreen2 && Midlet.state() == 11) {
				Midlet.press(Midlet.FIRE);
			}
			return Midlet.screen().getClass() == PuzzleGame.class;
		});

		Midlet.startLevel(3);
		// '#2008' wins level 3 and raises unlockedLevel to 4. '#2020' instead jumps straight to
		// level 31.
		Midlet.type("#2008");
		Midlet.waitForState(13);
		assertEquals(4, PuzzleGame.unlockedLevel);
		Midlet.toMainMenu();

		Midlet.startLevel(3);
		Midlet.type("#2020");
		Midlet.waitForState(13);
		assertEquals(31, PuzzleGame.currentLevel);
		assertEquals(31, PuzzleGame.unlockedLevel);
		Midlet.toMainMenu();
	}
}
