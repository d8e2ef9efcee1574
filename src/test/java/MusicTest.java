/*
 * Checks which music players run as the MIDlet moves between menu, play, a match and a win, and
 * that the options' music switch silences them all. track reads one element of the players array
 * held by the game screen's music object. playing counts a track as running only when that player
 * exists and is in the STARTED state. Both tests drive the one MIDlet started here, so the second
 * test turns music back on before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		Midlet.startToMenu(true);
	}

	private static Player track(int track) {
		return ((Player[]) Midlet.get(ObrBT.instance.gameScreen.music, "players"))[track];
	}

	private static boolean playing(int track) {
		return track(track) != null && track(track).getState() == Player.STARTED;
	}

	@Test
	public void eachEventPlaysItsTrackAfterTheOneBefore() throws Exception {
		Midlet.toMainMenu();
		Midlet.waitFor("the theme", () -> playing(0));
		// -1 is the MMAPI loop count for a player that repeats without end.
		assertEquals("the theme loops", -1, Midlet.get(track(0), "iLoopCount"));

		Midlet.startLevel(2);
		assertFalse(playing(0));
		Midlet.loadColour(3);
		// Two presses of '3' step the cannon's piece to type 2 in bits 0x380, the piece whose shot
		// is awaited on track 3.
		Midlet.press('3');
		Midlet.press('3');
		assertEquals(2, PuzzleGame.extractBits(Midlet.cannon().valueCode, 0x380));
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the bomb", () -> playing(3));
		Midlet.waitFor("its end", () -> !playing(3));
		Midlet.waitReady();

		Midlet.startLevel(1);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the match", () -> playing(4));
		Midlet.waitFor("the level's end", () -> playing(2));
		assertEquals(13, Midlet.state());
		// Once the win's track 2 is playing, the match's player has been let go.
		assertNull(track(4));
	}

	@Test
	public void withMusicOffNothingPlays() throws Exception {
		PuzzleGame music = ObrBT.instance.gameScreen.music;
		Midlet.toMainMenu();
		Midlet.choose("OPTIONS");
		Midlet.waitForState(2);
		Midlet.choose(0);
		Midlet.waitFor("music off", () -> !music.active);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(11);
		for (int track = 0; track < 8; track++) {
			assertFalse(playing(track));
		}
		Midlet.startLevel(1);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(13);
		Midlet.waitForState(20);
		for (int track = 0; track < 8; track++) {
			assertFalse(playing(track));
		}
		assertEquals(-1, music.selectedLevel);
		Midlet.toMainMenu();
		// A missing player maps to 0, which is no Player state, so null counts as not started and
		// getState is never called on it.
		assertNotEquals(Player.STARTED, track(0) == null ? 0 : track(0).getState());
		Midlet.choose("OPTIONS");
		Midlet.waitForState(2);
		Midlet.choose(0);
		Midlet.waitFor("music on", () -> music.active);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(11);
	}
}
