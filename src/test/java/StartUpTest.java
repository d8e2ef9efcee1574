/*
 * Drives the midlet from launch to its main menu by simulated key presses, recording each distinct
 * state seen, then checks the chosen language, menu texts and playing music.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void logoLanguageMusicSplashThenMainMenu() throws Exception {
		Midlet.start();
		List<Integer> states = new ArrayList<Integer>();
		states.add(Midlet.state());
		Midlet.waitFor("the language list", () -> {
			int s = Midlet.state();
			// Only changes are appended, so the list holds the order of distinct states rather
			// than every poll.
			if (s != states.get(states.size() - 1)) {
				states.add(s);
			}
			return s == 12;
		});
		// One step down selects the second language, index 1, which the later language assertion
		// expects.
		Midlet.press(Midlet.DOWN);
		Midlet.waitFor("the second language's prompt in two lines", () -> ((byte[][]) Midlet.get(Midlet.screen(), "textLines")).length == 2);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(13);
		// waitForState records nothing itself, so 13 is added by hand to keep the sequence
		// complete.
		states.add(13);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the main menu", () -> {
			int s = Midlet.state();
			if (s != states.get(states.size() - 1)) {
				states.add(s);
			}
			return s == 11;
		});
		assertEquals("[9, 12, 13, 10, 11]", states.toString());

		assertEquals(1, ObrBT.instance.loader.getLanguage());
		assertEquals("HAUPTMENUE", Midlet.text(ObrBT.instance.texts.getLine(4)));
		PuzzleGame music = ObrBT.instance.gameScreen.music;
		assertTrue(music.active);
		assertEquals(Player.STARTED, ((Player[]) Midlet.get(music, "players"))[0].getState());

		List<String> entries = new ArrayList<String>();
		for (byte[] entry : (byte[][]) Midlet.get(Assets.class, "entries")) {
			entries.add(Midlet.text(entry));
		}
		assertArrayEquals(new String[] {"NEUES SPIEL", "OPTIONEN", "HILFE", "INFO", "ENDE"}, entries.toArray());
	}
}
