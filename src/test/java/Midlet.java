import java.lang.reflect.Field;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, on the test's class loader, and drives it
 * as a user does: key presses on the canvas, then waits for what the screens show.
 */
final class Midlet {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameScreen start() throws Exception {
		return start(System.getProperty("jad", "target/ObrBT.jad"));
	}

	static GameScreen start(String jad) throws Exception {
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "ObrBT"});
		waitFor("the game screen", () -> ObrBT.instance != null && ObrBT.instance.gameScreen != null
				&& get(ObrBT.instance.gameScreen, "currentState") != null);
		return ObrBT.instance.gameScreen;
	}

	/** Starts the MIDlet and goes through the start-up to the main menu: first language, music as given. */
	static GameScreen startToMenu(boolean music) throws Exception {
		GameScreen screen = start();
		waitForState(12);
		press(FIRE);
		waitForState(13);
		if (!music) {
			press(DOWN);
		}
		press(FIRE);
		waitForState(11);
		return screen;
	}

	/** Goes back to the main menu: from the map with its right soft key, from play through the in-game menu. */
	static void toMainMenu() throws Exception {
		if (screen().getClass() == PuzzleGame.class) {
			press(SOFT_RIGHT);
		}
		else if (screen() instanceof GameScreen2) {
			waitFor("play", () -> state() == 0);
			press(SOFT_RIGHT);
			waitForState(1);
			choose(4);
			waitForState(6);
			choose(0);
		}
		waitFor("the main menu", () -> screen() instanceof Assets && state() == 11);
	}

	/** Moves the highlight of the shown list to the entry and picks it with fire. */
	static void choose(int entry) throws Exception {
		while ((Integer) get(Assets.class, "selected") > entry) {
			press(UP);
		}
		while ((Integer) get(Assets.class, "selected") < entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	static String[] entries() {
		byte[][] entries = (byte[][]) get(Assets.class, "entries");
		String[] texts = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			texts[i] = text(entries[i]).trim();
		}
		return texts;
	}

	static PuzzleGame screen() {
		return (PuzzleGame) get(ObrBT.instance.gameScreen, "currentState");
	}

	/** The state of the current screen (Assets or GameScreen2). */
	static int state() {
		return (Integer) get(screen(), "state");
	}

	static void press(int key) throws InterruptedException {
		ObrBT.instance.gameScreen.keyPressed(key);
		ObrBT.instance.gameScreen.keyReleased(key);
		Thread.sleep(150);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static void waitForState(int state) throws Exception {
		waitFor("state " + state, () -> state() == state);
	}

	static String text(byte[] glyphs) {
		return PuzzleGame.bytesToString(glyphs);
	}

	static Object get(Object owner, String name) {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner instanceof Class ? null : owner);
			}
			catch (NoSuchFieldException e) {
				continue;
			}
			catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
