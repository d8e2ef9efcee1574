/*
 * Checks that the right soft key asks about exit from both start-up screens and that the
 * question's second entry goes back. Its first entry, reached from the main menu, destroys the
 * MIDlet and leaves the game screen's running flag false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitIsAskedFromTheStartScreensAndYesEndsTheMidlet() throws Exception {
		Midlet.start();
		Midlet.waitForState(12);
		Midlet.press(Midlet.DOWN);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(6);
		// The down at state 12 moved the choice to the second language.
		assertEquals(1, ObrBT.instance.loader.getLanguage());
		Midlet.choose(1);
		Midlet.waitForState(12);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(13);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(6);
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(13);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(11);

		Midlet.choose(4);
		Midlet.waitForState(6);
		Midlet.choose(0);
		Midlet.waitFor("the MIDlet destroyed", () -> (Boolean) Midlet.get(ObrBT.instance, "destroyed"));
		assertTrue(!(Boolean) Midlet.get(ObrBT.instance.gameScreen, "running"));
	}
}
