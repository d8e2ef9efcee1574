/*
 * Runs the game on its own thread as a Canvas: about every 40 ms it advances the current
 * PuzzleGame state, repaints, hands it queued key events, then applies any requested state switch.
 * Key callbacks arrive on the UI thread and only write into a 10-slot ring buffer. Synchronized
 * methods drain that buffer on the game thread. The static pendingState holds 2 when no switch is
 * wanted, and 0, 1 or 4 to pick play, menu or a new PuzzleGame. Painting centres a 128x128 play
 * area, blacks out the borders, and the static helpers draw tiled strips and capped label frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
		extends Canvas implements Runnable {
	protected static Image buffer;
	private static int offsetX;
	private static int offsetY;
	private static int screenWidth;
	private static int screenHeight;
	private static long frameTime;
	private static long lastFrameTime;
	public static int lastGameAction;
	static int pendingState;
	private Thread thread;
	private boolean running;
	private PuzzleGame currentState;
	private PuzzleGame menuState;
	private PuzzleGame playState;
	private boolean paused = true;
	private Runtime runtime;
	private long sleepTime;
	private int[] eventKeys;
	private int[] eventTypes;
	private int queueHead;
	private int queueCount;
	PuzzleGame music;

	static {
		buffer = Image.createImage(128, 128);
		frameTime = 0L;
		lastFrameTime = 0L;
		lastGameAction = 0;
		pendingState = 2;
	}

	/**
	 * Replaces the device mapping: negative codes -1..-5 and keypad 2, 4, 5, 6, 8 give UP, LEFT,
	 * FIRE, RIGHT, DOWN, and any other key gives 0.
	 */
	public final int getGameAction(int keyCode) {
		switch (keyCode) {
			case -5:
			case KEY_NUM5:
				return FIRE;
			case -4:
			case KEY_NUM6:
				return RIGHT;
			case -3:
			case KEY_NUM4:
				return LEFT;
			case -2:
			case KEY_NUM8:
				return DOWN;
			case -1:
			case KEY_NUM2:
				return UP;
			default:
				return 0;
		}
	}

	/**
	 * Returns true whenever a switch value was read, even if switchState finds the target already
	 * current; any value other than 0, 1 or 4 is dropped by the reset to 2.
	 */
	private synchronized boolean processPendingState() {
		boolean changed = false;
		switch (pendingState) {
			case 0:
				changed = true;
				switchState(playState, 0);
				break;
			case 1:
				switchState(menuState, 11);
				changed = true;
				break;
			case 4:
				switchState(new PuzzleGame(this, 0), 0);
				changed = true;
		}
		pendingState = 2;
		return changed;
	}

	/**
	 * The queue is flushed even when the state does not change, so keys meant for the old screen
	 * never reach the new one; release and onShow run only on a real change.
	 */
	private void switchState(PuzzleGame state, int id) {
		clearEventQueue();
		if (currentState != state) {
			if (currentState != null) {
				currentState.releaseMemory();
			}
			currentState = state;
			currentState.onShow(id);
		}
	}

	// Key events are stored in a ring buffer of 10 entries and handled on the game thread
	private synchronized void enqueueKey(int keyCode, int eventType) {
		eventKeys[queueHead] = keyCode;
		eventTypes[queueHead] = eventType;
		// The count is not capped here, so more than 10 events between frames push it past 10;
		// dispatchEvents then keeps only the newest 10, whose slots the older ones were
		// overwritten by.
		queueHead = (queueHead + 1) % 10;
		++queueCount;
	}

	public final void keyRepeated(int keyCode) {
		enqueueKey(keyCode, 2);
	}

	public final void keyPressed(int keyCode) {
		enqueueKey(keyCode, 0);
	}

	public final void keyReleased(int keyCode) {
		enqueueKey(keyCode, 1);
	}

	private synchronized void clearEventQueue() {
		queueCount = 0;
		queueHead = 0;
	}

	public final void stop() {
		running = false;
	}

	protected final synchronized void showNotify() {
		if (paused) {
			paused = false;
			if (currentState != null) {
				currentState.setJumping(false);
			}
		}
	}

	protected final synchronized void hideNotify() {
		// The state's jumping flag makes run() skip onTimer and playMusic, freezing the game while
		// hidden.
		if (!paused) {
			paused = true;
			music.stopMusic(false);
			currentState.setJumping(true);
		}
	}

	public final void start() {
		// The menu is shown with id 9 before the loop starts; the thread is only created once, so
		// a second call just switches state.
		switchState(menuState, 9);
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void run() {
		while (running) {
			try {
				long startTime = System.currentTimeMillis();
				if (!currentState.jumping) {
					currentState.onTimer(startTime);
					music.playMusic();
				}
				try {
					repaint();
					serviceRepaints();
				}
				catch (Exception exception) {
				}
				// Collects garbage once free heap drops under 150000 bytes.
				if (runtime.freeMemory() < 150000L) {
					System.gc();
				}
				// Events go out after the frame is painted, then a switch is applied and the queue
				// cleared again so input from the switch frame is dropped.
				dispatchEvents();
				if (processPendingState()) {
					Thread.yield();
					clearEventQueue();
				}
				// Aim for a frame every 40 ms
				sleepTime = 40 - (System.currentTimeMillis() - startTime);
				// A frame that took 25 ms sleeps 15 ms; one that took 45 ms only yields.
				if (sleepTime > 0L) {
					Thread.sleep(sleepTime);
					continue;
				}
				Thread.yield();
			}
			catch (Exception exception) {
			}
		}
	}

	private synchronized void dispatchEvents() {
		if (queueCount > 10) {
			queueCount = 10;
		}
		while (queueCount > 0) {
			// Oldest unread slot: with head 3 and count 2 this reads slot 1, then slot 2.
			int slot = (10 + queueHead - queueCount) % 10;
			int keyCode = eventKeys[slot];
			int eventType = eventTypes[slot];
			--queueCount;
			lastGameAction = 0;
			try {
				lastGameAction = getGameAction(keyCode);
			}
			catch (Exception exception) {
			}
			// Type codes 0, 1 and 2 come from keyPressed, keyReleased and keyRepeated.
			switch (eventType) {
				case 0:
					currentState.onCommand(keyCode);
					break;
				case 1:
					currentState.onKeyPressed(keyCode);
					break;
				case 2:
					currentState.onKeyReleased(keyCode);
			}
			// When the handler sets loop, the rest of the queued events are discarded.
			if (currentState.loop) {
				queueCount = 0;
				break;
			}
		}
	}

	public GameScreen() {
		runtime = Runtime.getRuntime();
		eventKeys = new int[10];
		eventTypes = new int[10];
		// Needs ObrBT.instance, which the MIDlet constructor sets.
		ObrBT.instance.texts = new PuzzleGame("/1.dat", ObrBT.instance);
		music = new PuzzleGame(false);
		screenHeight = getHeight();
		screenWidth = getWidth();
		// Height is floored at 128 so offsetY is never negative; width is not clamped.
		if (screenHeight < 128) {
			screenHeight = 128;
		}
		// The 128x128 play area is centered on the screen
		offsetX = screenWidth - 128 >> 1;
		offsetY = screenHeight - 128 >> 1;
		menuState = new Assets(this, 9);
		playState = new GameScreen2(this, 0);
	}

	public final synchronized void paint(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, offsetX, screenHeight);
		graphics.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
		// Top and bottom bars: at height 208 the top bar is 40 high and the bottom bar starts at
		// 168 with height 42.
		graphics.fillRect(offsetX, 0, 128, screenHeight - 128 >> 1);
		graphics.fillRect(offsetX, screenHeight - (screenHeight - 128 >> 1), 128, (screenHeight - 128 >> 1) + 2);
		graphics.translate(offsetX, offsetY);
		// After the translate the state draws in 0..127 coordinates.
		currentState.paintScreen(graphics);
		try {
			Thread.sleep(10);
		}
		catch (Exception exception) {
		}
		if (GameScreen2.showFps) {
			frameTime = System.currentTimeMillis();
			// Frame rate from the gap between paints: 50 ms gives 20.
			int fps = 1000 / (int) (frameTime - lastFrameTime);
			graphics.setClip(0, 0, 20, 20);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 20, 20);
			graphics.setColor(-1);
			graphics.drawString(fps + "", 0, 0, 20);
			lastFrameTime = System.currentTimeMillis();
		}
		if (GameScreen2.showHeap) {
			graphics.setClip(0, 0, 80, 20);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 80, 20);
			graphics.setColor(-1);
			graphics.drawString(Runtime.getRuntime().freeMemory() + "", 0, 0, 20);
		}
	}

	/**
	 * Fills a span-by-total area with step-by-tileSize tiles; a nonzero head draws a leading
	 * column of width step-head, capped at span, first. With span 20, step 6 and head 2 the head
	 * is 4 wide, then two full tiles and a 4-wide partial; a total of 14 with tileSize 6 gives two
	 * rows plus a 2-high strip.
	 */
	public static void drawTiledRect(Graphics graphics, PuzzleGame game, int tile, int sheet, int x, int y,
									 int span, int total, int step, int tileSize, int head) {
		int rows = total / tileSize;
		int remH = total % tileSize;
		if (head != 0) {
			int headLen;
			if (step - head >= span) {
				headLen = span;
			}
			else {
				headLen = step - head;
			}
			int n = 0;
			int cx = y;
			while (n < rows) {
				++n;
				game.drawClipped(graphics, head, sheet, x, cx, headLen, tileSize);
				cx += tileSize;
			}
			if (remH > 0) {
				game.drawClipped(graphics, head, sheet, x, cx, headLen, remH);
			}
			span -= headLen;
			x += headLen;
		}
		int fullCount = span / step;
		int partial = span % step;
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < fullCount; ++col) {
				game.drawClipped(graphics, tile, sheet, x + col * step, y, step, tileSize);
			}
			if (partial > 0) {
				game.drawClipped(graphics, tile, sheet, x + fullCount * step, y, partial, tileSize);
			}
			y += tileSize;
		}
		if (remH > 0) {
			for (int col = 0; col < fullCount; ++col) {
				game.drawClipped(graphics, tile, sheet, x + col * step, y, step, remH);
			}
			if (partial > 0) {
				game.drawClipped(graphics, tile, sheet, x + fullCount * step, y, partial, remH);
			}
		}
	}

	/**
	 * Draws a left cap, a right cap taken from just after it in the sheet, fills the middle with
	 * 6-wide tiles, then centres the label text; width 40 with capW 8 leaves 24, four tiles.
	 */
	public static void drawLabeledFrame(Graphics graphics, PuzzleGame game, int left, int y, int width,
										int extra, int index, byte[] label) {
		int capW = SpriteTable.capWidth[index];
		int capH = SpriteTable.capHeight[index];
		int srcX = SpriteTable.capSrcX[index];
		int srcY = SpriteTable.capSrcY[index];
		game.drawClipped(graphics, srcX, srcY, left, y, capW, capH);
		game.drawClipped(graphics, srcX + capW, srcY, left + width - capW, y, capW, capH);
		drawTiledRect(graphics, game, SpriteTable.fillSrcX[index], SpriteTable.fillSrcY[index], left + capW, y,
				width - (capW << 1), capH, 6, capH, 0);
		if (label != null) {
			PuzzleGame labelGame = ObrBT.instance.texts;
			labelGame.setFrame(SpriteTable.labelFrame[index], SpriteTable.labelSheet[index]);
			labelGame.drawText(graphics, label, left + (width >> 1), y + (capH - labelGame.getFrameHeight() >> 1), 1);
		}
	}
}
