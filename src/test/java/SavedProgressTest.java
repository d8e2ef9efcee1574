/*
 * Runs the MIDlet from its jad with a file-backed record store under an id new to each run, and
 * checks what survives a restart. startUp records each new state in order until the first screen
 * that asks for input, 12 or 13. The first start saves settings and a won level. After
 * exitAndForget resets the game's statics, a second start must restore them from the store. A copy
 * of the jad with a different MIDlet-Version must start as if nothing had been saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

public class SavedProgressTest {
	/**
	 * nanoTime makes the store's id new to each run, so no earlier run's progress is read.
	 */
	private static final String STORE = "progress-" + System.nanoTime();

	@AfterClass
	public static void dropTheStore() {
		// The store's files are in a folder named after the id under the user's home directory,
		// and are deleted before the folder itself.
		File store = new File(System.getProperty("user.home"), ".microemulator/" + STORE);
		File[] files = store.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		store.delete();
	}

	private static List<Integer> startUp(String jad) throws Exception {
		Midlet.start(jad, "--rms", "file", "--id", STORE);
		List<Integer> states = new ArrayList<Integer>();
		Midlet.waitFor("the music question", () -> {
			int s = Midlet.state();
			// A state is added only when it differs from the last one, so a run reads as a short
			// list such as [9, 12].
			if (states.isEmpty() || s != states.get(states.size() - 1)) {
				states.add(s);
			}
			return s == 12 || s == 13;
		});
		return states;
	}

	/** Ends the MIDlet with the menu's exit, and gives the game's statics the values a new process has. */
	private static void exitAndForget() throws Exception {
		Midlet.toMainMenu();
		Midlet.choose(Midlet.entries().length - 1);
		Midlet.waitForState(6);
		Midlet.choose(0);
		Midlet.waitFor("the MIDlet destroyed", () -> (Boolean) Midlet.get(ObrBT.instance, "destroyed"));
		// The statics live on in the same JVM after the MIDlet ends, so they are set back to what
		// a new process starts with; otherwise the restart could pass without reading the store.
		PuzzleGame.unlockedLevel = PuzzleGame.currentLevel = 1;
		PuzzleGame.totalScore = 0;
		PuzzleGame.mode = 0;
		PuzzleGame.musicOn = 1;
		PuzzleGame.streak = 1;
		PuzzleGame.highScores = new int[] {10000, 8000, 6000, 4000, 2000};
	}

	@Test
	public void progressOutlivesARestartButNotAnotherVersion() throws Exception {
		String jad = System.getProperty("jad", "target/ObrBT.jad");
		// A fresh store goes from state 9 to 12. DOWN then FIRE picks the second answer, which
		// leaves music off.
		assertEquals("[9, 12]", startUp(jad).toString());
		Midlet.press(Midlet.DOWN);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(13);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(11);
		GameScreen2 play = Midlet.startLevel(1);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(20);
		int[] scores = PuzzleGame.highScores.clone();
		int total = PuzzleGame.totalScore;
		int streak = PuzzleGame.streak;
		exitAndForget();

		// With saved settings the start goes from 9 to 13 and skips 12.
		assertEquals("[9, 13]", startUp(jad).toString());
		assertEquals(1, ObrBT.instance.loader.getLanguage());
		Midlet.waitFor("the stored language's texts", () -> ObrBT.instance.texts.getLine(1) != null);
		// The stored language, 1, loads the German texts.
		assertEquals("TON EINSCHALTEN?", Midlet.text(ObrBT.instance.texts.getLine(1)));
		assertEquals(2, PuzzleGame.unlockedLevel);
		assertEquals(total, PuzzleGame.totalScore);
		assertArrayEquals(scores, PuzzleGame.highScores);
		assertEquals(streak, PuzzleGame.streak);
		assertEquals(0, PuzzleGame.musicOn);
		assertEquals(0, PuzzleGame.mode);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(11);
		exitAndForget();

		File other = File.createTempFile("other", ".jad");
		other.deleteOnExit();
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(jad).toPath())) {
			// Only the MIDlet-Version line changes, and that alone is enough for the saved
			// progress to be set aside.
			lines.add(line.startsWith("MIDlet-Version:") ? "MIDlet-Version: 1.0.9" : line);
		}
		Files.write(other.toPath(), lines);
		assertEquals("[9, 12]", startUp(other.getPath()).toString());
		assertEquals(-1, ObrBT.instance.loader.getLanguage());
		assertEquals(1, PuzzleGame.unlockedLevel);
		assertEquals(0, PuzzleGame.totalScore);
		assertArrayEquals(new int[] {10000, 8000, 6000, 4000, 2000}, PuzzleGame.highScores);
	}
}
