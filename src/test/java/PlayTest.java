/*
 * Plays levels through the running MIDlet and checks its rules: the start of a level, turning the
 * cannon, a shot's flight, matches, falling cells, the board moving down, winning, losing and the
 * saved high scores. Private fields and methods of the play screen are read or called by name
 * through Midlet. Cells are indexed as col + 15 * row, and the playfield is columns and rows 2 to
 * 12, the 121 cells of a level's layout. pausedBoard and resume come in pairs: the first stops the
 * game's logic and clears rows 6 to 11 so a test can place its own cells, and the second clears
 * them again and lets play go on in state 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		Midlet.startToMenu(true);
	}

	/**
	 * The hand's count is the frameIndex of the handPiece: it starts at handSizes[2] - 1 on level
	 * 3 and drops by one for each plain shot.
	 */
	private static int hand(GameScreen2 play) {
		return ((PuzzleGame) Midlet.get(play, "handPiece")).frameIndex;
	}

	private static int score(GameScreen2 play) {
		return (Integer) Midlet.get(play, "score");
	}

	@Test
	public void aLevelStartsWithItsLayoutHandCannonPathAndIntro() throws Exception {
		Midlet.toMainMenu();
		// Progress is set before the menu is left, so the level map opens on level 3 with music
		// off.
		PuzzleGame.unlockedLevel = 3;
		PuzzleGame.currentLevel = 3;
		PuzzleGame.musicOn = 0;
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(6);
		Midlet.choose(1);
		Midlet.waitForState(11);
		Midlet.choose(0);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		GameScreen2 play = Midlet.play();
		// Clearing the dialog first lets the wait below see only the intro that the new level
		// sets.
		Midlet.set(play, "dialogLines", null);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the level's intro", () -> Midlet.screen() == play && Midlet.get(play, "dialogLines") != null);

		byte[] layout = PuzzleGame.loadPack();
		int[] codes = (int[]) Midlet.get(GameScreen2.class, "cellValues");
		int[] colours = new int[8];
		// Layout byte k fills cell (2 + k % 11, 2 + k / 11), and the tens digit of its cell code
		// is the colour: k = 12 is cell (3, 3), and a code of 35 gives colour 3.
		for (int k = 0; k < 121; k++) {
			int colour = codes[layout[k]] / 10 % 10;
			assertEquals(colour, Midlet.colour(Midlet.cell(2 + k % 11, 2 + k / 11)));
			if (colour > 0) {
				colours[colour - 1]++;
			}
		}
		// colorCounts holds colour c at index c - 1; empty cells, colour 0, are not counted.
		assertArrayEquals(colours, (int[]) Midlet.get(play, "colorCounts"));
		assertEquals(PuzzleGame.handSizes[2] - 1, hand(play));
		// The cannon starts with a colour that is on the board.
		assertTrue(colours[Midlet.colour(Midlet.cannon()) - 1] > 0);
		assertTrue((Integer) Midlet.get(play, "pathLength") >= 2);
		for (int col = 2; col < 13; col++) {
			// The conditional passes only when lastIndex is not -1, so every cell of row 13, the
			// row that loses, carries a mark.
			assertEquals(13, Midlet.cell(col, 13).lastIndex == -1 ? -1 : 13);
		}
		StringBuilder intro = new StringBuilder();
		for (byte[] line : (byte[][]) Midlet.get(play, "dialogLines")) {
			// The intro's lines are joined with '|' so that both lines are compared at once.
			intro.append(Midlet.text(line)).append('|');
		}
		assertEquals("LEVEL 1-3|MEADOW|", intro.toString());
		Midlet.press(Midlet.FIRE);
		assertNull(Midlet.get(play, "dialogLines"));
		// State 0 is play; the loss test below keeps firing while it lasts.
		assertEquals(0, Midlet.state());
	}

	@Test
	public void leftAndRightTurnTheCannonWithinItsLimitsAndThePathBounces() throws Exception {
		GameScreen2 play = Midlet.startLevel(3);
		PuzzleGame cannon = (PuzzleGame) Midlet.get(play, "board");
		int up = cannon.scrollY;
		Midlet.press(Midlet.LEFT);
		// Each press turns the cannon by 2287 in scrollY, and LEFT lowers it.
		assertEquals(up - 2287, cannon.scrollY);
		Midlet.press(Midlet.RIGHT);
		Midlet.press(Midlet.RIGHT);
		assertEquals(up + 2287, cannon.scrollY);

		// holding a key keeps turning until it is released
		ObrBT.instance.gameScreen.keyPressed(Midlet.LEFT);
		// Holding LEFT for 1.5 s must turn the cannon more than ten steps. The 200 ms after the
		// release let the last step land, and 300 ms more show that turning has stopped.
		Thread.sleep(1500);
		ObrBT.instance.gameScreen.keyReleased(Midlet.LEFT);
		Thread.sleep(200);
		int held = cannon.scrollY;
		assertTrue(held < up - 10 * 2287);
		Thread.sleep(300);
		assertEquals(held, cannon.scrollY);

		for (int i = 0; i < 60; i++) {
			Midlet.press(Midlet.LEFT);
		}
		// 60 presses are more than the turn left can take, so scrollY stops at its lower limit. At
		// that limit the path's second point lies on x = 0.
		assertEquals(228763, cannon.scrollY);
		PuzzleGame[] path = (PuzzleGame[]) Midlet.get(play, "path");
		int points = (Integer) Midlet.get(play, "pathLength");
		assertTrue(points > 2);
		assertEquals(0, path[1].originX);
		for (int i = 0; i < 120; i++) {
			// From one limit to the other is (388898 - 228763) / 2287, about 70 steps, so 120
			// presses surely reach the upper limit.
			Midlet.press(Midlet.RIGHT);
		}
		assertEquals(388898, cannon.scrollY);
		// 8388608 is 128 << 16: the path's second point is at pixel x 128, in 16.16 fixed point.
		assertEquals(8388608, path[1].originX);
	}

	@Test
	public void aShotFliesAlongThePathAndLandsInThePlannedCell() throws Exception {
		GameScreen2 play = Midlet.startLevel(3);
		Midlet.loadColour(2);
		PuzzleGame[] path = (PuzzleGame[]) Midlet.get(play, "path");
		PuzzleGame end = path[(Integer) Midlet.get(play, "pathLength") - 1];
		// The path's last point is shifted from fixed point to pixels and turned into a cell
		// index. A target of 97 decodes as column 97 % 15 = 7 and row 97 / 15 = 6.
		int target = (Integer) Midlet.call(play, "pixelToCell", end.originX >> 16, end.scrollY >> 16);
		PuzzleGame hand = (PuzzleGame) Midlet.get(play, "handPiece");
		// The hand's first child is the next piece, which moves into the cannon after the shot.
		int next = hand.children[0].getCode();
		int inHand = hand(play);
		assertEquals(0, Midlet.cell(target % 15, target / 15).valueCode);

		Midlet.press(Midlet.FIRE);
		assertTrue((Boolean) Midlet.get(play, "shotFlying"));
		Midlet.waitReady();
		assertEquals(2, Midlet.colour(Midlet.cell(target % 15, target / 15)));
		assertEquals(next, Midlet.cannon().getCode());
		assertEquals(inHand - 1, hand(play));
		// A shot that lands beside none of its colour scores nothing.
		assertEquals(0, score(play));
	}

	@Test
	public void twoTouchingCellsOfTheShotsColourPopWithIt() throws Exception {
		GameScreen2 play = Midlet.startLevel(2);
		assertEquals(3, Midlet.colour(Midlet.cell(6, 5)));
		Midlet.loadColour(3);
		Midlet.fire();
		assertEquals(0, Midlet.cell(6, 5).valueCode);
		assertEquals(0, Midlet.cell(7, 5).valueCode);
		assertTrue(score(play) > 0);
		// The music object's frameIndex 4 matches track 4, the one that plays for a match.
		assertEquals(4, ObrBT.instance.gameScreen.music.frameIndex);
	}

	@Test
	public void cellsNoLongerHangingFromTheTopFall() throws Exception {
		GameScreen2 play = Midlet.startLevel(2);
		assertEquals(2, Midlet.colour(Midlet.cell(6, 6)));
		Midlet.loadColour(3);
		int inHand = hand(play);
		Midlet.fire();
		assertEquals(0, Midlet.cell(6, 6).valueCode);
		// the fallen plain piece goes back into the hand
		assertEquals(inHand, hand(play));
		// (5, 4) still hangs from the top and stays.
		assertNotEquals(0, Midlet.cell(5, 4).valueCode);
	}

	@Test
	public void anEmptyHandMovesTheBoardDownARow() throws Exception {
		GameScreen2 play = Midlet.startLevel(3);
		int top = Midlet.cell(2, 2).posY;
		int lastHand = -1;
		// Shots alternate left and right of the last aim. The loop ends when level turns 1 or
		// after 40 shots, and lastHand keeps the hand's count before the final shot.
		for (int i = 0; i < 40 && (Integer) Midlet.get(play, "level") == 0; i++) {
			lastHand = hand(play);
			Midlet.press(i % 2 == 0 ? Midlet.LEFT : Midlet.RIGHT);
			Midlet.fire();
		}
		assertEquals(0, lastHand);
		assertEquals(1, Midlet.get(play, "level"));
		assertEquals(3, Midlet.get(GameScreen2.class, "baseOffset"));
		// The board moved down 9 pixels: 9 << 16 in fixed point.
		assertEquals(top + (9 << 16), Midlet.cell(2, 2).posY);
		assertEquals(PuzzleGame.handSizes[2] - 1, hand(play));
		assertEquals(-1, Midlet.cell(2, 13).lastIndex);
	}

	@Test
	public void clearingTheBoardWinsUnlocksTheNextLevelAndUpdatesTheHighScores() throws Exception {
		// Known high scores and a zero total make the new score's place in the table certain.
		PuzzleGame.highScores = new int[] {10000, 8000, 6000, 4000, 2000};
		PuzzleGame.totalScore = 0;
		GameScreen2 play = Midlet.startLevel(1);
		// Level 1 is won with its first straight shot, and state 13 comes before state 20.
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(13);
		Midlet.waitForState(20);
		int score = score(play);
		assertTrue(score > 0);
		assertEquals(2, PuzzleGame.unlockedLevel);
		assertEquals(score, PuzzleGame.totalScore);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(21);
		int[] scores = PuzzleGame.highScores;
		assertTrue(scores[0] >= scores[1] && scores[1] >= scores[2] && scores[2] >= scores[3] && scores[3] >= scores[4]);
		// binarySearch needs ascending order, so the table is reversed; a result of 0 or more
		// means the level's score is one of the five.
		assertTrue(java.util.Arrays.toString(scores), java.util.Arrays.binarySearch(new int[] {
				scores[4], scores[3], scores[2], scores[1], scores[0]}, score) >= 0);
		RecordStore store = RecordStore.openRecordStore("ObrBT", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(2, record[19]);
		// Bytes 20 to 22 hold the total as a 24-bit big-endian number, and & 255 stops a byte
		// above 127 from going negative. A total of 1234 is stored as 0, 4 and 0xD2 (-46 as a
		// byte), and reads back as (0xD2 & 255) | 4 << 8 = 210 + 1024 = 1234.
		assertEquals(score, (record[20] & 255) << 16 | (record[21] & 255) << 8 | record[22] & 255);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
	}

	@Test
	public void aCellOnTheDangerRowLosesTheLevel() throws Exception {
		GameScreen2 play = Midlet.startLevel(3);
		// Straight shots are fired until play ends. After each one the test waits for it to land
		// and 600 ms more for the board to settle; 80 shots bound the loop.
		for (int i = 0; i < 80 && Midlet.state() == 0; i++) {
			Midlet.press(Midlet.FIRE);
			Midlet.waitFor("the shot", () -> Midlet.state() != 0 || !(Boolean) Midlet.get(play, "shotFlying"));
			Thread.sleep(600);
		}
		Midlet.waitForState(10);
		Midlet.waitForState(11);
		assertEquals("GAME OVER", Midlet.text(((byte[][]) Midlet.get(play, "dialogLines"))[0]));
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		// Losing leaves the unlocked level where it was.
		assertEquals(3, PuzzleGame.unlockedLevel);
	}

	/** Starts level 3 and hides the MIDlet, which stops the game's logic while the rules are tried. */
	private static GameScreen2 pausedBoard() throws Exception {
		// Showing the MIDlet first makes sure the start below runs even if an earlier test left it
		// hidden.
		ObrBT.instance.gameScreen.showNotify();
		GameScreen2 play = Midlet.startLevel(3);
		ObrBT.instance.gameScreen.hideNotify();
		// State 1 is the paused board that hiding leads to.
		Midlet.waitForState(1);
		for (int col = 2; col < 13; col++) {
			for (int row = 6; row < 12; row++) {
				Midlet.cell(col, row).encodeFrame(0);
			}
		}
		return play;
	}

	private static void resume() throws Exception {
		// Clearing again removes the cells the test placed, so the game does not go on with them.
		for (int col = 2; col < 13; col++) {
			for (int row = 6; row < 12; row++) {
				Midlet.cell(col, row).encodeFrame(0);
			}
		}
		ObrBT.instance.gameScreen.showNotify();
		// SOFT_RIGHT leaves the pause and play resumes in state 0.
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(0);
	}

	/**
	 * cells holds six cell indices in neighborsOf's order, and -1 where no neighbour may be, as at
	 * the grid's edge.
	 */
	private static void assertNeighbours(GameScreen2 play, int col, int row, int... cells) throws Exception {
		PuzzleGame[] found = (PuzzleGame[]) Midlet.call(play, "neighborsOf", col, row);
		for (int i = 0; i < 6; i++) {
			if (cells[i] < 0) {
				assertNull(found[i]);
			}
			else {
				assertSame(Midlet.cell(cells[i] % 15, cells[i] / 15), found[i]);
			}
		}
	}

	@Test
	public void cellsAndNeighboursFollowTheShiftOfOddRows() throws Exception {
		GameScreen2 play = pausedBoard();
		// left, upper two, right, lower two; odd rows sit half a cell to the right
		assertNeighbours(play, 7, 6, 96, 81, 82, 98, 112, 111);
		assertNeighbours(play, 7, 5, 81, 67, 68, 83, 98, 97);
		// Corner (0, 0) has only its right neighbour 1 and the cell below it, 15.
		assertNeighbours(play, 0, 0, -1, -1, -1, 1, 15, -1);
		// (14, 3) is on the right edge of an odd row, so it has no upper-right, right or
		// lower-right neighbour.
		assertNeighbours(play, 14, 3, 58, 44, -1, -1, -1, 74);
		for (int row = 2; row < 13; row++) {
			for (int col = 2; col < 13; col++) {
				// Every playfield cell's centre pixel maps back to its own index, and so does a
				// point 3 pixels right of it and 2 up: col 7, row 6 gives 97 both times.
				int x = GameScreen2.scaleFixed(col, row) >> 16;
				int y = GameScreen2.tileToFixed(row) >> 16;
				assertEquals(col + 15 * row, Midlet.call(play, "pixelToCell", x, y));
				assertEquals(col + 15 * row, Midlet.call(play, "pixelToCell", x + 3, y - 2));
			}
		}
		resume();
	}

	@Test
	public void aChainNeedsTwoTouchingCellsOfTheColour() throws Exception {
		GameScreen2 play = pausedBoard();
		PuzzleGame shot = Midlet.cell(7, 9);
		// A code of 10 is colour 1 and a code of 20 is colour 2, since the colour is the tens
		// digit.
		shot.encodeFrame(10);
		Midlet.cell(6, 9).encodeFrame(10);
		Midlet.cell(8, 9).encodeFrame(20);
		Midlet.call(play, "clearMarks");
		// The marks and chainLength are reset before each count, so each count starts from
		// nothing.
		Midlet.set(play, "chainLength", 0);
		// Only (6, 9) matches the shot, so the count is 1. Adding (6, 10), which touches (6, 9),
		// raises it to 2.
		assertEquals(1, Midlet.call(play, "countChain", shot));
		Midlet.cell(6, 10).encodeFrame(10);
		Midlet.call(play, "clearMarks");
		Midlet.set(play, "chainLength", 0);
		assertEquals(2, Midlet.call(play, "countChain", shot));
		resume();
	}

	@Test
	public void onlyCellsHangingFromTheTopRowAreReached() throws Exception {
		GameScreen2 play = pausedBoard();
		Midlet.cell(6, 6).encodeFrame(10);
		Midlet.cell(6, 7).encodeFrame(20);
		Midlet.cell(9, 9).encodeFrame(30);
		Midlet.cell(10, 9).encodeFrame(30);
		Midlet.call(play, "clearMarks");
		for (int col = 2; col < 13; col++) {
			if (Midlet.cell(col, 2).getCode() != 0) {
				// Marking starts from each filled cell of row 2, the top row. The tutorial flag is
				// what markReachable sets.
				Midlet.call(play, "markReachable", Midlet.cell(col, 2));
			}
		}
		// (6, 7) hangs through (6, 6) from the layout's cells above. The pair at (9, 9) and (10,
		// 9) touches nothing that leads up.
		assertTrue(Midlet.cell(6, 7).tutorial);
		assertFalse(Midlet.cell(9, 9).tutorial);
		assertFalse(Midlet.cell(10, 9).tutorial);
		resume();
	}

	@Test
	public void aCellOnTheMarkedRowIsTheLoss() throws Exception {
		GameScreen2 play = pausedBoard();
		assertFalse((Boolean) Midlet.call(play, "checkEnd"));
		int row = 13;
		Midlet.cell(7, row).encodeFrame(10);
		// One cell on row 13 ends the level and puts the screen in state 9.
		assertTrue((Boolean) Midlet.call(play, "checkEnd"));
		assertEquals(9, Midlet.get(play, "state"));
		Midlet.cell(7, row).encodeFrame(0);
		// The cell is taken off and the MIDlet is shown again, then the test leaves for the menu
		// instead of resuming play.
		ObrBT.instance.gameScreen.showNotify();
		Midlet.toMainMenu();
	}

	@Test
	public void aNewTotalTakesItsPlaceInTheHighScores() throws Exception {
		// Each case holds a new total and the table expected after it, starting from 500, 400,
		// 300, 200, 100. 350 goes between 400 and 300 and drops 100, 50 changes nothing, and 900
		// goes on top.
		int[][] cases = {{350, 500, 400, 350, 300, 200}, {50, 500, 400, 300, 200, 100}, {900, 900, 500, 400, 300, 200}};
		for (int[] c : cases) {
			GameScreen2 play = pausedBoard();
			PuzzleGame.highScores = new int[] {500, 400, 300, 200, 100};
			PuzzleGame.totalScore = 0;
			// With level 0, updateScore makes the total the score plus 5500, so a score of c[0] -
			// 5500 yields a total of c[0]: for 350 the score is -5150.
			Midlet.set(play, "score", c[0] - 5500);
			Midlet.set(play, "level", 0);
			Midlet.call(play, "updateScore");
			assertEquals(c[0], PuzzleGame.totalScore);
			assertArrayEquals(new int[] {c[1], c[2], c[3], c[4], c[5]}, PuzzleGame.highScores);
			ObrBT.instance.gameScreen.showNotify();
			Midlet.toMainMenu();
		}
	}

	@Test
	public void onlyLevelsFromFourteenOnReadATypeWeightTail() throws Exception {
		// The packs resource is read in whole, 3859 bytes: level 1's 121 layout bytes start at 0,
		// and level 14's six-byte tail is at 3751 to 3756.
		byte[] packs = new byte[3859];
		new java.io.DataInputStream(PlayTest.class.getResourceAsStream("/packs")).readFully(packs);
		PuzzleGame.unlockedLevel = 31;
		PuzzleGame.currentLevel = 1;
		byte[] pack = PuzzleGame.loadPack();
		assertArrayEquals(java.util.Arrays.copyOfRange(packs, 0, 121), java.util.Arrays.copyOfRange(pack, 0, 121));
		// Level 1 gets a tail of six zero bytes.
		assertArrayEquals(new byte[6], java.util.Arrays.copyOfRange(pack, 121, 127));
		PuzzleGame.currentLevel = 14;
		pack = PuzzleGame.loadPack();
		assertArrayEquals(java.util.Arrays.copyOfRange(packs, 3751, 3757), java.util.Arrays.copyOfRange(pack, 121, 127));
	}
}
