/*
 * Checks each special kind of cell on a level that holds one, together with the centre's bonus
 * meter and the board's turns. field reads one bit field of a cell code: 0x380 holds a piece's
 * type, 7 an overlay, 0x7000 shell layers, and 0xC00 with 0x780000 mark stones. loadPiece sets the
 * cannon's colour and type, and fire shoots and waits for the board to settle. Most tests start
 * their own level in the MIDlet shared through startToMenu; sixTurnsOfTheHexagonGiveTheBoardBack
 * uses whatever play screen the MIDlet has.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpecialCellsTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		Midlet.startToMenu(true);
	}

	private static int field(PuzzleGame cell, int mask) {
		return PuzzleGame.extractBits(cell.valueCode, mask);
	}

	@Test
	public void aTokenThatFallsGivesThreeSureShots() throws Exception {
		GameScreen2 play = Midlet.startLevel(4);
		// Type 1 at (7, 5) is the token the shot knocks down.
		assertEquals(1, field(Midlet.cell(7, 5), 0x380));
		Midlet.loadPiece(1, 0);
		Midlet.fire();
		assertEquals(0, Midlet.cell(7, 5).valueCode);
		assertEquals(3, Midlet.get(play, "bonusMeter"));
		// The token leaves three sure shots on the meter and shows its text.
		assertEquals("SURE SHOT", Midlet.text((byte[]) Midlet.get(play, "popupText")));
	}

	@Test
	public void aBombInAMatchClearsItsNeighbours() throws Exception {
		Midlet.startLevel(6);
		// Type 2 at (7, 5) is the bomb, which the shot brings into a match.
		assertEquals(2, field(Midlet.cell(7, 5), 0x380));
		Midlet.loadPiece(2, 0);
		Midlet.fire();
		assertEquals(0, Midlet.cell(7, 5).valueCode);
		// Row 5 is odd, so the upper neighbours of (7, 5) are (7, 4) and (8, 4); those and (6, 5)
		// are cleared with it.
		assertEquals(0, Midlet.cell(6, 5).valueCode);
		assertEquals(0, Midlet.cell(7, 4).valueCode);
		assertEquals(0, Midlet.cell(8, 4).valueCode);
	}

	@Test
	public void aPainterRecoloursThePlainCellsAroundWhereItLands() throws Exception {
		Midlet.startLevel(10);
		// Type 3 is the painter, here in colour 6.
		Midlet.loadPiece(6, 3);
		// The landing cell is read before the shot, while the path still leads to it.
		int at = Midlet.landing();
		Midlet.fire();
		PuzzleGame[] around = (PuzzleGame[]) Midlet.call(Midlet.play(), "neighborsOf", at % 15, at / 15);
		int painted = 0;
		for (PuzzleGame cell : around) {
			// Only plain cells, type 0, are painted; empty and special cells are skipped.
			if (cell != null && cell.valueCode != 0 && field(cell, 0x380) == 0) {
				assertEquals(6, Midlet.colour(cell));
				painted++;
			}
		}
		assertTrue(painted > 0);
	}

	@Test
	public void aFlyerKnocksOutTheCellsOnItsWay() throws Exception {
		Midlet.startLevel(13);
		int before = count();
		// Type 4 is the flyer, which must take at least three cells with it.
		Midlet.loadPiece(1, 4);
		Midlet.fire();
		assertTrue(count() <= before - 3);
	}

	@Test
	public void aGrabberTakesTheCellItMeetsIntoTheCannon() throws Exception {
		Midlet.startLevel(14);
		int grabbed = Midlet.cell(7, 5).valueCode;
		// Type 5 is the grabber, and the cannon ends up holding (7, 5)'s whole code.
		Midlet.loadPiece(1, 5);
		Midlet.fire();
		assertEquals(0, Midlet.cell(7, 5).valueCode);
		assertEquals(grabbed, Midlet.cannon().valueCode);
	}

	@Test
	public void aWildcardMatchesAnyColour() throws Exception {
		GameScreen2 play = Midlet.startLevel(2);
		// Type 6 in colour 1 still matches the colour-3 pair that level 2 has at (6, 5) and (7,
		// 5).
		Midlet.loadPiece(1, 6);
		Midlet.fire();
		assertEquals(0, Midlet.cell(6, 5).valueCode);
		assertEquals(0, Midlet.cell(7, 5).valueCode);
		assertTrue((Integer) Midlet.get(play, "score") > 0);
	}

	@Test
	public void randomColoursAndTypesAreDealtAtTheStart() throws Exception {
		Midlet.startLevel(17);
		int colour = Midlet.colour(Midlet.cell(7, 5));
		// Colours run from 1 to 8.
		assertTrue(colour >= 1 && colour <= 8);
		// the level's type weights leave only the grabber
		assertEquals(5, field(Midlet.cell(6, 5), 0x380));
		assertEquals(1, Midlet.colour(Midlet.cell(6, 5)));
	}

	@Test
	public void aFallingStoneIsACoin() throws Exception {
		GameScreen2 play = Midlet.startLevel(5);
		// Bits 0xC00 = 1 and 0x780000 = 8 mark (6, 6) as the stone that falls as a coin.
		assertEquals(1, field(Midlet.cell(6, 6), 0xC00));
		assertEquals(8, field(Midlet.cell(6, 6), 0x780000));
		Midlet.loadPiece(3, 0);
		Midlet.fire();
		assertEquals(0, Midlet.cell(6, 6).valueCode);
		assertEquals(1, Midlet.get(play, "coinCount"));
	}

	@Test
	public void shotsBounceOffAReflector() throws Exception {
		GameScreen2 play = Midlet.startLevel(8);
		// Bits 0xC00 = 2 and 0x780000 = 9 mark the reflector at (7, 5).
		assertEquals(2, field(Midlet.cell(7, 5), 0xC00));
		assertEquals(9, field(Midlet.cell(7, 5), 0x780000));
		PuzzleGame[] path = (PuzzleGame[]) Midlet.get(play, "path");
		int points = (Integer) Midlet.get(play, "pathLength");
		assertTrue(points > 2);
		// The path's third point lies lower than its second, so the path turned back after the
		// reflector.
		assertTrue(path[2].scrollY > path[1].scrollY);
	}

	@Test
	public void aHitNextToShellsOpensThemOneLayerAtATime() throws Exception {
		Midlet.startLevel(9);
		// Bits 0x7000 count shell layers: 1 at (7, 5) and 2 on either side of it.
		assertEquals(1, field(Midlet.cell(7, 5), 0x7000));
		assertEquals(2, field(Midlet.cell(6, 5), 0x7000));
		assertEquals(2, field(Midlet.cell(8, 5), 0x7000));
		Midlet.loadPiece(4, 0);
		int at = Midlet.landing();
		Midlet.fire();
		assertEquals(0, field(Midlet.cell(7, 5), 0x7000));
		// the double shell beside the landing cell is down to one layer, the other is untouched
		int hit = at % 15 == 7 ? 6 : 8;
		assertEquals(1, field(Midlet.cell(hit, 5), 0x7000));
		assertEquals(2, field(Midlet.cell(14 - hit, 5), 0x7000));
	}

	/**
	 * Counts the filled cells of the 11 by 11 playfield.
	 */
	private static int count() {
		int cells = 0;
		for (int col = 2; col < 13; col++) {
			for (int row = 2; row < 13; row++) {
				if (Midlet.cell(col, row).valueCode != 0) {
					cells++;
				}
			}
		}
		return cells;
	}

	@Test
	public void overlaysComeOffWhenTheirNeighbourIsHit() throws Exception {
		Midlet.startLevel(11);
		// Overlay 1 sits on (7, 5). The shot lands beside it and takes the overlay off, leaving
		// the colour-1 cell beneath.
		assertEquals(1, field(Midlet.cell(7, 5), 7));
		Midlet.loadPiece(1, 0);
		Midlet.aimBeside(7, 5);
		Midlet.fire();
		assertEquals(0, field(Midlet.cell(7, 5), 7));
		assertEquals(1, Midlet.colour(Midlet.cell(7, 5)));
	}

	@Test
	public void aChargeJumpsToAnotherCellWhenItsNeighbourIsHit() throws Exception {
		GameScreen2 play = Midlet.startLevel(14);
		// Overlay 3 is the charge. After the hit, exactly one cell on the board carries it, so it
		// has moved, and chargesEnded stays 0.
		assertEquals(3, field(Midlet.cell(6, 5), 7));
		Midlet.loadPiece(1, 0);
		Midlet.aimBeside(6, 5);
		Midlet.fire();
		assertEquals(0, field(Midlet.cell(6, 5), 7));
		int charges = 0;
		for (int col = 2; col < 13; col++) {
			for (int row = 2; row < 13; row++) {
				charges += field(Midlet.cell(col, row), 7) == 3 ? 1 : 0;
			}
		}
		assertEquals(1, charges);
		assertEquals(0, Midlet.get(play, "chargesEnded"));
	}

	@Test
	public void aFiftyPointPieceGoesWhenItsNeighbourIsHit() throws Exception {
		GameScreen2 play = Midlet.startLevel(16);
		// Overlay 5 is the fifty-point piece; it goes once its neighbour is hit, and the score
		// rises by at least 50.
		assertEquals(5, field(Midlet.cell(8, 5), 7));
		Midlet.loadPiece(2, 0);
		Midlet.aimBeside(8, 5);
		Midlet.fire();
		assertEquals(0, Midlet.cell(8, 5).valueCode);
		assertTrue((Integer) Midlet.get(play, "score") >= 50);
	}

	@Test
	public void theHangingBoardSitsTwoPixelsRightUnderItsRope() throws Exception {
		Midlet.startLevel(7);
		assertEquals(-9, Midlet.get(GameScreen2.class, "menuOffset"));
		assertEquals(GameScreen2.scaleFixed(2, 2), Midlet.cell(2, 2).posX);
		// Column 2 of row 2 sits at pixel 20 moved by the offset of -9, which is pixel 11, 11 <<
		// 16 in fixed point.
		assertEquals((20 - 9) << 16, Midlet.cell(2, 2).posX);
	}

	@Test
	public void theHexagonTurnsAfterEachShot() throws Exception {
		GameScreen2 play = Midlet.startLevel(12);
		// The test picks a colour for the shot by stepping past each neighbour's colour in turn,
		// so that the shot does not set off a match that would change the board.
		int at = Midlet.landing();
		int colour = 1;
		for (PuzzleGame cell : (PuzzleGame[]) Midlet.call(play, "neighborsOf", at % 15, at / 15)) {
			while (cell != null && cell.valueCode != 0 && Midlet.colour(cell) == colour) {
				colour++;
			}
		}
		Midlet.loadPiece(colour, 0);
		// board masks each code to its low 15 bits before the two snapshots are compared.
		int[][] before = board();
		Midlet.fire();
		int[][] after = board();
		boolean turned = false;
		// The board passes if one of the turn steps 0, 1, 3 or 4 maps every cell's old code onto
		// its new place. The landing cell is skipped both as a source and as a destination, since
		// the shot changed it.
		for (int steps : new int[] {0, 1, 3, 4}) {
			boolean same = true;
			for (int col = 2; col < 13; col++) {
				for (int row = 2; row < 13; row++) {
					int to = (Integer) Midlet.call(play, "tileAt", col, row, steps);
					if (col + 15 * row != at && to != at && before[col][row] != after[to % 15][to / 15]) {
						same = false;
					}
				}
			}
			turned |= same;
		}
		assertTrue(turned);
	}

	@Test
	public void levelThirtyMarksRandomTargets() throws Exception {
		Midlet.startLevel(30);
		int targets = 0;
		for (int col = 2; col < 13; col++) {
			for (int row = 2; row < 13; row++) {
				targets += field(Midlet.cell(col, row), 7) == 2 ? 1 : 0;
			}
		}
		// Overlay 2 marks a target; level 30 marks between one and eight of them.
		assertTrue(targets > 0 && targets <= 8);
	}

	@Test
	public void tutorialsShowOnceWithTheirCellAndFireTurnsToTheNext() throws Exception {
		Midlet.toMainMenu();
		// Level 9 is set as current and mode 0 is chosen, so the map opens on it.
		PuzzleGame.unlockedLevel = PuzzleGame.currentLevel = 9;
		PuzzleGame.mode = 0;
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(6);
		Midlet.choose(1);
		Midlet.waitForState(11);
		Midlet.choose(0);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		GameScreen2 play = Midlet.play();
		Midlet.set(play, "dialogLines", null);
		Midlet.press(Midlet.FIRE);
		Midlet.waitFor("the tip", () -> Midlet.screen() == play && (Boolean) Midlet.get(play, "tipShown"));
		assertEquals("SHELL", Midlet.text((byte[]) Midlet.get(play, "tipTitle")));
		// Each tip shows a title and the icon of its cell: SHELL with 82, then DOUBLE SHELL with
		// 81. A third FIRE closes the tips.
		assertEquals(82, Midlet.get(play, "tipIcon"));
		Midlet.press(Midlet.FIRE);
		assertEquals("DOUBLE SHELL", Midlet.text((byte[]) Midlet.get(play, "tipTitle")));
		assertEquals(81, Midlet.get(play, "tipIcon"));
		Midlet.press(Midlet.FIRE);
		assertFalse((Boolean) Midlet.get(play, "tipShown"));
		Midlet.startLevel(9);
		// Starting level 9 again shows no tip, because each tip shows only once.
		assertFalse((Boolean) Midlet.get(play, "tipShown"));
	}

	@Test
	public void theFirstLevelOfANewAreaOpensWithItsIntro() throws Exception {
		Midlet.toMainMenu();
		PuzzleGame.unlockedLevel = PuzzleGame.currentLevel = 4;
		PuzzleGame.streak = 1;
		PuzzleGame.musicOn = 0;
		Midlet.press(Midlet.SOFT_RIGHT);
		Midlet.waitForState(6);
		Midlet.choose(1);
		Midlet.waitForState(11);
		Midlet.choose(0);
		Midlet.waitFor("the level map", () -> Midlet.screen().getClass() == PuzzleGame.class);
		GameScreen2 play = Midlet.play();
		Midlet.press(Midlet.FIRE);
		// Level 4 opens with the area's intro, state 12, before play begins in state 0.
		Midlet.waitFor("the area intro", () -> Midlet.screen() == play && Midlet.state() == 12);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(0);
	}

	@Test
	public void sixTurnsOfTheHexagonGiveTheBoardBack() throws Exception {
		// Step 5 maps each cell to itself. Step 0 moves a cell only if its hex distance from (7,
		// 7) is between 1 and 5, so the centre and the corners stay put.
		GameScreen2 play = Midlet.play();
		for (int col = 0; col < 15; col++) {
			for (int row = 0; row < 15; row++) {
				assertEquals(col + 15 * row, Midlet.call(play, "tileAt", col, row, 5));
				int once = (Integer) Midlet.call(play, "tileAt", col, row, 0);
				// The row's offset grid is turned into axial coordinates: col 2, row 7 gives x = 2
				// - 3 - 4 = -5, a distance of max(5, 0, 5) = 5, so that cell turns, while (7, 7)
				// gives 0 and does not.
				int x = col - (row - (row & 1)) / 2 - 4;
				int distance = Math.max(Math.abs(x), Math.max(Math.abs(row - 7), Math.abs(x + row - 7)));
				assertEquals(once != col + 15 * row, distance <= 5 && distance > 0);
			}
		}
	}

	private static int[][] board() {
		int[][] codes = new int[15][15];
		for (int col = 0; col < 15; col++) {
			for (int row = 0; row < 15; row++) {
				codes[col][row] = Midlet.cell(col, row).valueCode & 0x7fff;
			}
		}
		return codes;
	}

	/** Fires the shot that fills the centre's meter, as four shots before it would have, and waits for its action. */
	private static void fillTheMeter(GameScreen2 play) throws Exception {
		// Four shots are counted as already made, so the next shot fills the meter.
		Midlet.set(play, "centreMeter", 4);
		Midlet.fire();
	}

	@Test
	public void aFullMeterSendsTheCentresThreeBallsDownTheRoutes() throws Exception {
		GameScreen2 play = Midlet.startLevel(12);
		// bonusCount gives the centre's mode: 0 on level 12, 1 on 15, 2 on 18 and 3 on 21.
		assertEquals(0, Midlet.get(play, "bonusCount"));
		fillTheMeter(play);
		for (String ball : new String[] {"ballA", "ballB", "ballC"}) {
			// Each of the three balls holds a coloured piece.
			assertNotEquals(0, Midlet.colour((PuzzleGame) Midlet.get(play, ball)));
		}
	}

	@Test
	public void aFullMeterMarksTargetsInTheCentresSecondMode() throws Exception {
		GameScreen2 play = Midlet.startLevel(18);
		assertEquals(2, Midlet.get(play, "bonusCount"));
		fillTheMeter(play);
		int targets = 0;
		for (int col = 2; col < 13; col++) {
			for (int row = 2; row < 13; row++) {
				targets += field(Midlet.cell(col, row), 7) == 2 ? 1 : 0;
			}
		}
		assertTrue(targets > 0);
	}

	@Test
	public void aFullMeterPushesThreeFiftyPointPiecesInTheCentresFirstMode() throws Exception {
		GameScreen2 play = Midlet.startLevel(15);
		assertEquals(1, Midlet.get(play, "bonusCount"));
		fillTheMeter(play);
		for (String route : new String[] {"routeA", "routeB", "routeC"}) {
			// The first cell of each route gets overlay 5, the fifty-point piece.
			int head = ((int[]) Midlet.get(play, route))[0];
			assertEquals(5, field(Midlet.cell(head % 15, head / 15), 7));
		}
	}

	@Test
	public void theBeamOfTheCentresThirdModeAimsAndShootsByItself() throws Exception {
		GameScreen2 play = Midlet.startLevel(21);
		assertEquals(3, Midlet.get(play, "bonusCount"));
		Midlet.set(play, "cycleIndex", 13); // the meter fills on the fourteenth shot
		Midlet.press(Midlet.FIRE);
		// aimMode 1 is the beam taking aim, and childOffsets[0] holds the angle it aims for;
		// aimMode 4 is its shot.
		Midlet.waitFor("the beam", () -> (Integer) Midlet.get(play, "aimMode") == 1);
		int aim = ((int[]) Midlet.get(play, "childOffsets"))[0];
		Midlet.waitFor("its shot", () -> (Integer) Midlet.get(play, "aimMode") == 4);
		Midlet.waitReady();
		// After the shot the aim is cleared to -1.
		assertEquals(-1, ((int[]) Midlet.get(play, "childOffsets"))[0]);
		// The cannon ends within 11435, five turn steps of 2287, of the beam's aim.
		assertTrue(Math.abs(((PuzzleGame) Midlet.get(play, "board")).scrollY - aim) <= 11435);
		// The meter shot and the beam's own shot together move cycleIndex from 13 to 15.
		assertEquals(15, Midlet.get(play, "cycleIndex"));
		assertFalse((Boolean) Midlet.get(play, "bonusEnabled"));
	}

	@Test
	public void theSixthShotIntoTheCentresSlotsWinsWithItsBonus() throws Exception {
		GameScreen2 play = Midlet.startLevel(21);
		Midlet.loadColour(1); // beside no cell of its colour: no match points
		// 128 is column 128 % 15 = 8 and row 128 / 15 = 8, one of the centre's slots.
		assertEquals(128, Midlet.landing());
		// Five shots into the slots are counted as made, so this shot is the sixth.
		Midlet.set(play, "continues", 5);
		int score = (Integer) Midlet.get(play, "score");
		Midlet.press(Midlet.FIRE);
		Midlet.waitForState(20);
		assertEquals(6, Midlet.get(play, "continues"));
		// The win adds 5000 plus (7 - 2) * 1000, which is 10000 in all.
		assertEquals(score + 5000 + (7 - 2) * 1000, Midlet.get(play, "score"));
		assertEquals(22, PuzzleGame.unlockedLevel);
	}

	@Test
	public void theDangerRingShrinksWhenTheHandIsRefilled() throws Exception {
		GameScreen2 play = Midlet.startLevel(18);
		// the hand as after its shots, with the cannon's piece its last: a colour that no cell beside its landing
		// has, so that nothing drops and falls back into the hand
		int at = Midlet.landing();
		// The colour chosen must be on the board, since its count is above zero, and must not be
		// beside the landing.
		java.util.List<Integer> beside = new java.util.ArrayList<Integer>();
		for (PuzzleGame cell : (PuzzleGame[]) Midlet.call(play, "neighborsOf", at % 15, at / 15)) {
			if (cell != null) {
				beside.add(Midlet.colour(cell));
			}
		}
		int[] counts = (int[]) Midlet.get(play, "colorCounts");
		int colour = 1;
		while (counts[colour - 1] == 0 || beside.contains(colour)) {
			colour++;
		}
		Midlet.loadColour(colour);
		((PuzzleGame) Midlet.get(play, "handPiece")).frameIndex = 0;
		Midlet.press(Midlet.FIRE); // a cell left on the new ring loses
		// Emptying the hand with this shot sets off the refill, which raises cycles to 2 and
		// leaves 6 in cyclesLeft.
		Midlet.waitFor("the refill", () -> (Integer) Midlet.get(play, "cycles") == 2);
		assertEquals(2, Midlet.get(play, "cycles"));
		assertEquals(6, Midlet.get(play, "cyclesLeft"));
		for (int col = 0; col < 14; col++) {
			for (int row = 0; row < 14; row++) {
				int x = col - (row - (row & 1)) / 2 - 4;
				int distance = Math.max(Math.abs(x), Math.max(Math.abs(row - 7), Math.abs(x + row - 7)));
				// After the refill, a cell is marked exactly when its hex distance from (7, 7) is
				// 5, using the same distance as the turning test.
				assertEquals(col + "," + row, distance == 5, Midlet.cell(col, row).lastIndex != -1);
			}
		}
	}

	@Test
	public void aCellOnARouteMovesToTheNextCellOfItsRoute() throws Exception {
		GameScreen2 play = Midlet.startLevel(12);
		int[] route = (int[]) Midlet.get(play, "routeA");
		PuzzleGame cell = Midlet.cell(route[2] % 15, route[2] / 15);
		PuzzleGame next = Midlet.cell(route[3] % 15, route[3] / 15);
		// Hiding the MIDlet stops the game's logic, so nothing else moves the cell while it is
		// checked.
		ObrBT.instance.gameScreen.hideNotify();
		// A move done on route step 2 sends the cell to step 3: its new position is the next
		// cell's selectedLevel and frameIndex.
		Midlet.call(play, "onMoveDone", cell, 1);
		assertEquals(next.selectedLevel, cell.posX);
		assertEquals(next.frameIndex, cell.posY);
		// The cell is sent back to its own place before the MIDlet is shown again.
		cell.setTarget(cell.selectedLevel, cell.frameIndex);
		ObrBT.instance.gameScreen.showNotify();
		Midlet.toMainMenu();
	}
}
