import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; it keeps a static reference to itself so other classes can reach the shared
 * texts and fonts and the saved progress.
 */
public final class ObrBT extends MIDlet {

	public static ObrBT instance;
	public GameScreen gameScreen = null;
	public PuzzleGame texts = null, loader = null;

	public ObrBT() {
		instance = this;
	}

	public final void exit() {
		destroyApp(false);
		instance.notifyDestroyed();
	}

	protected final void pauseApp() {
		gameScreen.hideNotify();
	}

	/**
	 * startApp runs again after every resume, so the game screen and its thread are built only on
	 * the first call.
	 */
	protected final void startApp() {
		if (gameScreen == null) {
			loader = new PuzzleGame(getAppProperty("MIDlet-Version"), false);
			loader.loadState();

			gameScreen = new GameScreen();
			gameScreen.start();
		}

		Display.getDisplay(this).setCurrent(gameScreen);
	}

	/**
	 * Stopping only clears the running flag, so the game loop ends after its current frame.
	 */
	protected final void destroyApp(boolean unconditional) {
		try {
			gameScreen.stop();
		}
		catch (Exception exception) {
		}
	}
}
