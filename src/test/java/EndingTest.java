/*
 * Plays the campaign's end on the real MIDlet. The '#2020' code jumps to the last level and
 * '#2008' wins it. The screens after the win move PuzzleGame.mode from 1 to 2 to 3, and the menu's
 * first entry then reads PLAY. Free play is checked next: the map reaches level 1 from level 31,
 * and a win there leaves totalScore and unlockedLevel as they were.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
	@Test
	public void clearingTheLastLevelShowsTheStoryThenFreePlay() throws Exception {
		Midlet.startToMenu(false);
		Midlet.startLevel(3);
		// the play screen's '#2020' code goes to the last level
		Midlet.type("#2020");
		Midlet.waitForState(13);
		// Fire is pressed only while the play screen is in state 20 or 21, so each screen the win
		// passes through is closed until the map is current.
		Midlet.waitFor("the level map", () -> {
			if (Midlet.screen() instanceof GameScreen2 && (Midlet.state() == 20 || Midlet.state() == 21)) {
				Midlet.press(Midlet.FIRE);
			}
			return Midlet.screen().getClass() == PuzzleGame.class;
		});
		assertEquals(31, Midlet.screen().selectedLevel);
		GameScreen2 play = Midlet.play();
		// Clearing dialogLines first lets the wait below see the new level's intro, not a stale
		// one.
		Midlet.set(play, "dialogLines", null);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("level 31", () -> Midlet.screen() == play && Midlet.get(play, "dialogLines") != null);
		while (Midlet.get(play, "dialogLines") != null || (Boolean) Midlet.get(play, "tipShown")) {
			Midlet.press(Midlet.FIRE);
		}
		Midlet.waitReady();
		Midlet.type("#2008");
		Midlet.waitForState(13);
		assertEquals(1, PuzzleGame.mode);
		Midlet.waitForState(20);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(23);
		assertEquals(2, PuzzleGame.mode);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(21);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the main menu", () -> Midlet.screen() instanceof Assets && Midlet.state() == 11);
		assertEquals(3, PuzzleGame.mode);
		assertEquals("PLAY", Midlet.entries()[0]);

		// free play: every level is open and a win carries no score
		int total = PuzzleGame.totalScore;
		Midlet.choose(0);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		PuzzleGame map = Midlet.screen();
		// Thirty presses from level 31 end at 1 only if every level in between is open.
		for (int i = 0; i < 30; i++) {
			Midlet.press(Midlet.LEFT);
		}
		assertEquals(1, map.selectedLevel);
		Midlet.set(play, "dialogLines", null);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("level 1", () -> Midlet.screen() == play && Midlet.get(play, "dialogLines") != null);
		Midlet.press(Midlet.FIRE);
		Midlet.waitReady();
		Midlet.type("#2008");
		Midlet.waitForState(13);
		assertEquals(total, PuzzleGame.totalScore);
		assertEquals(31, PuzzleGame.unlockedLevel);
		assertEquals(3, PuzzleGame.mode);
	}
}
