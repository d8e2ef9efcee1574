/*
 * Checks the main menu's entries on one MIDlet with music on: Continue with and without the story,
 * New Game's question, the options for music and language, the three help pages, About and the
 * exit question's no. Each test starts with level 1 unlocked and mode 0. The saved record is read
 * back from the ObrBT record store to check what each action wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		Midlet.startToMenu(true);
	}

	@Before
	public void freshProgress() throws Exception {
		PuzzleGame.unlockedLevel = 1;
		PuzzleGame.mode = 0;
		reopenMenu();
	}

	/** The menu is built when it is shown: saying no to exit rebuilds it from the progress. */
	private static void reopenMenu() throws Exception {
		Midlet.waitForState(11);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(6);
		Midlet.choose(1);
		Midlet.waitForState(11);
	}

	private static byte[] savedRecord() throws Exception {
		// Record 1 holds the progress. Passing false opens the store without creating it, and
		// finally closes it even when the read fails.
		RecordStore store = RecordStore.openRecordStore("ObrBT", false);
		try {
			return store.getRecord(1);
		}
		finally {
			store.closeRecordStore();
		}
	}

	private static void mapThenBack() throws Exception {
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitFor("the main menu", () -> Midlet.screen() instanceof Assets && Midlet.state() == 11);
	}

	@Test
	public void continueOpensTheMapAndTheStoryOnceInModeOne() throws Exception {
		PuzzleGame.unlockedLevel = 3;
		reopenMenu();
		assertArrayEquals(new String[] {"CONTINUE", "NEW GAME", "OPTIONS", "HELP", "ABOUT", "EXIT"}, Midlet.entries());
		Midlet.choose(0);
		mapThenBack();

		// In mode 1, Continue shows the story (state 24) once, sets mode to 3 and saves that in
		// byte 25. The menu's first entry then reads PLAY.
		PuzzleGame.mode = 1;
		Midlet.choose(0);
		Midlet.waitForState(24);
		assertEquals(3, PuzzleGame.mode);
		assertEquals(3, savedRecord()[25]);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(11);
		assertEquals("PLAY", Midlet.entries()[0]);
	}

	@Test
	public void newGameAsksBeforeItDropsProgress() throws Exception {
		PuzzleGame.unlockedLevel = 5;
		PuzzleGame.totalScore = 1234;
		reopenMenu();
		// New Game asks in state 31. Its second entry and the right soft key both return with
		// progress kept.
		Midlet.choose(1);
		Midlet.waitForState(31);
		Midlet.choose(1);
		Midlet.waitForState(11);
		Midlet.choose(1);
		Midlet.waitForState(31);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(11);
		assertEquals(5, PuzzleGame.unlockedLevel);

		Midlet.choose(1);
		Midlet.waitForState(31);
		// Yes resets progress to level 1 and score 0 with musicOn 1, saved in bytes 19, 20 to 22
		// and 24 of the record.
		Midlet.choose(0);
		mapThenBack();
		assertEquals(1, PuzzleGame.unlockedLevel);
		assertEquals(0, PuzzleGame.totalScore);
		assertEquals(1, PuzzleGame.musicOn);
		byte[] record = savedRecord();
		assertEquals(1, record[19]);
		assertEquals(0, record[20] | record[21] | record[22]);
		assertEquals(1, record[24]);

		Midlet.choose(0);
		mapThenBack();
	}

	@Test
	public void optionsTurnMusicOffAndOnAndChangeTheLanguage() throws Exception {
		PuzzleGame music = ObrBT.instance.gameScreen.music;
		Player theme = ((Player[]) Midlet.get(music, "players"))[0];
		Midlet.choose(1);
		Midlet.waitForState(2);
		assertArrayEquals(new String[] {"SOUND", "ENGLISH"}, Midlet.entries());
		byte[][] entries = (byte[][]) Midlet.get(Assets.class, "entries");
		// The entry's second glyph shows the music setting: 2 on, 3 off.
		assertEquals(2, entries[0][1]);

		Midlet.choose(0);
		Midlet.waitFor("music off", () -> !music.active);
		assertEquals(3, entries[0][1]);
		assertTrue(theme.getState() != Player.STARTED);
		Midlet.choose(0);
		Midlet.waitFor("music on", () -> music.active);
		assertEquals(2, entries[0][1]);
		Midlet.waitFor("the theme", () -> theme.getState() == Player.STARTED);

		Midlet.choose(1);
		Midlet.waitForState(17);
		assertArrayEquals(new String[] {"ENGLISH", "DEUTSCH"}, Midlet.entries());
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(2);
		Midlet.choose(1);
		Midlet.waitForState(17);
		// Moving to DEUTSCH previews its prompt over two lines before it is chosen. Fire applies
		// it, saves 1 in byte 3 and renames the options entries.
		Midlet.press(Midlet.DOWN);
		byte[][] preview = (byte[][]) Midlet.get(Midlet.screen(), "textLines");
		assertEquals(2, preview.length);
		assertEquals("BITTE WAEHLEN SIE EINE SPRACHE", (Midlet.text(preview[0]).trim() + " " + Midlet.text(preview[1])).trim());
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(2);
		assertEquals(1, ObrBT.instance.loader.getLanguage());
		assertEquals(1, savedRecord()[3]);
		assertArrayEquals(new String[] {"TON", "DEUTSCH"}, Midlet.entries());

		Midlet.choose(1);
		Midlet.waitForState(17);
		// Choosing the first language restores the English texts.
		Midlet.choose(0);
		Midlet.waitForState(2);
		assertEquals("OPTIONS", Midlet.text(ObrBT.instance.texts.getLine(5)));
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(11);
	}

	@Test
	public void helpTurnsItsThreePages() throws Exception {
		Midlet.choose(2);
		Midlet.waitForState(3);
		assertEquals(3, ((byte[][][]) Midlet.get(Assets.class, "groups")).length);
		assertEquals(0, Midlet.get(Assets.class, "selected"));
		// Three downs from page 0 stop at page 2, the last of the three groups.
		Midlet.press(Midlet.DOWN);
		Midlet.press(Midlet.DOWN);
		Midlet.press(Midlet.DOWN);
		assertEquals(2, Midlet.get(Assets.class, "selected"));
		Midlet.press(Midlet.UP);
		assertEquals(1, Midlet.get(Assets.class, "selected"));
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(11);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Midlet.choose(3);
		Midlet.waitForState(4);
		// Each about line is followed by '|', so two lines make one compared string.
		StringBuilder shown = new StringBuilder();
		for (byte[] line : (byte[][]) Midlet.get(Midlet.screen(), "textLines")) {
			shown.append(Midlet.text(line)).append('|');
		}
		assertEquals("PUZZLE GAME|VERSION 1.0.0|", shown.toString());
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(11);
	}

	@Test
	public void exitAsksAndNoReturnsToTheMenu() throws Exception {
		Midlet.choose(4);
		Midlet.waitForState(6);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(11);
		assertFalse((Boolean) Midlet.get(ObrBT.instance, "destroyed"));
	}
}
