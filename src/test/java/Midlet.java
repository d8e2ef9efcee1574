import java.lang.reflect.Field;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, on the test's class loader, and drives it
 * as a user does: key presses on the canvas, then waits for what the screens show.
 */
final class Midlet {
	/**
	 * Navigation keys use negative codes; digits and '#' are pressed as their char values.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameScreen start() throws Exception {
		return start(System.getProperty("jad", "target/ObrBT.jad"));
	}

	/** Starts the MIDlet from the JAD; options go to the host before it, e.g. "--rms", "file". */
	static GameScreen start(String jad, String... options) throws Exception {
		java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(options));
		// The system class loader makes the MIDlet's classes the test's own, so the tests read and
		// set its static fields directly. Host options go before the JAD and the class name.
		args.addAll(java.util.Arrays.asList("--usesystemclassloader", "--propertiesjad", jad, "ObrBT"));
		// ObrBT.instance still holds a MIDlet from an earlier start in the same JVM, so the wait
		// needs a new one.
		ObrBT old = ObrBT.instance;
		org.microemu.app.Headless.main(args.toArray(new String[0]));
		waitFor("the MIDlet", () -> ObrBT.instance != old);
		// A screen in currentState means the canvas has built its first state and takes keys.
		waitFor("the game screen", () -> ObrBT.instance != null && ObrBT.instance.gameScreen != null
				&& get(ObrBT.instance.gameScreen, "currentState") != null);
		return ObrBT.instance.gameScreen;
	}

	/** Starts the MIDlet and goes through the start-up to the main menu: first language, music as given. */
	static GameScreen startToMenu(boolean music) throws Exception {
		GameScreen screen = start();
		// State 12 is the language choice and 13 the music choice; DOWN moves to the second entry,
		// music off.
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

	/** Goes back to the main menu as a user would, from wherever the game is. */
	static void toMainMenu() throws Exception {
		// Up to 50 steps. Play in state 0 quits through the pause menu's MENU entry and a yes.
		// Other play states, except the pause menu and the question, take fire. Every other screen
		// backs out with the right soft key.
		for (int i = 0; i < 50; i++) {
			PuzzleGame screen = screen();
			if (screen instanceof Assets && state() == 11) {
				return;
			}
			if (screen instanceof GameScreen2 && state() == 0) {
				press(SOFT_RIGHT);
				waitForState(1);
				choose(4);
				waitForState(6);
				choose(0);
			}
			else if (screen instanceof GameScreen2 && state() != 1 && state() != 6) {
				press(FIRE);
				// Gives a screen that fire advances time to change before the next step.
				Thread.sleep(300);
			}
			else {
				press(SOFT_RIGHT);
			}
		}
		throw new AssertionError("the main menu not reached");
	}

	/** The play screen: GameScreen2, made once by the canvas. */
	static GameScreen2 play() {
		return (GameScreen2) get(ObrBT.instance.gameScreen, "playState");
	}

	/** Starts a level from the map as the newest level of the campaign, and closes its tips and intro. */
	static GameScreen2 startLevel(int level) throws Exception {
		toMainMenu();
		// Making the level both current and highest unlocked puts the map's selection on it; mode
		// 0 and musicOn 0 keep the story and the map tip away.
		PuzzleGame.unlockedLevel = level;
		PuzzleGame.currentLevel = level;
		PuzzleGame.mode = 0;
		PuzzleGame.musicOn = 0;
		press(SOFT_RIGHT);
		waitForState(6);
		choose(1);
		waitForState(11);
		choose(0);
		waitFor("the level map", () -> screen().getClass() == PuzzleGame.class);
		GameScreen2 play = play();
		set(play, "dialogLines", null);
		press(FIRE);
		waitFor("the level's intro", () -> screen() == play && get(play, "dialogLines") != null);
		// Fire closes any tip and then the intro; only after both does the board take shots.
		while ((Boolean) get(play, "tipShown") || get(play, "dialogLines") != null) {
			press(FIRE);
		}
		waitReady();
		return play;
	}

	/** Fires, waits until the shot has flown (each landing counts in cycleIndex), then for the next shot. */
	static void fire() throws Exception {
		// Compared with equals, because the field comes back boxed.
		Object shots = get(play(), "cycleIndex");
		press(FIRE);
		waitFor("the shot", () -> !get(play(), "cycleIndex").equals(shots));
		waitReady();
	}

	/** Waits until the play screen takes the next shot: nothing flies, falls, turns or shows. */
	static void waitReady() throws Exception {
		GameScreen2 play = play();
		waitFor(() -> "the next shot, state " + state() + " " + describe(play, "flyerMoving", "shotFlying", "bonusAwarded",
				"resolving", "turning", "ghostMode", "aimMode"), () -> state() == 0 && ((PuzzleGame) get(play, "board")).isOn()
				&& !flag(play, "flyerMoving") && !flag(play, "shotFlying") && !flag(play, "bonusAwarded")
				&& !flag(play, "resolving") && !flag(play, "turning") && !flag(play, "ghostMode")
				&& (Integer) get(play, "aimMode") == 0);
		Thread.sleep(300);
	}

	private static String describe(Object owner, String... names) {
		StringBuilder text = new StringBuilder();
		for (String name : names) {
			text.append(name).append('=').append(get(owner, name)).append(' ');
		}
		return text.toString();
	}

	private static boolean flag(Object owner, String name) {
		return (Boolean) get(owner, name);
	}

	static int colour(PuzzleGame cell) {
		return PuzzleGame.extractBits(cell.valueCode, 0x78);
	}

	static PuzzleGame cell(int col, int row) {
		return ((PuzzleGame[][]) get(play(), "cells"))[col][row];
	}

	static PuzzleGame cannon() {
		return ((PuzzleGame) get(play(), "board")).parent;
	}

	static void type(String keys) throws InterruptedException {
		for (char key : keys.toCharArray()) {
			press(key);
		}
	}

	/** Turns debug on with the play screen's '#1973' code and deals cannon pieces with '1' until one has the colour. */
	static void loadColour(int colour) throws Exception {
		if (!GameScreen2.cheatsActive) {
			type("#1973");
		}
		for (int i = 0; i < 100 && colour(cannon()) != colour; i++) {
			press('1');
		}
		if (colour(cannon()) != colour) {
			throw new AssertionError("no piece of colour " + colour);
		}
	}

	/** The cell the planned path ends in: where the loaded piece lands. */
	static int landing() throws Exception {
		GameScreen2 play = play();
		// Path coordinates are 16.16 fixed point, so >> 16 gives pixels.
		PuzzleGame end = ((PuzzleGame[]) get(play, "path"))[(Integer) get(play, "pathLength") - 1];
		return (Integer) call(play, "pixelToCell", end.originX >> 16, end.scrollY >> 16);
	}

	/** Turns the cannon until the loaded piece would land beside the cell (col, row). */
	static void aimBeside(int col, int row) throws Exception {
		java.util.List<PuzzleGame> around = java.util.Arrays.asList((PuzzleGame[]) call(play(), "neighborsOf", col, row));
		for (int key : new int[] {LEFT, RIGHT}) {
			for (int i = 0; i < 40; i++) {
				int at = landing();
				// Cells are numbered row by row on a grid 15 wide: 47 is column 2, row 3.
				if (around.contains(cell(at % 15, at / 15))) {
					return;
				}
				press(key);
			}
			// Undoes the 40 turns before trying the other direction, so the second search starts
			// from the same aim.
			for (int i = 0; i < 40; i++) {
				press(key == LEFT ? RIGHT : LEFT);
			}
		}
		throw new AssertionError("no aim beside " + col + "," + row);
	}

	/** Loads a piece of the colour with '1' and of the type with '3' (or the wildcard with '9'). */
	static void loadPiece(int colour, int type) throws Exception {
		loadColour(colour);
		// '3' steps the type through 0..5, so six presses reach any of them; '9' loads the
		// wildcard, type 6.
		for (int i = 0; i < 6 && PuzzleGame.extractBits(cannon().valueCode, 0x380) != type; i++) {
			press(type == 6 ? '9' : '3');
		}
		if (PuzzleGame.extractBits(cannon().valueCode, 0x380) != type) {
			throw new AssertionError("no piece of type " + type);
		}
	}

	/** Calls one of the play screen's own methods. */
	static Object call(Object owner, String name, Object... args) throws Exception {
		// Takes the first declared method with that name and argument count; overloads with equal
		// counts are not told apart.
		for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(owner, args);
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Moves the highlight of the shown list to the entry and picks it with fire. */
	static void choose(int entry) throws Exception {
		// Reads the static highlight of Assets, so it works only on a list screen.
		while ((Integer) get(Assets.class, "selected") > entry) {
			press(UP);
		}
		while ((Integer) get(Assets.class, "selected") < entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	static void choose(String entry) throws Exception {
		choose(java.util.Arrays.asList(entries()).indexOf(entry));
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
		// Press and release go straight to the canvas, then 150 ms let its thread act on them.
		ObrBT.instance.gameScreen.keyPressed(key);
		ObrBT.instance.gameScreen.keyReleased(key);
		Thread.sleep(150);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		waitFor(() -> what, condition);
	}

	static void waitFor(java.util.function.Supplier<String> what, Condition condition) throws Exception {
		// Each wait gives up after 15 s and polls every 10 ms. The message is built only on
		// timeout, so it shows the state at that moment.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what.get());
			}
			Thread.sleep(10);
		}
		Thread.sleep(100); // the canvas drops the keys pressed while it switches screens
	}

	static void waitForState(int state) throws Exception {
		waitFor("state " + state, () -> state() == state);
	}

	static String text(byte[] glyphs) {
		return PuzzleGame.bytesToString(glyphs);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		// Walks up the superclasses until one declares the field.
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(owner, value);
				return;
			}
			catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	static Object get(Object owner, String name) {
		// A Class owner means a static field; the search walks up the superclasses.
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
