/*
 * Starts the MIDlet from a JAD copy that carries a catalog URL, which adds MORE GAMES before EXIT.
 * Choosing it stops the theme, enters state 5 and asks the platform to open the URL, which shows
 * up in the emulator's messages. Hiding and showing then returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void moreGamesStopsTheMusicAndAsksThePlatformForTheCatalog() throws Exception {
		// A temporary copy leaves the build's JAD unchanged for the other tests.
		File jad = File.createTempFile("catalog", ".jad");
		jad.deleteOnExit();
		List<String> lines = Files.readAllLines(new File(System.getProperty("jad", "target/ObrBT.jad")).toPath());
		lines.add("UNITYGAMECATALOGURL: http://localhost:8080/games");
		Files.write(jad.toPath(), lines);
		// Vector is synchronised, so the emulator's thread can add messages while this thread
		// reads them.
		List<String> messages = new Vector<String>();
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));

		GameScreen screen = Midlet.start(jad.getPath());
		Midlet.waitForState(12);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(13);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(11);
		assertArrayEquals(new String[] {"NEW GAME", "OPTIONS", "HELP", "ABOUT", "MORE GAMES", "EXIT"}, Midlet.entries());

		Midlet.waitFor("the theme", () -> ((Player[]) Midlet.get(screen.music, "players"))[0].getState() == Player.STARTED);
		Midlet.choose(4);
		Midlet.waitForState(5);
		Midlet.waitFor("the platform request",
				() -> messages.contains("MIDlet requests that the device handle the following URL: http://localhost:8080/games"));
		Player theme = ((Player[]) Midlet.get(screen.music, "players"))[0];
		assertNotEquals(Player.STARTED, theme.getState());
		assertEquals(5, Midlet.state());

		screen.hideNotify();
		screen.showNotify();
		Midlet.waitForState(11);
	}
}
