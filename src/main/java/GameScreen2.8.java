import java.io.IOException;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends PuzzleGame {
    private static final int[] cellCodes;
    public static final int BOARD_OFFSET;
    public static final int CELL_SIZE;
    private static int shiftPhase = -6;
    private static int defaultFocusRow;
    private static int originRow;
    private static int layoutType;
    private static int focusRow;
    private static int focusPos;
    private static int menuOffset;
    private static int[] labelIds;
    private static int[][] levelPaths;
    public static int frameCounter;
    public static boolean soundOn;
    public static boolean paused;
    public static boolean cheatHeap;
    public static Image background;
    static int animationThreshold;
    private int score;
    private int moveCount;
    private int chainCount;
    private boolean levelComplete;
    private boolean levelFailed;
    private int bonusTicks;
    private int[] cheatKeys = new int[5];
    private int cheatLength;
    private int[] cheatPrefix = {35};
    private int[][] cheatCodes = {{49, 57, 55, 51, -1}, {50, 48, 48, 53, -1}, {50, 48, 48, 54, -1}, {50, 48, 48, 56, -1},
            {50, 48, 48, 50, -1}, {50, 48, 50, 48, -1}, {50, 51, 52, 53, -1}};
    private boolean helpVisible;
    private boolean dirty3;
    private boolean blinkOn2;
    private int idleTicks;
    private boolean menuDirty;
    private boolean shotPending;
    private int scrollCounter;
    private int alignY;
    private int introStep;
    private byte[][] dialogLines;
    private byte[] messageBytes;
    private int displayedScore;
    private int scoreStep;
    private int bonusCount;
    private int[] bonusSlots;
    private PuzzleGame[] targets;
    private int state;
    private int nextState;
    private byte[][] helpPages;
    private GameScreen host2;
    private int[] pathStack = new int[4];
    private int pathDepth;
    private int counter;
    private int keyRepeat;
    private int flag;
    private int bonusMeter;
    private int aimAngle;
    private boolean animating2;
    private boolean clearing;
    private boolean shifting;
    private int rowShift;
    private int shiftTimer;
    private boolean settling;
    private boolean[] colorEnabled = {false, false, false, false, false, false};
    private byte[] colorWeights = new byte[6];
    private boolean autoFire;
    private int animFrame2;
    private int cycleIndex;
    private boolean bonusEnabled = true;
    private int aimMode;
    private int continues;
    private boolean needsRedraw2;
    private int[] highScores;
    private int activeCount;
    private int[][] cellFrames;
    private PuzzleGame[][] cells;
    private boolean[][] cellUsed;
    private PuzzleGame cursor;
    private PuzzleGame[] path;
    private PuzzleGame[] enemies;
    private int enemyCount;
    private int pathLength;
    private PuzzleGame nearestCell;
    private int dirtyFlags;
    private byte[] buffer;
    private int originFixed;
    private PuzzleGame handPiece;
    private PuzzleGame board;
    private int[] pathX;
    private int[] pathY;
    private int[] pathDist;
    private boolean active2;
    private boolean defeat;
    private boolean bonusAwarded;
    private int comboTimer;
    private int multiplier;
    private int countdown;
    private byte fadeMode;
    private int rangeStart;
    private int rangeEnd;

    private void resetLevel() {
        this.dirty3 = false;
        this.finished = false;
        // The background image is reloaded only when the level's background index differs from the
        // one cached in fadeMode. Consecutive levels that share an index therefore keep the
        // already loaded image.
        if (PuzzleGame.levelIndex(currentLevel) != this.fadeMode) {
            try {
                // The old image is dropped and System.gc() is called before createImage, so that
                // two full-screen images never have to be held in memory at once.
                Assets.levelBackground = null;
                System.gc();
                Assets.levelBackground = Image.createImage(new StringBuffer().append("/scb")
                        .append(String.valueOf(PuzzleGame.levelIndex(currentLevel))).append(".png").toString());
            } catch (IOException ioexception) {
                // the image stays unset when it cannot be loaded
            }
        }
        this.blinkOn2 = false;
        this.idleTicks = 0;
        this.messageBytes = null;
        // fadeMode is updated after the reload attempt, so a failed load is not retried until the
        // background index changes again.
        this.fadeMode = PuzzleGame.levelIndex(currentLevel);
        this.levelFailed = false;
        this.shotPending = false;
        this.bonusMeter = 0;
        this.board.scrollY = 309974;
        if (currentLevel == unlockedLevel && PuzzleGame.mode != 3) {
            // A player continuing at the highest unlocked level carries over the running
            // totalScore, but not in mode 3. Replays and mode 3 always start from zero.
            this.score = totalScore;
        } else {
            this.score = 0;
        }
        this.displayedScore = this.score;
        this.scoreStep = 0;
        this.moveCount = 0;
        this.chainCount = 0;
        this.bonusTicks = 0;
        this.countdown = 13725;
        this.autoFire = false;
        this.rangeStart = 1;
        this.rangeEnd = 7;
        this.defeat = false;
        this.bonusAwarded = false;
        this.active2 = false;
        this.needsRedraw2 = false;
        this.animating2 = false;
        this.clearing = false;
        this.settling = false;
        this.rowShift = 0;
        this.shifting = false;
        shiftPhase = -6;
        this.shiftTimer = 0;
        // originFixed is a 16.16 fixed-point value, and its integer part is shifted by one row (-7
        // + 8).
        originRow = (this.originFixed >> 16) - 7 + 8;
        byte[] layout = PuzzleGame.snapshot();
        // buffer is indexed by level number minus one, so currentLevel must be in
        // 1..buffer.length.
        layoutType = this.buffer[currentLevel - 1];
        int offset;
        if (layoutType != 1) {
            offset = 0;
        } else {
            offset = 2;
        }
        menuOffset = -11 + offset;
        for (int k = 0; k < this.highScores.length; k++) {
            this.highScores[k] = 0;
        }
        // All 15x15 cells are created or reset. Only the inner 11x11 block (indices 2..12)
        // receives layout data below, which leaves a two-cell border around the playfield.
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 15; col++) {
                if (this.cells[col][row] == null) {
                    this.cells[col][row] = new PuzzleGame(0, col, row, this);
                } else {
                    this.cells[col][row].reset();
                }
                this.cells[col][row].setTarget(scaleFixed(col, row), tileToFixed(row));
            }
        }

        for (int row = 2; row < 13; row++) {
            for (int col = 2; col < 13; col++) {
                this.cellUsed[col][row] = true;
                // This maps the inner cell to a row-major index into the 11x11 layout. For
                // example, col 4 and row 3 give 2 + 11*1 = 13, and the last cell (12,12) gives
                // 120.
                int index = col - 2 + 11 * (row - 2);
                this.cells[col][row].encodeFrame(cellCodes[layout[index]]);
                this.cells[col][row].frameData = this.cellFrames[col - 2][row - 2];
                // The tens digit of the cell code is used as the color. For example, a code of
                // 3650 gives color 5. Only colors 1..8 are counted, one counter per color in
                // highScores.
                int color = cellCodes[layout[index]] / 10 % 10;
                if ((color >= 1) && (color <= 8)) {
                    this.highScores[color - 1]++;
                }
            }
        }

        // The layout snapshot holds 121 cell entries followed by the per-color weights, so the
        // weights start at offset 121. colorEnabled is only ever set to true here and never
        // cleared between levels.
        System.arraycopy(layout, 121, this.colorWeights, 0, this.colorWeights.length);
        for (int k = 0; k < this.colorWeights.length; k++) {
            if (this.colorWeights[k] != 0) {
                this.colorEnabled[k] = true;
            }
        }

        // activeCount is the number of distinct colors actually present on the board.
        this.activeCount = 0;
        for (int k = 0; k < this.highScores.length; k++) {
            if (this.highScores[k] != 0) {
                this.activeCount++;
            }
        }

        for (int row = 2; row < 13; row++) {
            for (int col = 2; col < 13; col++) {
                // The mask 120 (0x78) reads bits 3..6 as the count, and the mask 896 (0x380) reads
                // bits 7..9 as the color. A count of 9 or a color of 7 marks a cell whose value is
                // randomized at load.
                int count = PuzzleGame.extractBits(this.cells[col][row].valueCode, 120);
                int color = PuzzleGame.extractBits(this.cells[col][row].valueCode, 896);
                if ((count != 9) && (color != 7)) {
                    continue;
                }
                if (count == 9) {
                    count = this.nextValue() / 10;
                }
                if (color == 7) {
                    // pick a random enabled color, weighted by the level's color weights
                    int total = 0;
                    for (int k = 0; k < this.colorEnabled.length; k++) {
                        if (this.colorEnabled[k]) {
                            total += this.colorWeights[k];
                        }
                    }

                    // This is a weighted pick. With enabled weights of 2 and 3, total is 5, and a
                    // roll in 0..1 gives color 1 while a roll in 2..4 gives color 2. sum starts at
                    // -1 so that the comparison >= lands on the correct bucket. If total is 0, the
                    // result depends on how nextRandomBelow handles zero.
                    color = nextRandomBelow(total);
                    int sum = -1;
                    for (int k = 0; k < this.colorEnabled.length; k++) {
                        if (this.colorEnabled[k]) {
                            sum += this.colorWeights[k];
                            if (sum >= color) {
                                color = k + 1;
                                break;
                            }
                        }
                    }
                }
                // This clears the count field (bits 3..6), the color field (bits 7..9), and the
                // two derived fields at bits 23..26 and 27..30 before they are rewritten.
                this.cells[col][row].valueCode &= 0xf87fffff;
                this.cells[col][row].valueCode &= 0x87ffffff;
                this.cells[col][row].valueCode &= 0xffffff87;
                this.cells[col][row].valueCode &= 0xfffffc7f;
                this.cells[col][row].valueCode |= color << 7;
                // Color 6 cells always store a count of 0, and their derived fields are fixed at
                // count 8 and color 6.
                if (color == 6) {
                    count = 0;
                }
                this.cells[col][row].valueCode |= count << 3;
                if (color != 6) {
                    count--;
                } else {
                    color = 6;
                    count = 8;
                }
                // The bits 23..26 field holds the count minus one for ordinary colors. A count of
                // 0 would give -1 here and spill into the upper bits.
                this.cells[col][row].valueCode |= 0 + count << 23;
                this.cells[col][row].valueCode |= 0 + color << 27;
            }
        }

        int startRow;
        if (layoutType == 1) {
            // For layout type 1, the focus row is taken from the integer part of cell (0,1)'s
            // fixed-point posY, plus 3 and the current row shift.
            startRow = (this.cells[0][1].posY >> 16) + 3 + this.rowShift;
        } else {
            startRow = defaultFocusRow;
        }
        focusRow = startRow;
        focusPos = startRow << 16;
        // Level 30 marks random plain cells as targets. A plain cell has a nonzero count, zero low
        // bits and color 0. At most targets.length cells are marked, and never more than the
        // number found.
        if (currentLevel == 30) {
            int found = 0;
            PuzzleGame los[] = new PuzzleGame[225];
            for (int row = 2; row < 13; row++) {
                for (int col = 2; col < 13; col++) {
                    int color = PuzzleGame.extractBits(this.cells[col][row].valueCode, 896);
                    int count = PuzzleGame.extractBits(this.cells[col][row].valueCode, 120);
                    int low = PuzzleGame.extractBits(this.cells[col][row].valueCode, 7);
                    if ((count != 0) && (low == 0) && (color == 0)) {
                        los[found] = this.cells[col][row];
                        found++;
                    }
                }
            }

            for (int k = 0; k < (this.targets.length > found ? found : this.targets.length); k++) {
                int pick = nextRandomBelow(found);
                // Entries already chosen are set to null, so this loop rerolls until it hits an
                // unused one. It always terminates because k never reaches found.
                for (; los[pick] == null; pick = nextRandomBelow(found)) {
                    ;
                }
                // This rewrites the fields at bits 15..18 and 19..22 of the chosen target, setting
                // the first to count - 1 and the second to 7. Bits 23..26 are ORed with count - 1
                // without being cleared first.
                los[pick].valueCode &= 0xfff87fff;
                los[pick].valueCode &= 0xff87ffff;
                int count = PuzzleGame.extractBits(los[pick].valueCode, 120);
                los[pick].valueCode |= 0 + (count - 1) << 15;
                los[pick].valueCode |= 7 << 19;
                los[pick].valueCode |= 0 + count - 1 << 23;
                los[pick].valueCode |= 0;
                los[pick].valueCode |= 2;
                this.setCellState(2, los[pick]);
                los[pick] = null;
            }
        }
        this.pathDepth = 0;
        for (int k = 0; k < this.pathStack.length; k++) {
            this.pathStack[k] = -1;
        }

        boolean hasPath = false;
        int index;
        // If no entry matches, index ends equal to labelIds.length and hasPath stays false, so
        // levelPaths is never read with that index.
        for (index = 0; index < labelIds.length; index++) {
            if (labelIds[index] == currentLevel) {
                hasPath = true;
                break;
            }
        }

        if (hasPath) {
            // A multi-entry path is copied into pathStack, which has room for only 4 entries. The
            // effect for the last entry is shown first, and pathDepth is then counted down in
            // onCommand to show the earlier ones in turn.
            if (levelPaths[index].length > 1) {
                for (int k = 0; k < levelPaths[index].length; k++) {
                    this.pathStack[k] = levelPaths[index][k];
                }

                this.pathDepth = (byte) (levelPaths[index].length - 1);
                triggerEffect(this.pathStack[levelPaths[index].length - 1]);
            } else {
                triggerEffect(levelPaths[index][0]);
            }
        }
        this.dirtyFlags = 22;
        // When the streak flag is set on a later background index, the state is saved and the
        // screen switches to state 12 instead of play state 0.
        if ((PuzzleGame.streak == 1) && (PuzzleGame.levelIndex(currentLevel) > 1)) {
            PuzzleGame.streak = 0;
            ObrBT.instance.game.saveState();
            this.setState(12, 0);
        } else {
            this.state = 0;
        }
        // The mask 28672 (0x7000) reads bits 12..14 of the centre cell, and subtracting 3 gives
        // bonusCount. Only the values 1 to 3 fill bonus slots, and only a value of 3 enables the
        // bonus.
        this.bonusCount = PuzzleGame.extractBits(this.cells[7][7].valueCode, 28672) - 3;
        this.aimMode = 0;
        this.continues = 0;
        this.bonusSlots[0] = -1;
        this.bonusSlots[1] = -1;
        this.bonusSlots[2] = -1;
        this.bonusSlots[3] = -1;
        this.bonusSlots[4] = -1;
        this.bonusSlots[5] = -1;
        // Unused slots keep the value -1. The slot values are character codes stored as ints.
        switch (this.bonusCount) {
            case 1: // '\001'
                this.bonusSlots[0] = 'a';
                this.bonusSlots[1] = 'b';
                break;

            case 2: // '\002'
            case 3: // '\003'
                this.bonusSlots[0] = 'o';
                this.bonusSlots[1] = '\177';
                this.bonusSlots[2] = '\200';
                this.bonusSlots[3] = 'q';
                break;

            default:
                break;
        }
        this.animFrame2 = 0;
        this.idleTicks = 0;
        this.cycleIndex = 0;
        if (this.bonusCount != 3) {
            this.bonusEnabled = false;
        } else {
            this.bonusEnabled = true;
        }
        // Enemy references are cleared up to the old count before the count is reset, so that no
        // stale pieces remain reachable.
        for (int k = 0; k < this.enemyCount; k++) {
            this.enemies[k] = null;
        }

        this.enemyCount = 0;
        // Piece sets are indexed by level number minus one, the same as buffer.
        this.handPiece.selectedLevel = LevelData.pieceSets[currentLevel - 1];
        this.handPiece.resetSteps();
        int next = this.handPiece.nextValue();
        this.cursor.valueCode = next;
        // The order matters here. The first piece of the hand sequence is placed in the cursor and
        // shown on the board, and only after that are the path and route computed.
        this.board.setValue(this.cursor.getCode());
        this.planPath();
        this.buildRoute();
        this.alignY = tileToFixed(11) >> 16;
        this.introStep = (tileToFixed(12) >> 16) - 2;
        loadScreen(0);
    }

    /**
     * Key codes are MIDP values. -6 and -7 are the left and right soft keys, and 35 and 48..57 are
     * '#' and the digits '0'..'9'. Game actions are 2 for up/left, 5 for right/down and 8 for
     * fire.
     */
    protected final void onCommand(int key) {
        GameScreen host = this.host2;
        int action = GameScreen.lastGameAction;
        int current = this.state;
        // In the end and message states (8..11 and 13), the right soft key opens the menu (state
        // 1). The current state is remembered in nextState so the menu can return to it.
        if ((current >= 8 && current <= 11 || current == 13) && key == -7) {
            this.nextState = current;
            this.setState(1, 0);
        } else if (current < 9 || current > 11) {
            if (current != 12) {
                this.keyRepeat = 0;
                if (this.state == 0) {
                    // a key sequence starting with '#' selects a cheat code
                    if (this.cheatLength >= 1) {
                        int last = this.cheatLength - 1;
                        this.cheatKeys[last] = key;
                        int code = 0;
                        this.cheatLength++;
                        boolean matched;
                        int found;
                        while (true) {
                            matched = false;
                            // cheatCodes has 7 rows, so code 7 ends the search.
                            if (code >= 7) {
                                found = 0;
                                break;
                            }
                            matched = true;
                            for (int k = 0; k <= last; k++) {
                                if (this.cheatCodes[code][k] != this.cheatKeys[k]) {
                                    matched = false;
                                    break;
                                }
                            }
                            if (matched && this.cheatCodes[code][last + 1] == -1) {
                                found = code;
                                break;
                            }
                            code++;
                        }
                        if (matched) {
                            switch (found) {
                                case 0: // '\0'
                                    soundOn = !soundOn;
                                    System.out.println("Cheat code: activation");
                                    break;

                                case 1: // '\001'
                                    paused = !paused;
                                    System.out.println("Cheat code: fps");
                                    break;

                                case 2: // '\002'
                                    cheatHeap = !cheatHeap;
                                    System.out.println("Cheat code: heap");
                                    break;

                                case 3: // '\003'
                                    System.out.println("Cheat code: win level");
                                    updateScore();
                                    break;

                                case 4: // '\004'
                                    this.state = 9;
                                    System.out.println("Cheat code: lose level");
                                    break;

                                case 5: // '\005'
                                    // Case 5 jumps to level 31 and then falls through to also add
                                    // 3 sure shots.
                                    this.state = 13;
                                    currentLevel = 31;
                                    unlockedLevel = 31;
                                    // falls through to case 6
                                case 6: // '\006'
                                    this.bonusMeter += 3;
                                    System.out.println("Cheat Code: Adding 3 sure shots");
                                    break;

                                default:
                                    break;
                            }
                            this.cheatLength = 0;
                            return;
                        }
                        // Five keys fill cheatKeys. The sequence restarts after five keys even
                        // when nothing matched, so the array index never exceeds 4.
                        if (last >= 4) {
                            this.cheatLength = 0;
                        }
                    } else if (key == this.cheatPrefix[this.cheatLength]) {
                        this.cheatLength++;
                    } else {
                        this.cheatLength = 0;
                    }

                    // The debug digit keys only work while soundOn has been toggled on by cheat 0.
                    if (soundOn) {
                        if (key == 55) {
                            this.score += 10000;
                            this.dirtyFlags |= 0x10;
                            return;
                        }
                        if (key == 48) {
                            this.handPiece.addChild((PuzzleGame) null);
                            this.dirtyFlags |= 4;
                            return;
                        }
                        if (key == 49) {
                            this.board.parent.encodeFrame(nextValue());
                            this.dirtyFlags |= 0x10;
                            return;
                        }
                        if (key == 51) {
                            // This keeps the count and moves the current piece to the next color,
                            // wrapping modulo 6. For example, a count of 2 with color 5 gives 20 +
                            // 3000 + 0 = 3020.
                            int value = PuzzleGame.extractBits(this.board.parent.valueCode, 120) * 10
                                    + (3000 + (PuzzleGame.extractBits(this.board.parent.valueCode, 896) + 1) % 6 * 100);
                            this.board.parent.encodeFrame(value);
                            this.planPath();
                            return;
                        }
                        if (key == 57) {
                            this.board.parent.encodeFrame(3600);
                            this.planPath();
                            return;
                        }
                    }
                    // Any fire or direction key first commits pending moves and forgets the
                    // nearest cell.
                    if ((action == 8) || (action == 2) || (action == 5)) {
                        commitMoves(true);
                        this.nearestCell = null;
                    }
                    if (key == -7) {
                        this.setState(1, 0);
                        return;
                    }
                    // An open dialog swallows fire and direction keys. Fire or the left soft key
                    // closes it and recalculates the path.
                    if (!this.helpVisible && (this.dialogLines != null)
                            && ((key == -6) || (action == 8) || (action == 2) || (action == 5))) {
                        if ((key == -6) || (action == 8)) {
                            this.keyRepeat = 0;
                            this.planPath();
                            this.dialogLines = null;
                            this.dirtyFlags |= 0x10;
                            return;
                        }
                        if ((action == 8) || (action == 2) || (action == 5)) {
                            return;
                        }
                    }
                    // Help pages step back through pathStack, one entry per confirm, until depth
                    // 0. A final confirm then closes the help.
                    if (this.helpVisible) {
                        if (this.pathDepth != 0) {
                            if ((key != -6) && (action != 8)) {
                                return;
                            }
                            this.pathDepth--;
                            triggerEffect(this.pathStack[this.pathDepth]);
                            return;
                        }
                        if ((key != -6) && (action != 8)) {
                            return;
                        }
                        this.keyRepeat = 0;
                        this.planPath();
                        this.helpVisible = false;
                        this.helpPages = null;
                        return;
                    }
                    if (!this.animating2 && !this.needsRedraw2 && !this.bonusAwarded && !this.defeat && !this.active2
                            && this.aimMode == 0) {
                        switch (action) {
                            case 2: // '\002'
                            case 5: // '\005'
                                if (action == 2) {
                                    this.scrollCounter = 0;
                                    this.flag = -3;
                                    this.counter = 0;
                                    // Because counter was just set to 0, the scroll step here is
                                    // always 2287 * 1. flag selects the direction, -3 for up and
                                    // -4 for down.
                                    this.board.adjustScroll(2287 * (this.counter / 5 + 1), this.flag);
                                    this.planPath();
                                    break;
                                }
                                this.scrollCounter = 0;
                                this.flag = -4;
                                this.counter = 0;
                                this.board.adjustScroll(2287 * (this.counter / 5 + 1), this.flag);
                                this.planPath();
                                break;

                            default:
                                break;
                        }
                        if (action == 8) {
                            this.dirty3 = false;
                            // Firing needs a non-empty planned path and an active board.
                            if ((this.pathLength == 0) || !this.board.isOn()) {
                                return;
                            }
                            if (this.bonusMeter > 0) {
                                this.bonusMeter--;
                                this.dirtyFlags |= 0x10;
                            }
                            this.pathX = new int[this.pathLength];
                            this.pathY = new int[this.pathLength];
                            this.pathDist = new int[this.pathLength];
                            for (int k = 0; k < this.pathLength; k++) {
                                PuzzleGame lo = this.path[k];
                                this.pathX[k] = lo.originX;
                                this.pathY[k] = lo.scrollY;
                                if (k > 0) {
                                    // running length of the path in fixed point
                                    int dx = this.pathX[k] - this.pathX[k - 1];
                                    int dy = this.pathY[k] - this.pathY[k - 1];
                                    // dx and dy are 16.16 values, so each product is shifted back
                                    // by 16 before the fixed-point square root. Casting to long
                                    // avoids overflow of the squares. The segment length is then
                                    // divided by 4.
                                    int step = PuzzleGame.fixedSqrt(((long) dx * dx >> 16) + ((long) dy * dy >> 16)) / 4;
                                    this.pathDist[k] = step + this.pathDist[k - 1];
                                }
                            }

                            for (int row = 2; row < 13; row++) {
                                for (int col = 2; col < 13; col++) {
                                    this.cells[col][row].active = false;
                                }
                            }

                            this.multiplier = 0;
                            this.comboTimer = 0;
                            int color;
                            // The board's color is read only when its bits 12..14 are zero.
                            // Otherwise the color is treated as 0.
                            if (PuzzleGame.extractBits(this.board.parent.valueCode, 28672) == 0) {
                                color = PuzzleGame.extractBits(this.board.parent.getCode(), 896);
                            } else {
                                color = 0;
                            }
                            this.cursor.valueCode = this.board.pollValue();
                            // A color 5 piece does not consume the next piece from the hand.
                            if (color != 5) {
                                int next = this.handPiece.nextValue();
                                this.board.setValue(next);
                            }
                            this.needsRedraw2 = true;
                            this.dirtyFlags |= 4;
                        }
                    } else if (this.aimMode == 0 && !this.animating2) {
                        switch (action) {
                            case 2: // '\002'
                            case 5: // '\005'
                                if (action == 2) {
                                    this.scrollCounter = 0;
                                    this.flag = -3;
                                    this.counter = 0;
                                    this.board.adjustScroll(2287 * (this.counter / 5 + 1), this.flag);
                                    break;
                                }
                                this.scrollCounter = 0;
                                this.flag = -4;
                                this.counter = 0;
                                this.board.adjustScroll(2287 * (this.counter / 5 + 1), this.flag);
                                break;

                            default:
                                break;
                        }
                    }
                } else if ((this.state >= 1) && (this.state <= 6)) {
                    int selected = Assets.selectedIndex(action);
                    switch (this.state) {
                        case 1: // '\001'
                            if (key != -7) {
                                if ((action != 8) && (key != -6)) {
                                    break;
                                }
                                // Menu items map to target states from 2 upward. Item 0 resumes
                                // play, item 2 toggles music, and items 1 and 4 save the selection
                                // in bit slot 0 so that the Back key can restore it.
                                int target = 2 + selected;
                                switch (target) {
                                    case 2: // '\002'
                                        if (this.nextState == 0) {
                                            this.setState(0, 0);
                                        } else {
                                            this.setState(this.nextState, 0);
                                        }
                                        this.nextState = 0;
                                        break;

                                    case 3: // '\003'
                                    case 6: // '\006'
                                        this.setBits(0, selected);
                                        this.setState(target, 0);
                                        this.menuDirty = false;
                                        break;

                                    case 4: // '\004'
                                        if (!host.hud.active) {
                                            host.hud.enableTracks();
                                            host.hud.playTrack(3, false);
                                        } else {
                                            host.hud.disableTracks();
                                        }
                                        Assets.setMusicEnabled(host.hud.active);
                                        break;

                                    case 5: // '\005'
                                        this.setBits(0, selected);
                                        this.setState(5, 0);
                                        break;

                                    default:
                                        break;
                                }
                                break;
                            }
                            if (this.nextState == 0) {
                                this.setState(0, 0);
                            } else {
                                this.setState(this.nextState, 0);
                            }
                            this.nextState = 0;
                            return;

                        case 3: // '\003'
                            if ((key != -6) && (action != 8)) {
                                if (key == -7) {
                                    this.setState(1, this.getBits(0));
                                }
                                break;
                            }
                            if (selected == 0) {
                                this.resetLevel();
                                this.setState(0, 0);
                                break;
                            }
                            this.setState(1, this.getBits(0));
                            break;

                        case 5: // '\005'
                            if (key == -7) {
                                this.setState(1, this.getBits(0));
                            }
                            break;

                        case 6: // '\006'
                            if ((key != -6) && (action != 8)) {
                                if (key == -7) {
                                    this.setState(1, this.getBits(0));
                                }
                                break;
                            }
                            if (selected != 0) {
                                this.setState(1, this.getBits(0));
                                break;
                            }
                            // Confirming item 0 here requests the global state 1 and restarts
                            // track 0.
                            GameScreen.pendingState = 1;
                            host.hud.playTrack(0, true);
                            break;

                        default:
                            break;
                    }
                }
                if (this.state == 22 && ((key == -6) || (action == 8))) {
                    this.setState(0, 0);
                    return;
                }
                // In state 20, confirming in mode 1 switches to mode 2 and shows state 23.
                // Otherwise it goes to state 21.
                if (this.state != 20) {
                    if (this.state == 23 && ((key == -6) || (action == 8))) {
                        this.setState(21, 0);
                        return;
                    }
                    if (this.state == 21) {
                        // From state 21, mode 2 moves on to mode 3 and global state 1, and any
                        // other mode goes to global state 4.
                        if (((key == -6) || (action == 8)) && (PuzzleGame.mode == 2)) {
                            PuzzleGame.mode = 3;
                            GameScreen.pendingState = 1;
                            host.hud.playTrack(0, true);
                            return;
                        }
                        if ((key == -6) || (action == 8)) {
                            GameScreen.pendingState = 4;
                            return;
                        }
                    }
                } else if ((key == -6) || (action == 8)) {
                    if (PuzzleGame.mode == 1) {
                        PuzzleGame.mode = 2;
                        this.setState(23, 0);
                        return;
                    }
                    this.setState(21, 0);
                    return;
                }
            } else if ((key == -6) || (action == 8)) {
                System.gc();
                this.dirtyFlags = 28;
                this.state = 0;
                return;
            }
        }
    }
}
