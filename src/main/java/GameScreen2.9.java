import javax.microedition.lcdui.Image;

final class GameScreen2 extends PuzzleGame {
    public static final int CELL_SIZE;
    public static final int BOARD_OFFSET;

    private static int baseOffset = -6;
    private static int leftFrameA;
    private static int leftFrameB;
    private static int leftFrameC;
    private static int leftFrameD;
    private static int rightFrameA;
    private static int rightFrameB;
    private static int rightFrameC;
    private static int scrollXTile;
    private static int mode2;
    private static int offsetXNeg;
    private static int downFrame;
    private static int downFrameAlt;
    private static int focusRow;
    private static int focusPos;
    private static int endMarker;
    private static int[] menuItems;
    public static int activeSlot;
    public static boolean soundOn;
    public static boolean paused;
    public static boolean cheatHeap;
    public static Image background;
    static int animationThreshold;

    // game-state fields
    private int score;
    private int cursorY;
    private int coinCount;
    private int gemCount;
    private PuzzleGame anchor;
    private boolean dirty;
    private boolean animating;
    private int hitX;
    private int hitY;
    private int hitFrame;
    private int counter;
    private boolean dirty3;
    private boolean blinkOn2;
    private int idleTicks;
    private boolean finished2;
    private boolean flipY;
    private int alignX;
    private int alignY;
    private int introStep;
    private byte[][] dialogLines;
    private byte[] cachedData;
    private int frameIndex2;
    private int baseX2;
    private int baseY2;
    private int bonusCount;
    private int[] bonusSlots;
    private PuzzleGame[] childActors;
    private int childCount;
    private int[] childOffsets;
    private int anchorX;
    private int countdown;
    private int groupEnd;
    private boolean groupVisible;
    private boolean groupActive;
    private boolean hitEnabled;
    private boolean hitFlag;
    private int state;
    private GameScreen host2;
    private int[] pathStack = new int[4];
    private int pathDepth;
    private int flag;
    private int animFrame;
    private int endDelay;
    private int bannerCode;
    private int bonusMeter;
    private int levelBonus;
    private int moveY;
    private int savedDx;
    private int beatCount;
    private boolean animating2;
    private boolean hasPreview;
    private boolean ghostMode;
    private int clearTicks;
    private int level;
    private boolean dialogOpen;
    private boolean autoFire;
    private int animFrame2;
    private int cycleIndex;
    private boolean bonusEnabled = true;
    private int aimMode;
    private int continues;
    private boolean needsRedraw2;
    private int carry;
    private int[] highScores;

    // in-game entities
    private PuzzleGame[][] cells;        // 15×15 grid
    private boolean[][] visited;       // 15×15 flag grid
    private PuzzleGame cursor;
    private PuzzleGame ballA;
    private PuzzleGame ballB;
    private PuzzleGame ballC;

    private PuzzleGame extraPiece;

    private PuzzleGame[] path;
    private PuzzleGame[] enemies;

    private int bulletCount;
    private int enemyCount;
    private boolean shooting;

    private PuzzleGame nearestCell;
    private int dirtyFlags;
    private PuzzleGame handPiece;
    private PuzzleGame board;
    private int[] pathX;
    private int[] pathY;
    private int[] pathDist;
    private int[] angleTable;
    private int[] colorTable;
    private int[] alphaTable;
    private boolean active2;
    private boolean defeat;
    private boolean bonusAwarded;
    private int comboTimer;
    private int multiplier;
    private int delay2;
    private int rotationTicks;
    private int cycles;
    private int cyclesLeft;

    @Override
    protected final void onTimer(long ms) {
        // State gate: states 1 through 7 do nothing on a tick. State 0 runs normal play, 8 through
        // 11 run the ending sequence, 13 runs the delayed screen load, and any other value of 12
        // or more falls into the play branch.
        int s = state;
        if (s != 0 && s < 8) return;
        if (s != 13) {
            if (s != 8) {
                if (s >= 9 && s <= 11) {
                    // In states 9 to 11 every cell in rows 0 to 13 of all 15 columns is ticked, so
                    // the ending animation keeps moving while the play logic below is skipped. Row
                    // 14 is never ticked here.
                    for (int row = 0; row < 14; row++)
                        for (int col = 0; col < 15; col++) {
                            cells[col][row].tick();
                            cells[col][row].updatePhysics();
                        }
                }
                int i;
                int j;
                // This is the same test as states 9, 10 and 11 above, so play logic runs only in
                // state 0 or state 12 and above.
                if ((state != 9) && (state != 10) && (state != 11)) {
                    animFrame++;

                    // The blink toggle flips every third qualifying tick. It needs a non-negative
                    // bonusCount, animFrame2 of at least 5 and state 0.
                    if ((bonusCount >= 0) && (animFrame2 >= 5) && (state == 0)) {
                        idleTicks++;
                        if (idleTicks >= 3) {
                            idleTicks = 0;
                            blinkOn2 = !blinkOn2;
                        }

                    }

                    // The idle counter runs only while nothing else is in progress. Any pending
                    // effect, resolution, rotation or aim phase resets it, so commitMoves and the
                    // hint below fire only after uninterrupted idle ticks.
                    if ((state != 0) || (bonusAwarded) || (defeat) || (active2) || (aimMode != 0)) {
                        animFrame = 0;
                    } else {
                        // At 50 idle ticks the moves are committed and the counter restarts. At 20
                        // it marks the hint cell and its free neighbours. Both checks read the
                        // value after the increment above.
                        if (animFrame == 50) {
                            commitMoves(true);
                            animFrame = 0;
                        }

                        if ((animFrame == 20) && (nearestCell != null)) {
                            PuzzleGame[] neighbors = neighborsOf(nearestCell.spawnX, nearestCell.spawnY);
                            // The three extracted fields must all be zero for a cell to take the
                            // hint mark. A cell carrying any of those bits never gets jumping set
                            // here.
                            int NeighborDockA = PuzzleGame.extractBits(nearestCell.getCode(), 28672);
                            int NeighborDockB = PuzzleGame.extractBits(nearestCell.getCode(), 3072);
                            int NeighborDockC = PuzzleGame.extractBits(nearestCell.getCode(), 7);
                            if ((NeighborDockA == 0) && (NeighborDockB == 0) && (NeighborDockC == 0)) {
                                visited[nearestCell.spawnX][nearestCell.spawnY] = true;
                                nearestCell.jumping = true;
                            }

                            for (i = 0; i < neighbors.length; i++) {
                                if (neighbors[i] != null) {
                                    NeighborDockA = PuzzleGame.extractBits(neighbors[i].getCode(), 28672);
                                    NeighborDockB = PuzzleGame.extractBits(neighbors[i].getCode(), 3072);
                                    NeighborDockC = PuzzleGame.extractBits(neighbors[i].getCode(), 7);
                                    // Neighbours get the same zero-field test, and must also be
                                    // inactive and hold a non-zero valueCode. neighborsOf may
                                    // return null entries, so each one is checked first.
                                    if ((!neighbors[i].active) && (neighbors[i].valueCode != 0) && (NeighborDockA == 0) && (NeighborDockB == 0) && (NeighborDockC == 0)) {
                                        visited[neighbors[i].spawnX][neighbors[i].spawnY] = true;
                                        neighbors[i].jumping = true;
                                    }

                                }

                            }

                            // Bit 1 of dirtyFlags is set whenever cells gain marks in visited, on
                            // this path and on the others below.
                            dirtyFlags |= 1;
                        }

                    }

                    // Only the inner band of rows and columns 1 to 13 is ticked during play. The
                    // outer ring of the 15×15 grid is left alone.
                    for (int row = 1; row < 14; row++)
                        for (int col = 1; col < 14; col++) {
                            cells[col][row].tick();
                            cells[col][row].updatePhysics();
                        }

                    boolean life = false;
                    ballA.tick();
                    ballA.updatePhysics();
                    ballB.tick();
                    ballB.updatePhysics();
                    ballC.tick();
                    ballC.updatePhysics();
                    int aimCenter = 0;
                    if (aimMode != 0) {
                        if (aimMode == 1) {
                            // childCount counts ticks of the aim phase. In cases 0 and 1 it paces
                            // the launch: one step every 3 ticks, for up to angleTable.length * 3
                            // ticks.
                            childCount++;

                            switch (bonusCount) {
                                case 0:
                                case 1: {
                                    boolean abort = false;
                                    int itr = 0;
                                    // Each table entry packs a grid cell as col + 15 * row. For
                                    // example 97 gives column 97 % 15 = 7 and row 97 / 15 = 6. The
                                    // shift waits until no ball and no table cell still has a
                                    // pendingMove.
                                    for (itr = 0; itr < angleTable.length; itr++) {
                                        int i1 = angleTable[itr] % 15;
                                        int j1 = angleTable[itr] / 15;
                                        int i2 = colorTable[itr] % 15;
                                        int j2 = colorTable[itr] / 15;
                                        int k2 = alphaTable[itr] % 15;
                                        int l2 = alphaTable[itr] / 15;
                                        if ((ballA.pendingMove) || (ballB.pendingMove) || (ballC.pendingMove) || (cells[i1][j1].pendingMove) || (cells[i2][j2].pendingMove) || (cells[k2][l2].pendingMove)) {
                                            abort = true;
                                            break;
                                        }
                                    }
                                    // Each of the three tables is shifted like a queue. Its first
                                    // cell takes the ball's value and every later cell takes its
                                    // predecessor's old contents, saved in the spare fields. The
                                    // shift stops at the first cell that was empty, so one empty
                                    // slot absorbs the push.
                                    if (!abort) {
                                        childCount = 0;
                                        groupActive = false;
                                        hitEnabled = false;
                                        hitFlag = false;
                                        i = angleTable[0] % 15;
                                        j = angleTable[0] / 15;
                                        // Before a cell is overwritten, its current position and
                                        // state are copied to posX/posY and the spare fields. The
                                        // next cell in the chain reads from those copies, so this
                                        // copy must come before the valueCode assignment.
                                        cells[i][j].posX = cells[i][j].selectedLevel;
                                        cells[i][j].posY = cells[i][j].frameIndex;
                                        cells[i][j].spareD = cells[i][j].valueCode;
                                        cells[i][j].spareF = cells[i][j].animMode;
                                        cells[i][j].animDelay = cells[i][j].cycle;
                                        cells[i][j].spareA = cells[i][j].animTick;
                                        cells[i][j].valueCode = ballA.valueCode;
                                        cells[i][j].animMode = 0;
                                        // If the head cell was empty, the ball simply fills it and
                                        // nothing further is pushed.
                                        if (cells[i][j].spareD != 0) {
                                            for (int k = 1; k < angleTable.length; k++) {
                                                i = angleTable[k] % 15;
                                                j = angleTable[k] / 15;
                                                int k1 = angleTable[(k - 1)] % 15;
                                                int l1 = angleTable[(k - 1)] / 15;
                                                cells[i][j].posX = cells[i][j].selectedLevel;
                                                cells[i][j].posY = cells[i][j].frameIndex;
                                                cells[i][j].spareD = cells[i][j].valueCode;
                                                cells[i][j].spareF = cells[i][j].animMode;
                                                cells[i][j].animDelay = cells[i][j].cycle;
                                                cells[i][j].spareA = cells[i][j].animTick;
                                                // The value comes from the predecessor's spare copy,
                                                // not its live field, because the predecessor has
                                                // already been overwritten in this pass.
                                                cells[i][j].valueCode = cells[k1][l1].spareD;
                                                cells[i][j].animMode = cells[k1][l1].spareF;
                                                cells[i][j].cycle = cells[k1][l1].animDelay;
                                                cells[i][j].animTick = cells[k1][l1].spareA;
                                                // Breaks after filling a cell that was previously
                                                // empty. Cells further along the table keep their
                                                // contents.
                                                if (cells[i][j].spareD == 0)
                                                    break;
                                            }
                                        }
                                        i = colorTable[0] % 15;
                                        j = colorTable[0] / 15;
                                        cells[i][j].posX = cells[i][j].selectedLevel;
                                        cells[i][j].posY = cells[i][j].frameIndex;
                                        cells[i][j].spareD = cells[i][j].valueCode;
                                        cells[i][j].spareF = cells[i][j].animMode;
                                        cells[i][j].animDelay = cells[i][j].cycle;
                                        cells[i][j].spareA = cells[i][j].animTick;
                                        cells[i][j].valueCode = ballB.valueCode;
                                        cells[i][j].animMode = 0;
                                        if (cells[i][j].spareD != 0) {
                                            for (int k = 1; k < colorTable.length; k++) {
                                                i = colorTable[k] % 15;
                                                j = colorTable[k] / 15;
                                                int k1 = colorTable[(k - 1)] % 15;
                                                int l1 = colorTable[(k - 1)] / 15;
                                                cells[i][j].posX = cells[i][j].selectedLevel;
                                                cells[i][j].posY = cells[i][j].frameIndex;
                                                cells[i][j].spareD = cells[i][j].valueCode;
                                                cells[i][j].spareF = cells[i][j].animMode;
                                                cells[i][j].animDelay = cells[i][j].cycle;
                                                cells[i][j].spareA = cells[i][j].animTick;
                                                cells[i][j].valueCode = cells[k1][l1].spareD;
                                                cells[i][j].animMode = cells[k1][l1].spareF;
                                                cells[i][j].cycle = cells[k1][l1].animDelay;
                                                cells[i][j].animTick = cells[k1][l1].spareA;
                                                if (cells[i][j].spareD == 0)
                                                    break;
                                            }
                                        }
                                        i = alphaTable[0] % 15;
                                        j = alphaTable[0] / 15;
                                        cells[i][j].posX = cells[i][j].selectedLevel;
                                        cells[i][j].posY = cells[i][j].frameIndex;
                                        cells[i][j].spareD = cells[i][j].valueCode;
                                        cells[i][j].spareF = cells[i][j].animMode;
                                        cells[i][j].animDelay = cells[i][j].cycle;
                                        cells[i][j].spareA = cells[i][j].animTick;
                                        cells[i][j].valueCode = ballC.valueCode;
                                        cells[i][j].animMode = 0;
                                        if (cells[i][j].spareD != 0) {
                                            for (int k = 1; k < alphaTable.length; k++) {
                                                i = alphaTable[k] % 15;
                                                j = alphaTable[k] / 15;
                                                int k1 = alphaTable[(k - 1)] % 15;
                                                int l1 = alphaTable[(k - 1)] / 15;
                                                cells[i][j].posX = cells[i][j].selectedLevel;
                                                cells[i][j].posY = cells[i][j].frameIndex;
                                                cells[i][j].spareD = cells[i][j].valueCode;
                                                cells[i][j].spareF = cells[i][j].animMode;
                                                cells[i][j].animDelay = cells[i][j].cycle;
                                                cells[i][j].spareA = cells[i][j].animTick;
                                                cells[i][j].valueCode = cells[k1][l1].spareD;
                                                cells[i][j].animMode = cells[k1][l1].spareF;
                                                cells[i][j].cycle = cells[k1][l1].animDelay;
                                                cells[i][j].animTick = cells[k1][l1].spareA;
                                                if (cells[i][j].spareD == 0)
                                                    break;
                                            }
                                        }
                                        // Bit 2 of dirtyFlags is set after a bulk change of cell
                                        // contents. The aim phase then ends. planPath runs only if
                                        // checkEnd reports the game is not over; otherwise the
                                        // tick returns at once.
                                        dirtyFlags |= 2;
                                        animFrame2 = 0;
                                        aimMode = 0;
                                        if (!checkEnd()) {
                                            planPath();
                                        } else
                                            return;
                                    } else if ((childCount % 3 == 0) && (childCount < angleTable.length * 3)) {
                                        itr = childCount / 3;
                                        i = angleTable[itr] % 15;
                                        j = angleTable[itr] / 15;
                                        int i1 = colorTable[itr] % 15;
                                        int j1 = colorTable[itr] / 15;
                                        int k1 = alphaTable[itr] % 15;
                                        int l1 = alphaTable[itr] / 15;
                                        // Once a table reaches an empty cell, its latch
                                        // (groupActive, hitEnabled or hitFlag) is set, and no
                                        // later cell in that table gets a launch velocity this
                                        // round.
                                        if ((!groupActive) && (cells[i][j].valueCode != 0)) {
                                            cells[i][j].timer = 0;
                                            // Odd and even steps use different velocity pairs, so
                                            // consecutive cells of a table alternate direction.
                                            // The third table tests parity the other way round
                                            // from the first two.
                                            if (itr % 2 != 0) {
                                                cells[i][j].velocityX = downFrame;
                                                cells[i][j].velocityY = downFrameAlt;
                                            } else {
                                                cells[i][j].velocityX = offsetXNeg;
                                                cells[i][j].velocityY = 0;
                                            }
                                        } else
                                            groupActive = true;
                                        if ((!hitEnabled) && (cells[i1][j1].valueCode != 0)) {
                                            cells[i1][j1].timer = 0;
                                            if (itr % 2 != 0) {
                                                cells[i1][j1].velocityX = leftFrameB;
                                                cells[i1][j1].velocityY = leftFrameD;
                                            } else {
                                                cells[i1][j1].velocityX = leftFrameA;
                                                cells[i1][j1].velocityY = leftFrameC;
                                            }
                                        } else
                                            hitEnabled = true;
                                        if ((!hitFlag) && (cells[k1][l1].valueCode != 0)) {
                                            cells[k1][l1].timer = 0;
                                            if (itr % 2 == 0) {
                                                cells[k1][l1].velocityX = rightFrameA;
                                                cells[k1][l1].velocityY = rightFrameC;
                                            } else {
                                                cells[k1][l1].velocityX = rightFrameB;
                                                cells[k1][l1].velocityY = 0;
                                            }
                                        } else {
                                            hitFlag = true;
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    // In case 2 childCount ends the phase at exactly 63 ticks. At
                                    // tick 9 the chosen actors are switched to state 8, a while
                                    // before they are re-encoded and released.
                                    if (childCount == 63) {
                                        for (i = 0; i < childActors.length; i++) {
                                            if (childActors[i] != null) {
                                                // Two bit groups of valueCode are cleared first. The
                                                // OR below then cannot mix with old contents.
                                                childActors[i].valueCode &= ~0x78000;
                                                childActors[i].valueCode &= ~0x780000;
                                                int num = PuzzleGame.extractBits(childActors[i].valueCode, 120);
                                                // Shift binds looser than minus, so this is (num -
                                                // 1) << 15. With num = 3 the field gets 2.
                                                childActors[i].valueCode |= (0 + num - 1 << 15);
                                                childActors[i].valueCode |= (7 << 19);
                                                childActors[i].valueCode |= (0 + num - 1 << 23);
                                                childActors[i].valueCode |= 2;
                                                setState(2, childActors[i]);
                                                // Each slot is nulled after release, so the array is
                                                // empty for the next selection in case 2.
                                                childActors[i] = null;
                                            }
                                        }

                                        childCount = 0;
                                        dirtyFlags |= 2;
                                        animFrame2 = 0;
                                        aimMode = 0;
                                        planPath();
                                    } else if (childCount == 9) {
                                        for (i = 0; i < childActors.length; i++)
                                            if (childActors[i] != null)
                                                setState(8, childActors[i]);
                                    }

                                    break;
                                case 3:
                                    // In case 3 countdown rises by a fixed step per tick until it
                                    // passes board.selectedLevel. The phase then becomes 3 and the
                                    // group is shown.
                                    countdown += 327680;
                                    if (countdown > board.selectedLevel) {
                                        aimMode = 3;
                                        groupVisible = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (aimMode == 2) {
                            i = 0;
                            while ((i < childOffsets.length) && (childOffsets[i] == -1)) i++;
                            if (i == childOffsets.length) {
                                aimMode = 4;
                                return;
                            }

                            board.adjustScroll(11435, groupEnd);
                            // Scrolling leaves phase 2 once scrollY leaves the window between
                            // those two bounds.
                            if ((board.scrollY < 238763) || (board.scrollY > 388898)) {
                                groupVisible = true;
                                aimMode = 3;
                            }

                        }

                        if ((aimMode == 3) && (groupVisible)) {
                            i = 0;
                            while ((i < childOffsets.length) && (childOffsets[i] == -1)) i++;
                            // A target offset counts as reached within ±11435 of scrollY. It is
                            // then consumed (set to -1) and a new shot path is built. This block
                            // assumes at least one offset is not -1; phase 3 is entered only after
                            // phase 2 checked that.
                            if ((board.scrollY >= childOffsets[i] - 11435) && (board.scrollY <= childOffsets[i] + 11435)) {
                                childOffsets[i] = -1;
                                groupVisible = false;
                                i = 0;
                                planPath();
                                // The path arrays are sized from enemyCount as planPath left it,
                                // and pathDist[0] stays 0. For i > 0, pathDist[i] adds the scaled
                                // step length to pathDist[i - 1], so the last entry is the total
                                // length.
                                pathX = new int[enemyCount];
                                pathY = new int[enemyCount];
                                pathDist = new int[enemyCount];
                                for (; i < enemyCount; i++) {
                                    PuzzleGame c = path[i];
                                    pathX[i] = c.originX;
                                    pathY[i] = c.scrollY;
                                    if (i <= 0) continue;
                                    int i1 = pathX[i] - pathX[(i - 1)];
                                    int j1 = pathY[i] - pathY[(i - 1)];
                                    // The squares are taken in long and shifted down 16 bits
                                    // before fixedSqrt. This keeps 16.16 products from overflowing
                                    // int. The /5 scales the segment length.
                                    int c2x = PuzzleGame.fixedSqrt(((long) i1 * i1 >> 16) + ((long) j1 * j1 >> 16)) / 5;
                                    pathDist[i] = (c2x + pathDist[(i - 1)]);
                                }

                                multiplier = 0;
                                comboTimer = 0;
                                // The cursor takes the board's pending value and the board is
                                // refilled from handPiece. The order matters because pollValue
                                // reads the value before setValue replaces it.
                                cursor.valueCode = board.pollValue();
                                int c = handPiece.nextValue();
                                board.setValue(c);
                                dirtyFlags |= 4;
                                needsRedraw2 = true;
                            } else {
                                // Scrolling direction is chosen by which side of the target
                                // scrollY lies on. -3 and -4 are the same codes adjustScroll
                                // receives from bannerCode.
                                if (board.scrollY > childOffsets[i]) groupEnd = -3;
                                else groupEnd = -4;
                                board.adjustScroll(11435, groupEnd);
                            }
                        }

                        if (aimMode == 4) {
                            countdown -= 327680;
                            // Phase 4 counts down until it drops below the centre cell's posY. It
                            // then clears the phase and sets aimCenter, so planPath runs below.
                            if (countdown < cells[7][7].posY) {
                                bonusEnabled = false;
                                animFrame2 = 0;
                                dirtyFlags |= 2;
                                delay2 = 13725;
                                aimMode = 0;
                                aimCenter = 1;
                            }
                        }
                    }

                    if (!ghostMode) {
                        if (animating2) {
                            // Cell indices from pixelToCell use the same col + 15 * row packing. A
                            // moving piece that leaves columns 2 to 13 or rows below 2 stops and
                            // starts resolution.
                            int c = pixelToCell(levelBonus >> 16, moveY >> 16);
                            if ((c % 15 > 13) || (c % 15 < 2) || (c / 15 < 2)) {
                                animating2 = false;
                                shooting = true;
                                defeat = true;
                            } else {
                                int q1 = pixelToCell(levelBonus >> 16, moveY >> 16);
                                levelBonus += savedDx;
                                moveY += beatCount;

                                // The position is stepped until it enters a different cell from
                                // q1. A whole cell may be crossed only if one step is larger than
                                // a cell.
                                for (c = pixelToCell(levelBonus >> 16, moveY >> 16);
                                     (c % 15 == q1 % 15) && (c / 15 == q1 / 15); c = pixelToCell(levelBonus >> 16, moveY >> 16)) {
                                    levelBonus += savedDx;
                                    moveY += beatCount;
                                }

                                // In mode2 == 2 the centre cell at (7, 7) is never hit. Any other
                                // non-empty cell inside the band is marked, finished and given an
                                // effect.
                                if (((mode2 != 2) || (c % 15 != 7) || (c / 15 != 7)) && (c % 15 <= 13) && (c % 15 >= 2) && (c / 15 >= 2) && (cells[(c % 15)][(c / 15)].getCode() != 0)) {
                                    visited[(c % 15)][(c / 15)] = true;
                                    cells[(c % 15)][(c / 15)].finished = true;
                                    bonusAwarded = true;
                                    applyEffect(cells[(c % 15)][(c / 15)], 0);
                                    dirtyFlags |= 1;
                                }

                            }

                        }

                        int i1;
                        int q1;
                        int landedCount = 0;
                        if (hasPreview) {
                            // The preview timer counts down by a fixed step each tick. Once
                            // negative it resolves the held piece; until then interpolate animates
                            // it.
                            multiplier -= 3276800;
                            comboTimer = multiplier;
                            if (comboTimer < 0) {
                                int token = PuzzleGame.extractBits(cursor.valueCode, 896);
                                int modFlags = PuzzleGame.extractBits(cursor.valueCode, 28672);
                                // A token of 1 with no flag bits adds 3 to bonusMeter, capped at
                                // 9, and replaces the board value. Otherwise the cursor value, or
                                // a fixed default if it is empty, goes back to the board.
                                if ((token == 1) && (modFlags == 0)) {
                                    bonusMeter += 3;
                                    bonusMeter = bonusMeter > 9 ? 9 : bonusMeter;
                                    dirtyFlags |= 16;
                                    int next = handPiece.nextValue();
                                    board.setValue(next);
                                    loadSoundData(1);
                                    dirtyFlags |= 4;
                                } else if (cursor.valueCode != 0) {
                                    board.setValue(cursor.valueCode);
                                } else {
                                    board.setValue(2756264);
                                }
                                hasPreview = false;
                                dialogOpen = true;
                                defeat = true;
                                shooting = true;
                            } else {
                                interpolate(multiplier);
                            }
                        }

                        int i1x;
                        if (bonusAwarded) {
                            // Scans rows 2 to 13 and columns 2 to 12. Note the column bound
                            // differs from the row bound.
                            for (i1 = 2; i1 < 14; i1++) {
                                for (i1x = 2; i1x < 13; i1x++) {
                                    if (cells[i1x][i1].landed) {
                                        landedCount++;
                                        // Landed cells are cleared only after they fall past
                                        // animationThreshold. landedCount still counts those above
                                        // it, which keeps bonusAwarded set until all have fallen.
                                        if (cells[i1x][i1].posY > animationThreshold) {
                                            q1 = PuzzleGame.extractBits(cells[i1x][i1].getCode(), 896);
                                            if ((q1 != 0) && (PuzzleGame.extractBits(cells[i1x][i1].getCode(), 28672) == 0)) {
                                                if ((!cells[i1x][i1].finished) && (PuzzleGame.extractBits(cells[i1x][i1].getCode(), 28672) == 0)) {
                                                    loadSoundData(q1);
                                                    if (q1 != 1) {
                                                        PuzzleGame h = handPiece;
                                                        PuzzleGame parent = board.parent;
                                                        if (parent.getCode() != 0) {
                                                            // Walks handPiece.children from frameIndex - 2 down
                                                            // to 1. Each non-empty child moves one slot up,
                                                            // which frees slot 0 for the parent's old code. The
                                                            // walk runs high to low so no entry is overwritten
                                                            // before it is moved.
                                                            for (int rem = h.frameIndex - 2; rem > 0; rem--) {
                                                                int code = PuzzleGame.extractBits(896, h.children[rem].getCode());
                                                                if (code != 0) {
                                                                    h.children[(rem + 1)].valueCode = h.children[rem].getCode();
                                                                    h.children[rem].encodeFrame(0);
                                                                }
                                                            }
                                                            // frameIndex grows by one but never past
                                                            // children.length.
                                                            if (h.frameIndex < h.children.length)
                                                                h.frameIndex++;
                                                            h.children[0].valueCode = parent.getCode();
                                                        }
                                                        board.parent.valueCode = cells[i1x][i1].getCode();
                                                    } else {
                                                        bonusMeter += 3;
                                                        bonusMeter = bonusMeter > 9 ? 9 : bonusMeter;
                                                        dirtyFlags |= 16;
                                                    }
                                                }
                                                // A cleared cell goes back to its grid home position
                                                // before being emptied and reset.
                                                cells[i1x][i1].posY = tileToFixed(i1);
                                                cells[i1x][i1].posX = scaleFixed(i1x, i1);
                                                cells[i1x][i1].valueCode = 0;
                                                cells[i1x][i1].reset();
                                                dirtyFlags |= 4;
                                            }
                                        }
                                    }
                                }
                            }
                            if (landedCount == 0)
                                bonusAwarded = false;
                        }

                        // After three ticks, a non-zero bannerCode scrolls the board faster as
                        // flag grows. For example flag 10 gives a step of 4574 * 3.
                        if ((bannerCode == -3) || (bannerCode == -4)) {
                            alignX++;
                            if (alignX >= 3) {
                                board.adjustScroll(4574 * (flag / 5 + 1), bannerCode);
                                flag++;
                                if ((!animating2) && (!needsRedraw2) && (!bonusAwarded) && (!defeat) &&
                                        (!active2) && (aimMode == 0)) {
                                    life = true;
                                }
                            }
                        }

                        // A path is rebuilt only outside the active aim phases 2 to 4.
                        if (((life) || (aimCenter != 0)) &&
                                (aimMode < 2)) {
                            planPath();
                        }

                        if (defeat) {
                            boolean f = true;

                            // Resolution waits until every queued enemy entry is empty. The queue
                            // is then cleared.
                            for (i1 = 0; i1 < bulletCount; i1++) {
                                if (enemies[i1].getCode() != 0) {
                                    f = false;
                                    break;
                                }
                            }
                            if (f) {
                                for (i1 = 0; i1 < bulletCount; i1++) {
                                    enemies[i1] = null;
                                }
                                if (shooting) {
                                    clearMarks();
                                    // Reachability is seeded from row 2 in normal modes and from
                                    // the centre cell in mode2 == 2. Every non-empty cell left
                                    // unmarked is then dropped.
                                    if (mode2 != 2) {
                                        for (i1 = 2; i1 < 13; i1++)
                                            if ((cells[i1][2].getCode() != 0) && (!cells[i1][2].landed))
                                                markReachable(cells[i1][2]);
                                    } else {
                                        markReachable(cells[7][7]);
                                    }
                                    int k = 0;
                                    int k1 = 0;
                                    for (i1 = 2; i1 < 14; i1++)
                                        for (i1x = 2; i1x < 13; i1x++)
                                            if ((cells[i1x][i1].getCode() != 0) &&
                                                    (!cells[i1x][i1].tutorial) &&
                                                    (!cells[i1x][i1].landed) &&
                                                    (cells[i1x][i1].animMode != 4) &&
                                                    (cells[i1x][i1].animMode != 6)) {
                                                visited[i1x][i1] = true;
                                                if (PuzzleGame.extractBits(cells[i1x][i1].valueCode, 28672) == 0) {
                                                    if (PuzzleGame.extractBits(cells[i1x][i1].valueCode, 7) != 0) {
                                                        if (normalizeFlags(cells[i1x][i1])) {
                                                            counter++;
                                                            animating = true;
                                                            hitX = cells[i1x][i1].posX;
                                                            hitY = cells[i1x][i1].posY;
                                                            hitFrame = 0;
                                                        }
                                                        setState(0, cells[i1x][i1]);
                                                    }
                                                    if ((PuzzleGame.extractBits(cells[i1x][i1].valueCode, 3072) != 1) && (PuzzleGame.extractBits(cells[i1x][i1].valueCode, 3072) != 2)) {
                                                        // Each dropped cell outside the two excluded kinds
                                                        // scores 100. Beyond 8 such cells each extra one
                                                        // adds 50 more; for example 11 drops add 1100 + 150.
                                                        score += 100;
                                                        dirtyFlags |= 16;
                                                        k1++;
                                                    }
                                                }
                                                k++;
                                                applyEffect(cells[i1x][i1], 0);
                                            }
                                    if (k1 > 8)
                                        score += 50 * (k1 - 8);
                                    int anyHit = k <= 0 ?
                                            0 : 1;
                                    if (anyHit != 0) {
                                        dirtyFlags |= 1;
                                        bonusAwarded = true;
                                    }
                                }

                                if (shooting)
                                    shooting = false;
                                bulletCount = 0;
                                if (!bonusAwarded) {
                                    defeat = false;
                                    if (!checkEnd()) {
                                        boolean abort = false;
                                        // With a negative bonusCount the round ends when no cell
                                        // in rows 0 to 13 has a non-zero value in the 120 field.
                                        // Otherwise it ends once continues reaches 6.
                                        if (bonusCount < 0) {
                                            i1 = 0;
                                            scan:
                                            while (i1 < 14) {
                                                i1x = 0;
                                                while (i1x < 15) {
                                                    if ((cells[i1x][i1].valueCode != 0) && (PuzzleGame.extractBits(cells[i1x][i1].valueCode, 120) != 0) && (cells[i1x][i1].animMode != 4) && (cells[i1x][i1].animMode != 6)) {
                                                        abort = false;
                                                        break scan;
                                                    }
                                                    i1x++;
                                                }
                                                i1++;
                                            }
                                            if (i1 == 14)
                                                abort = true;
                                        } else {
                                            if (continues < 6) {
                                                abort = false;
                                            } else {
                                                abort = true;
                                                dirtyFlags |= 16;
                                            }
                                        }
                                        if (abort) {
                                            updateScore();
                                            return;
                                        }
                                        // When the board is off and there is no preview, the hand
                                        // is reset. Normal modes enter ghostMode for the
                                        // row-advance animation. Mode 2 instead rebuilds the
                                        // route, with cycles capped at 6 and cyclesLeft kept at
                                        // least 1.
                                        if ((!board.isOn()) && (!hasPreview)) {
                                            handPiece.resetSteps();
                                            board.setValue(handPiece.nextValue());
                                            dirtyFlags |= 20;
                                            if (mode2 != 2) {
                                                ghostMode = true;
                                                dirtyFlags |= 8;
                                                clearTicks = 0;
                                                return;
                                            }
                                            cycles++;
                                            cyclesLeft -= 1;
                                            cyclesLeft = (cyclesLeft != 0 ? cyclesLeft : 1);
                                            cycles = (cycles >= 7 ? 6 : cycles);
                                            buildRoute();
                                            dirtyFlags |= 2;
                                            if (checkEnd())
                                                return;
                                            if ((mode2 == 2) && (bonusAwarded)) {
                                                defeat = true;
                                                return;
                                            }
                                        }
                                        q1 = PuzzleGame.extractBits(board.parent.valueCode, 896);
                                        if ((!dialogOpen) && (PuzzleGame.extractBits(board.parent.valueCode, 120) != 0) &&
                                                (PuzzleGame.extractBits(board.parent.valueCode, 896) != 5) &&
                                                (highScores[PuzzleGame.extractBits(board.parent.valueCode, 120) - 1] == 0)) {
                                            int i1xx = q1 * 100;
                                            PuzzleGame parent2 = board.parent;
                                            int hasToken = (q1 == 0 ? 0 : 1);
                                            parent2.encodeFrame(i1xx + hasToken * 3000 + nextValue());
                                        }
                                        if ((!dialogOpen) && (handPiece.frameIndex > 0) &&
                                                (PuzzleGame.extractBits(handPiece.getFirstCode(), 120) != 0) &&
                                                (PuzzleGame.extractBits(handPiece.getFirstCode(), 896) != 5) &&
                                                (highScores[(PuzzleGame.extractBits(handPiece.getFirstCode(), 120) - 1)] == 0)) {
                                            handPiece.children[0].encodeFrame(nextValue());
                                            dirtyFlags |= 4;
                                        }

                                        // Mode 2 picks a rotation direction and carry amount.
                                        // carry is always 1 or 2, because it indexes
                                        // menuItems[carry - 1] below.
                                        if (mode2 == 2) {
                                            carry = 1;
                                            delay2 = 13725;
                                            dirtyFlags = 28;
                                            if (bonusCount >= 0) {
                                                // Direction is random, ±13725 per tick. bonusCount
                                                // cases 0, 2 and 3 weight carry toward 2 or 1.
                                                int turn = nextRandomBelow(2) == 0 ? 13725 : -13725;
                                                delay2 = turn;
                                                switch (bonusCount) {
                                                    case 0:
                                                        carry = 2;
                                                        break;
                                                    case 2:
                                                        carry = (nextRandomBelow(3) == 2 ? 2 : 1);
                                                        break;
                                                    case 3:
                                                        carry = (nextRandomBelow(3) == 2 ? 1 : 2);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (dialogOpen) {
                                                dirtyFlags = 20;
                                                planPath();
                                                dialogOpen = false;
                                                if (aimMode == 3)
                                                    aimMode = 4;
                                            } else {
                                                active2 = true;
                                            }
                                        } else {
                                            dialogOpen = false;
                                            planPath();
                                        }
                                    } else
                                        return;
                                }
                            } else {
                                i1 = 0;
                                // Skips empty, landed and state-4/6 entries to find the next enemy
                                // to process, one per tick.
                                while ((i1 < bulletCount) &&
                                        ((enemies[i1].getCode() == 0) || (enemies[i1].landed) || (enemies[i1].animMode == 4) || (enemies[i1].animMode == 6)))
                                    i1++;
                                if (i1 != bulletCount) {
                                    PuzzleGame enemy = enemies[i1];
                                    int q1x = PuzzleGame.extractBits(enemy.getCode(), 896);
                                    if ((q1x != 0) && (PuzzleGame.extractBits(enemy.getCode(), 896) != 6)) {
                                        if (PuzzleGame.extractBits(enemy.getCode(), 896) == 2) {
                                            int q2;
                                            if (bonusCount == 0) {
                                                q2 = enemy.spawnX + 15 * enemy.spawnY;
                                                // Hitting any of these packed cells in bonusCount 0
                                                // counts toward continues. Three or more hits jump
                                                // straight to 6.
                                                if ((q2 == 97) || (q2 == 98) || (q2 == 113) || (q2 == 128) || (q2 == 127) || (q2 == 111)) {
                                                    animFrame2 = 0;
                                                    continues++;
                                                    if (!dirty3) {
                                                        host2.hud.playTrack(3, false);
                                                        dirty3 = true;
                                                    }
                                                }
                                                continues = (continues >= 3 ? 6 : continues);
                                            }
                                            PuzzleGame[] neighArr = neighborsOf(enemy.spawnX, enemy.spawnY);
                                            for (int ni = 0; ni < neighArr.length; ni++) {
                                                if (neighArr[ni].getCode() != 0) {
                                                    PuzzleGame[] enemy2 = enemies;
                                                    PuzzleGame neigh = neighArr[ni];
                                                    int itr;
                                                    // The empty loop searches the queue. q2 is 1 when
                                                    // the neighbour is already queued, so it is not
                                                    // queued twice.
                                                    for (itr = 0; (itr < bulletCount) &&
                                                            (neigh != enemy2[itr]); itr++) {
                                                    }
                                                    if (itr !=
                                                            bulletCount)
                                                        q2 = 1;
                                                    else {
                                                        q2 = 0;
                                                    }
                                                    if ((q2 == 0) && ((neighArr[ni].spawnX != 7) || (neighArr[ni].spawnY != 7))) {
                                                        if ((PuzzleGame.extractBits(neighArr[ni].getCode(), 896) != 0) && (PuzzleGame.extractBits(neighArr[ni].getCode(), 896) != 2)) {
                                                            visited[neighArr[ni].spawnX][neighArr[ni].spawnY] = true;
                                                            setState(4, neighArr[ni]);
                                                        } else {
                                                            addScore(neighArr[ni], 1);
                                                            // A neighbour is appended to enemies without a bound
                                                            // check here. The queue holds 30 entries, as the
                                                            // clearing loop below shows.
                                                            enemies[bulletCount] = neighArr[ni];
                                                            bulletCount++;
                                                        }
                                                    }
                                                }
                                            }
                                            setState(6, enemy);
                                        } else {
                                            visited[enemy.spawnX][enemy.spawnY] = true;
                                            applyEffect(enemy, 1);
                                            bonusAwarded = true;
                                        }
                                        dirtyFlags |= 1;
                                    } else {
                                        visited[enemy.spawnX][enemy.spawnY] = true;
                                        setState(4, enemy);
                                        dirtyFlags |= 1;
                                    }
                                }
                            }
                        }

                        int k1x;
                        if (active2) {
                            // The rotation waits menuItems[carry - 1] ticks. All cells are first
                            // copied to spare fields, and then written to their rotated targets in
                            // a second pass, so no source is overwritten before it is read.
                            if (rotationTicks++ > menuItems[(carry - 1)]) {
                                rotationTicks = 0;
                                active2 = false;
                                for (i1 = 2; i1 < 13; i1++) {
                                    for (i1x = 2; i1x < 13; i1x++) {
                                        if (delay2 > 0)
                                            cells[i1x][i1].spareC = tileAt(i1x, i1, carry - 1);
                                        else
                                            cells[i1x][i1].spareC = tileAt(i1x, i1, 7 - carry - 2);
                                        cells[i1x][i1].spareD = cells[i1x][i1].valueCode;
                                        cells[i1x][i1].spareF = cells[i1x][i1].animMode;
                                        cells[i1x][i1].animDelay = cells[i1x][i1].cycle;
                                        cells[i1x][i1].spareA = cells[i1x][i1].animTick;
                                        cells[i1x][i1].spareB = cells[i1x][i1].spareG;
                                    }
                                }

                                for (i1 = 2; i1 < 13; i1++)
                                    for (i1x = 2; i1x < 13; i1x++) {
                                        k1x = cells[i1x][i1].spareC;
                                        int k2 = k1x % 15;
                                        int l2 = k1x / 15;
                                        cells[k2][l2].valueCode = cells[i1x][i1].spareD;
                                        cells[k2][l2].animMode = cells[i1x][i1].spareF;
                                        cells[k2][l2].cycle = cells[i1x][i1].animDelay;
                                        cells[k2][l2].animTick = cells[i1x][i1].spareA;
                                        cells[k2][l2].spareG = cells[i1x][i1].spareB;
                                    }

                                dirtyFlags |= 2;
                                planPath();
                                if (bonusCount >= 0) {
                                    if (aimMode == 3) {
                                        aimMode = 2;
                                    } else if ((animFrame2 >= 5) && ((state < 8) || (state > 11))) {
                                        switch (bonusCount) {
                                            case 0:
                                                groupActive = false;
                                                hitEnabled = false;
                                                hitFlag = false;
                                                childCount = -1;
                                                ballA.encodeFrame(nextValue());
                                                incrementCount(ballA);
                                                ballB.encodeFrame(nextValue());
                                                incrementCount(ballB);
                                                ballC.encodeFrame(nextValue());
                                                incrementCount(ballC);
                                                placeGuards();
                                                break;
                                            case 3:
                                                anchorX = cells[7][7].posX;
                                                countdown = cells[7][7].posY;
                                                for (i = 0; i < childOffsets.length; i++) {
                                                    // Offsets are drawn uniformly from 228763 up to
                                                    // 228763 + 160134.
                                                    int value = nextRandomBelow(160135) + 228763;
                                                    childOffsets[i] = value;
                                                }
                                                break;
                                            case 1:
                                                groupActive = false;
                                                hitEnabled = false;
                                                hitFlag = false;
                                                childCount = -1;
                                                ballA.encodeFrame(5);
                                                ballB.encodeFrame(5);
                                                ballC.encodeFrame(5);
                                                placeGuards();
                                                break;
                                            case 2:
                                                PuzzleGame[] arr = new PuzzleGame[225];
                                                int l = 0;
                                                for (i = 2; i < 13; i++) {
                                                    for (j = 2; j < 13; j++) {
                                                        int q1xx = PuzzleGame.extractBits(cells[j][i].valueCode, 896);
                                                        int k2 = PuzzleGame.extractBits(cells[j][i].valueCode, 120);
                                                        int show = PuzzleGame.extractBits(cells[j][i].valueCode, 7);
                                                        if ((k2 == 0) || (show != 0) || (q1xx != 0)) continue;
                                                        arr[l] = cells[j][i];
                                                        l++;
                                                    }
                                                }
                                                // Picks up to childActors.length distinct candidates
                                                // at random. A picked slot is nulled, so the retry
                                                // loop finds an unused one. This loop never ends if
                                                // l is 0.
                                                for (k1x = 0; k1x < (childActors.length <= l ?
                                                        childActors.length : l); k1x++) {
                                                    int h1;
                                                    for (h1 = nextRandomBelow(l); arr[h1] == null; h1 = nextRandomBelow(l)) {
                                                    }
                                                    childActors[k1x] = arr[h1];
                                                    arr[h1] = null;
                                                }
                                                childCount = -1;
                                                break;
                                            default:
                                                break;
                                        }

                                        i1 = 0;

                                        // The path array must be null-terminated; this walk stops
                                        // at the first null.
                                        for (PuzzleGame c = path[0]; c != null; c = path[i1]) {
                                            resetActor(c);
                                            path[i1] = null;
                                            i1++;
                                        }

                                        if (extraPiece != null) {
                                            extraPiece.active = false;
                                        }

                                        bannerCode = 0;
                                        aimMode = 1;
                                        dirtyFlags |= 1;
                                    }
                                }
                            }

                            for (i1 = 2; i1 < 13; i1++) {
                                for (i1x = 2; i1x < 13; i1x++) {
                                    if ((i1x != 7) || (i1 != 7)) {
                                        if (cells[i1x][i1].getCode() != 0) {
                                            int angle = cells[i1x][i1].spareE + delay2;
                                            // Each non-centre cell sits on a circle of radius
                                            // targetScale around CELL_SIZE and BOARD_OFFSET. Its
                                            // angle is its stored angle plus the running delay2.
                                            cells[i1x][i1].originX = PuzzleGame.fixedMul(cells[i1x][i1].targetScale, PuzzleGame.fixedSin(angle + 102943)) + CELL_SIZE;
                                            cells[i1x][i1].scrollY = PuzzleGame.fixedMul(cells[i1x][i1].targetScale, PuzzleGame.fixedSin(angle)) + BOARD_OFFSET;
                                        }
                                    }
                                }
                            }
                            // delay2 grows away from zero in the direction it already has.
                            delay2 += (delay2 >= 0 ? 6862 : -6862);
                        }

                        if (needsRedraw2) {
                            comboTimer = multiplier;
                            multiplier += 3276800;
                            if (interpolate(multiplier)) {
                                i1 = 0;
                                needsRedraw2 = false;
                                enemyCount = 0;
                                for (PuzzleGame c = path[0]; c != null; c = path[i1]) {
                                    resetActor(c);
                                    path[i1] = null;
                                    i1++;
                                }
                                // The landing cell is taken from the last path point. -1 means no
                                // cell.
                                int target = pixelToCell(pathX[(pathDist.length - 1)] >> 16, pathY[(pathDist.length - 1)] >> 16);
                                int shotType = PuzzleGame.extractBits(cursor.getCode(), 896);
                                if ((bonusCount > 0) && (shotType != 5)) {
                                    for (i1x = 0; i1x < bonusSlots.length; i1x++) {
                                        if ((target != -1) && (bonusSlots[i1x] == target)) {
                                            host2.hud.playTrack(3, false);
                                            dirty3 = true;
                                            animFrame2 = -1;
                                            idleTicks = 0;
                                            continues++;
                                            break;
                                        }
                                    }
                                }
                                bulletCount = 0;
                                // Clears all 30 queue slots, matching the queue's capacity.
                                for (i1 = 29; i1 >= 0; i1--) {
                                    enemies[i1] = null;
                                }
                                // cycleIndex wraps at 16. Values 10 to 15 set animFrame2 to 1 to
                                // 6, and reaching 15 disables the bonus cycle.
                                cycleIndex = (cycleIndex + 1) % 16;
                                if ((bonusEnabled) && (shotType != 5)) {
                                    if (cycleIndex > 9) {
                                        animFrame2 = (cycleIndex - 9);
                                        if (cycleIndex == 15) {
                                            bonusEnabled = false;
                                        }
                                    } else {
                                        animFrame2 = 0;
                                        idleTicks = 0;
                                    }
                                } else if (shotType != 5) {
                                    animFrame2++;
                                    animFrame2 = (animFrame2 <= 5 ? animFrame2 : 5);
                                }
                                if ((target != -1) && (autoFire)) {
                                    autoFire = false;
                                    q1 = target % 15;
                                    int i2 = target / 15;
                                    if ((shotType != 5) || ((shotType == 5) && (PuzzleGame.extractBits(cursor.valueCode, 28672) != 0))) {
                                        incrementCount(cursor);
                                        cells[q1][i2].valueCode = cursor.valueCode;

                                        drawCell(cells[q1][i2]);
                                    }

                                    int chainTotal;
                                    if (shotType != 0) {
                                        int i3;
                                        // This condition reduces to shotType == 5 with no flag
                                        // bits. That case matches on the cursor itself because its
                                        // value was not placed into the grid.
                                        if ((shotType == 5) &&
                                                ((shotType != 5) || (PuzzleGame.extractBits(cursor.valueCode, 28672) == 0)))
                                            i3 = handleMatch(cursor);
                                        else {
                                            i3 = handleMatch(cells[q1][i2]);
                                        }
                                        dirtyFlags |= 1;
                                        // Match results 1 and 3 start resolution. Any non-zero
                                        // result ends the tick.
                                        if ((i3 == 1) || (i3 == 3)) {
                                            if (i3 == 3)
                                                canDrop(cells[q1][i2]);
                                            shooting = true;
                                            defeat = true;
                                        }
                                        if (i3 != 0)
                                            return;
                                    }
                                    boolean resultFlag = canDrop(cells[q1][i2]);
                                    i1x = 0;
                                    endDelay = -1;
                                    if (PuzzleGame.extractBits(cells[q1][i2].valueCode, 896) == 6) {
                                        PuzzleGame[] cArr = neighborsOf(q1, i2);

                                        for (k1x = 0; k1x < cArr.length; k1x++) {
                                            if ((cArr[k1x] == null) || ((PuzzleGame.extractBits(cArr[k1x].valueCode, 120) == 0) && (PuzzleGame.extractBits(cArr[k1x].valueCode, 896) != 6)))
                                                continue;
                                            for (int k2h = 0; k2h < 15; k2h++) {
                                                for (int l2h = 0; l2h < 15; l2h++) {
                                                    cells[l2h][k2h].active = false;
                                                    if (cells[l2h][k2h].visible) {
                                                        cells[l2h][k2h].tutorial = false;
                                                    }
                                                }
                                            }
                                            endDelay = PuzzleGame.extractBits(cArr[k1x].valueCode, 120);
                                            chainTotal = i1x
                                                    + countChain(cells[q1][i2]);
                                            // A chain adding exactly one cell removes the last
                                            // queued entry, so a single link does not count as a
                                            // match.
                                            if (chainTotal - i1x == 1) {
                                                enemies[(bulletCount - 1)] = null;
                                                bulletCount--;
                                                i1x = chainTotal - 1;
                                            } else {
                                                i1x = chainTotal;
                                            }
                                        }
                                    } else {
                                        clearMarks();
                                        i1x = countChain(cells[q1][i2]);
                                    }
                                    // A chain of two or more scores. From the third consecutive
                                    // hit there is a bonus of 100 + 50 per extra hit, plus 75
                                    // doubled cursorY - 1 times; for example cursorY 3 gives 300.
                                    if (i1x >= 2) {
                                        if ((flipY) || (shotType == 2)) {
                                            if ((shotType == 2) && (!dirty3)) {
                                                host2.hud.playTrack(3, false);

                                                dirty3 = true;
                                            }
                                        } else {
                                            host2.hud.playTrack(4, false);
                                        }
                                        flipY = false;
                                        baseY2++;
                                        i1 = score;
                                        int i4;
                                        if (baseY2 >= 3) {
                                            i4 = 100 + 50 * (baseY2 - 3);
                                        } else
                                            i4 = 0;
                                        score = (i1 + i4);
                                        i1 = 75;
                                        for (int i5 = 1; i5 < cursorY; i5++)
                                            i1 <<= 1;
                                        score += (cursorY == 0 ? 0 : i1);
                                        dirtyFlags |= 16;
                                        addScore(cells[q1][i2], i1x + 1);
                                        enemies[bulletCount] = cells[q1][i2];
                                        bulletCount++;
                                    } else {
                                        // A miss resets the streak and unmarks every queued cell
                                        // before the queue is cleared.
                                        baseY2 = 0;
                                        for (i1 = 0; i1 < bulletCount; i1++) {
                                            visited[enemies[i1].spawnX][enemies[i1].spawnY] = false;
                                            enemies[i1] = null;
                                        }
                                        bulletCount = 0;
                                        if (resultFlag)
                                            dirtyFlags |= 1;
                                        else {
                                            dirtyFlags |= 2;
                                        }
                                    }
                                    shooting = true;
                                    defeat = true;
                                } else {
                                    defeat = true;
                                    if (shotType == 5) {
                                        int next = handPiece.nextValue();
                                        board.setValue(next);
                                    }
                                }
                            }
                        }
                    } else {
                        clearTicks++;
                        // After 9 ghost ticks the board shifts down a row. baseOffset moves by 9,
                        // every cell gets a new target, and level goes up.
                        if (clearTicks >= 9) {
                            ghostMode = false;
                            clearTicks = 0;
                            baseOffset += 9;
                            i = 0;
                            scrollXTile = tileToFixed(15) >> 16;
                            endMarker =
                                    (scrollXTile << 16);
                            for (; i < 15; i++)
                                for (j = 0; j < 15; j++)
                                    cells[j][i].setTarget(scaleFixed(j, i), tileToFixed(i));
                            level++;
                            // clearTicks was just reset to 0, so it adds nothing here.
                            focusRow = (cells[0][1].posY >> 16) + 3 + clearTicks;
                            focusPos = (focusRow << 16);
                            buildRoute();
                            dirtyFlags = 2;
                            if (checkEnd())
                                return;
                            dirtyFlags |= 4;
                            planPath();
                        }

                    }

                } else {
                    int k;
                    if (state == 9) {
                        flag++;
                        // Every 18 ticks the ending advances: state 9 encodes and marks all cells,
                        // state 10 applies their effects and loads the next screen, and state 11
                        // sets music after 30 ticks.
                        if (flag >= 18) {
                            for (int row = 0; row < 14; row++)
                                for (int col = 0; col < 15; col++) {
                                    // In non-negative bonus modes the centre cell is left
                                    // untouched.
                                    if ((cells[col][row].valueCode != 0) && ((bonusCount < 0) || (col != 7) ||
                                            (row != 7))) {
                                        cells[col][row].encodeFrame(1000);
                                        visited[col][row] = true;
                                        dirtyFlags |= 2;
                                        setState(5, cells[col][row]);
                                    }
                                }
                            flag = 0;
                            state = 10;
                        }
                    } else {
                        if (state == 10) {
                            flag++;
                            if (flag >= 18) {
                                for (int row = 0; row < 14; row++) {
                                    for (k = 0; k < 15; k++) {
                                        if ((cells[k][row].valueCode != 0) && ((bonusCount < 0) || (k != 7) ||
                                                (row != 7))) {
                                            visited[k][row] = true;
                                            dirtyFlags = 1;
                                            applyEffect(cells[k][row], 0);
                                        }

                                    }

                                }

                                loadScreen(1);
                                flag = 0;
                                state = 11;
                            }

                        } else {
                            flag++;
                            if (flag >= 30) {
                                GameScreen.musicOn = 4;
                            }
                        }
                    }
                }
            } else {
                flag++;
                // Toggles dirty every fourth tick, when flag crosses a multiple of 4.
                if (((flag + 1) / 4 != flag / 4)) {
                    dirty = (!dirty);
                }

                if (flag >= 30) {
                    for (int row = 0; row < 14; row++) {
                        for (int col = 0; col < 15; col++) {
                            if ((cells[col][row].valueCode != 0) && ((bonusCount < 0) || (col != 7) ||
                                    (row != 7))) {
                                cells[col][row].encodeFrame(1000);
                                visited[col][row] = true;
                                dirtyFlags |= 2;
                                setState(5, cells[col][row]);
                            }
                        }
                    }
                    flag = 0;
                    state = 9;
                }
            }
        } else {
            if (finished2) {
                if (host2.hud.allPlayersIdle()) {
                    host2.hud.playTrack(2, false);
                    finished2 = false;
                }
            }
            flag++;
            // After 40 ticks the image is loaded. A failure is ignored and drawing still proceeds
            // before state 20 is set.
            if (flag >= 40) {
                try {
                    Assets.image = new PuzzleGame("/graphics3.png");
                } catch (Exception ex) {
                }
                Assets.drawScreen(GameScreen.buffer.getGraphics());
                state = 20;
            }
        }
    }

}
