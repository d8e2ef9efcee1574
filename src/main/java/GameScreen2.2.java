import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends PuzzleGame {
    public static final int CELL_SIZE;
    public static final int BOARD_OFFSET;
    private static int boardTop = -6;
    private static int bannerHeight = 0;
    private static int hexSlope;
    private static int boardLeft;

    public static int activeSlot = 0;

    public static boolean soundOn;
    public static boolean paused;
    public static Image background;
    public static Image canonAltImage;
    static int animationThreshold;

    private int displayScore;

    private int displayCoins = 0;

    private int displayGems = 0;
    private boolean dirty2;
    private byte[] messageText;
    private int packedPos;
    private int packedLength;
    private int delay;
    private int gapX2;
    private boolean dirty3;

    private byte[] cachedData;
    private int frameIndex2;
    private int state;

    private byte[][] footerLines;

    private PuzzleGame[] levelActors;

    private int animFrame;

    private int[] highScores;

    private int activeCount;

    private PuzzleGame[][] cells;

    private PuzzleGame cursor;

    private int dirtyFlags;

    private PuzzleGame handPiece;

    private PuzzleGame board;

    private int[] pathX;
    private int[] pathY;
    private int[] pathDist;
    private int bonusCount2;
    private int comboCount;

    /**
     * Returns whether the low three bits held 3 before they were cleared.
     */
    private boolean normalizeFlags(PuzzleGame lo) {
        boolean z = false;
        if (PuzzleGame.extractBits(lo.valueCode, 7) == 3) {
            z = true;
        }
        // If the code's 0x7000 field is anything other than 2, the fields at 0x7800000 and
        // 0x78000000 are moved down into 0x78000 and 0x780000, and their old places and animMode
        // are cleared.
        if (PuzzleGame.extractBits(lo.getCode(), 28672) != 2) {
            lo.valueCode &= ~7;
            int bits1 = PuzzleGame.extractBits(lo.valueCode, 125829120) << 15;
            int bits2 = PuzzleGame.extractBits(lo.valueCode, 2013265920) << 19;
            lo.valueCode &= ~0x78000;
            lo.valueCode |= bits1;
            lo.valueCode &= ~0x780000;
            lo.valueCode |= bits2;
            lo.valueCode &= 0xf87fffff;
            lo.valueCode &= 0x87ffffff;
            lo.animMode = 0;
            return z;
        }
        // Otherwise the 0x7000 field is forced to 1 and the two lower fields are set to fixed
        // values.
        lo.valueCode &= ~0x7000;
        lo.valueCode |= 0x1000;
        lo.valueCode &= ~0x78000;
        lo.valueCode &= ~0x780000;
        lo.valueCode |= 0x40000;
        lo.valueCode |= 0x200000;
        return z;
    }

    private void drawCell(PuzzleGame lo) {
        Graphics graphics = GameScreen.buffer.getGraphics();
        if (lo.valueCode != 0) {
            drawSprite(graphics, lo.posX >> 16, lo.posY >> 16, lo.valueCode, lo.cycle, lo.animMode);
        }
    }

    /**
     * Only colours 1 to 8 are counted. A colour whose count is already 0 is not revived here, so
     * activeCount never falls out of step with the counts.
     */
    private void incrementCount(PuzzleGame lo) {
        int colorId = PuzzleGame.extractBits(lo.getCode(), 120);
        if (colorId >= 1 && colorId <= 8 && highScores[colorId - 1] != 0) {
            int[] counts = highScores;
            int index = colorId - 1;
            counts[index] = counts[index] + 1;
        }
    }

    private void decrementCount(PuzzleGame lo) {
        int colorId = PuzzleGame.extractBits(lo.getCode(), 120);
        if (colorId < 1 || colorId > 8) {
            return;
        }
        // activeCount drops once, when a colour first reaches zero. The count is then clamped, so
        // extra removals never leave it negative.
        this.highScores[colorId - 1]--;
        if (this.highScores[colorId - 1] == 0) {
            activeCount--;
        }
        int index = colorId - 1;
        int[] counts = this.highScores;
        int clamped;
        if (this.highScores[colorId - 1] >= 0) {
            clamped = this.highScores[colorId - 1];
        } else {
            clamped = 0;
        }
        counts[index] = clamped;
    }

    private void loadSoundData(int kind) {
        PuzzleGame game = ObrBT.instance.game;
        this.frameIndex2 = 0;
        switch (kind) {
            case 1:
                this.cachedData = game.getLine(0x38);
                return;
            case 2:
                this.cachedData = game.getLine(0x46);
                return;
            case 3:
                this.cachedData = game.getLine(0x4a);
                break;
            case 4:
                this.cachedData = game.getLine(0x40);
                return;
            case 5:
                this.cachedData = game.getLine(0x44);
                return;
            case 6:
                this.cachedData = game.getLine(0x4e);
                return;
            default:
                break;
        }
    }

    /**
     * Reuses the first pooled actor whose loop flag is set. When none is free, the pool doubles;
     * for example, 4 actors become 8 and element 4 is returned. The returned actor is marked in
     * use by clearing loop.
     */
    private PuzzleGame setDefaults() {
        PuzzleGame lo = null;
        int i = 0;
        while (true) {
            if (i < this.levelActors.length) {
                if (this.levelActors[i].loop) {
                    lo = this.levelActors[i];
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        if (lo == null) {
            int length = this.levelActors.length;
            PuzzleGame[] los = new PuzzleGame[length << 1];
            i = 0;
            while (i < length << 1) {
                if (i >= length) {
                    los[i] = new PuzzleGame(false, false);
                } else {
                    los[i] = this.levelActors[i];
                }
                i++;
            }
            this.levelActors = los;
            lo = this.levelActors[length];
        }
        lo.loop = false;
        return lo;
    }

    private void triggerEffect(int flag) {
        // Each effect fires at most once, because its bit stays set in extraFlag. Effects only
        // fire on the furthest unlocked level and in mode 0.
        if ((PuzzleGame.extraFlag & flag) == flag || PuzzleGame.currentLevel != PuzzleGame.unlockedLevel || PuzzleGame.mode != 0) {
            return;
        }
        PuzzleGame.extraFlag |= flag;
        // delay adds vertical space in the text layout. The 8 and 131072 cases clear it, and some
        // cases take it from startOffsets instead.
        this.delay = 12;
        // gapX2 stays -1 for the effects that set no frame span.
        this.gapX2 = -1;
        switch (flag) {
            case 1:
                this.gapX2 = SpriteTable.frameSpans[0];
                layoutText(54, 0x37);
                return;
            case 2:
                this.gapX2 = SpriteTable.frameSpans[1];
                layoutText(56, 0x39);
                return;
            case 4:
                this.gapX2 = SpriteTable.frameSpans[2];
                layoutText(58, 0x3b);
                return;
            case 8:
                this.delay = 0;
                layoutText(0x3c, 0x3d);
                return;
            case 16:
                this.gapX2 = SpriteTable.frameSpans[3];
                layoutText(62, 0x3f);
                return;
            case 32:
                this.gapX2 = SpriteTable.frameSpans[4];
                layoutText(64, 0x41);
                return;
            case 64:
                this.gapX2 = SpriteTable.frameSpans[5];
                this.delay = (byte) SpriteTable.startOffsets[0];
                layoutText(66, 0x43);
                return;
            case 128:
                this.gapX2 = SpriteTable.frameSpans[6];
                layoutText(68, 0x45);
                return;
            case 256:
                this.gapX2 = SpriteTable.frameSpans[7];
                layoutText(70, 0x47);
                return;
            case 512:
                this.gapX2 = SpriteTable.frameSpans[8];
                layoutText(72, 0x49);
                return;
            case 1024:
                this.gapX2 = SpriteTable.frameSpans[9];
                layoutText(74, 0x4b);
                return;
            case 2048:
                this.gapX2 = SpriteTable.frameSpans[10];
                layoutText(76, 0x4d);
                return;
            case 4096:
                this.gapX2 = SpriteTable.frameSpans[11];
                layoutText(78, 0x4f);
                return;
            case 8192:
                this.gapX2 = SpriteTable.frameSpans[12];
                this.delay = (byte) SpriteTable.startOffsets[1];
                layoutText(80, 0x51);
                return;
            case 16384:
                this.gapX2 = SpriteTable.frameSpans[13];
                layoutText(82, 0x53);
                return;
            case 32768:
                this.gapX2 = SpriteTable.frameSpans[14];
                this.delay = (byte) SpriteTable.startOffsets[2];
                layoutText(84, 0x55);
                return;
            case 65536:
                this.gapX2 = SpriteTable.frameSpans[15];
                this.delay = (byte) SpriteTable.startOffsets[3];
                layoutText(86, 0x57);
                break;
            case 131072:
                this.delay = 0;
                layoutText(0x31, 0x32);
                return;
            case 262144:
                this.gapX2 = SpriteTable.frameSpans[16];
                layoutText(0x33, 0x34);
                return;
            default:
                break;
        }
    }

    // Returns the neighbouring column in direction dir on the given row, or -1 if it would leave the board.
    private int nextIndex(int dir, int index, int flags) {
        // flags is the row. Directions 0 and 3 move along the row. The other directions depend on
        // whether the row is odd, which changes the column for the diagonal moves. Rows 0 and 14
        // give -1 in the directions that would leave the board.
        switch (dir) {
            case 0:
                if (index == 0) {
                    return -1;
                }
                return index - 1;
            case 1:
                if ((flags & 1) == 0) {
                    if (flags == 0) {
                        return -1;
                    }
                    return index - 1;
                }
                return index;
            case 2:
                if ((flags & 1) != 0) {
                    return index + 1;
                }
                if (flags == 0) {
                    return -1;
                }
                return index;
            case 3:
                if (index == 14) {
                    return -1;
                }
                return index + 1;
            case 4:
                if ((flags & 1) != 0) {
                    if (index == 14) {
                        return -1;
                    }
                    return index + 1;
                } else if (flags == 14) {
                    return -1;
                }
                return index;
            case 5:
                if ((flags & 1) != 0) {
                    return index;
                }
                if (index == 0 || flags == 14) {
                    return -1;
                }
                return index - 1;
            default:
                return 0;
        }
    }

    // Maps a screen point to a hex cell index on the 15x15 board, or -1 outside it.
    private int pixelToCell(int px, int py) {
        // Cells are 10 px wide and 9 px tall. Each row is one cell step lower, and odd rows are
        // offset by half a cell. The sub-cell offsets are kept in 16.16 fixed point so they can be
        // compared against the hexSlope edge lines.
        int rowPx = py - ((boardTop - 3) - 3);
        int colPx = px - (boardLeft - 5);
        int col0 = colPx / 10;
        int colCopy = colPx;
        int row0 = rowPx / 9;
        int subY = (rowPx % 9) << 16;
        int subX = (colCopy % 10) << 16;
        int outCol = 0;
        int outRow = 0;
        // On odd rows, 458752 (7 << 16) splits the cell at x = 7. Each half is then tested against
        // its own sloped edge to choose between this row and the row above.
        if ((row0 & 1) != 0) {
            if (subX >= 458752) {
                if (subY >= 393216 - PuzzleGame.fixedMul(subX, hexSlope)) {
                    outCol = col0;
                    outRow = row0;
                } else {
                    outRow = row0 - 1;
                    outCol = col0;
                }
            }
            if (subX < 458752) {
                if (subY >= PuzzleGame.fixedMul(subX, hexSlope)) {
                    outCol = col0 - 1;
                    outRow = row0;
                } else {
                    outRow = row0 - 1;
                    outCol = col0;
                }
            }
        } else {
            // On even rows, 262144 (4 << 16) sets where the two slanted top edges cross. Points
            // above the left slope go up-left, and points above the right slope go straight up.
            if (subY >= 262144 - PuzzleGame.fixedMul(subX, hexSlope)) {
                outCol = col0;
                outRow = row0;
            } else {
                outCol = col0 - 1;
                outRow = row0 - 1;
            }
            if (subY < -262144 + PuzzleGame.fixedMul(subX, hexSlope)) {
                outRow = row0 - 1;
                outCol = col0;
            }
        }
        // Results off the 15x15 grid give -1. A valid index is row * 15 + col; for example, row 2,
        // col 3 gives 33.
        if (outCol < 0 || outRow < 0 || outCol >= 15 || outRow >= 15) {
            return -1;
        }
        return (outRow * 15) + outCol;
    }

    // Sets the point at distance t along the path; returns true once t is past its end.
    private boolean interpolate(int t) {
        // pathDist holds cumulative distances, and its last entry is the total length. Any t at or
        // past the total returns true and leaves the point unchanged.
        int last = this.pathDist[this.pathDist.length - 1];
        if (t < last) {
            if (t >= 0) {
                if (t >= last) {
                    t %= last;
                }
            } else {
                // A negative t is wrapped into [0, last). For example, with last = 100, t = -30
                // becomes 70.
                t = ((t % last) + last) % last;
            }
            int[] dist = this.pathDist;
            int length = this.pathDist.length;
            int lo = 1;
            int hi;
            // This binary search narrows to the segment whose start distance is at or below t, so
            // that seg and seg + 1 bound the point.
            for (hi = 1 + length >> 1; lo < hi; hi = lo + length >> 1) {
                if (dist[hi - 1] >= t) {
                    if (dist[hi - 1] <= t) {
                        lo = hi;
                    }
                } else {
                    lo = hi;
                    hi = length;
                }
                length = hi;
            }
            int seg = hi - 1;
            // frac is the 16.16 fraction of the way through the segment. The result is the linear
            // blend of the two endpoints, stored in bonusCount2 and comboCount.
            int frac = PuzzleGame.fixedDiv(t - this.pathDist[seg], this.pathDist[seg + 1] - this.pathDist[seg]);
            this.bonusCount2 = this.pathX[seg] + PuzzleGame.fixedMul(this.pathX[seg + 1] - this.pathX[seg], frac);
            this.comboCount = this.pathY[seg] + PuzzleGame.fixedMul(this.pathY[seg + 1] - this.pathY[seg], frac);
            return false;
        }
        return true;
    }

    private void layoutText(int headerId, int bodyId) {
        PuzzleGame game = ObrBT.instance.game;
        this.dirty2 = true;
        this.messageText = null;
        this.packedLength = 0;
        if (headerId != -1) {
            this.messageText = game.getLine(headerId);
            // packedLength adds up the header height, any delay gap and every wrapped body line at
            // 112 px wide.
            this.packedLength += game.frameHeights[1];
        }
        if (this.delay != 0) {
            this.packedLength += 2 + this.delay;
        }
        game.setFrame(1, game.scrollY);
        this.footerLines = game.wrapText(game.copyBytes(game.getLine(bodyId), (byte) 70), 112, 1);
        this.packedLength += game.getFrameHeight() * this.footerLines.length;
        // The block is centred in 113 px below the banner. For example, a height of 53 starts 30
        // px down.
        this.packedPos = bannerHeight + ((113 - this.packedLength) >> 1);
    }

    // The six hex neighbours of a cell; null where they fall off the board.
    private PuzzleGame[] neighborsOf(int col, int row) {
        PuzzleGame lo;
        PuzzleGame lo2;
        PuzzleGame lo3;
        PuzzleGame lo4;
        PuzzleGame lo5;
        PuzzleGame[] los = new PuzzleGame[6];
        if (col != 0) {
            lo = this.cells[col - 1][row];
        } else {
            lo = null;
        }
        los[0] = lo;
        if (col != 14) {
            lo2 = this.cells[col + 1][row];
        } else {
            lo2 = null;
        }
        los[3] = lo2;
        if ((row & 1) == 0) {
            if (row == 0) {
                los[1] = null;
                los[2] = null;
                los[4] = this.cells[col][row + 1];
                if (col != 0) {
                    lo3 = this.cells[col - 1][row + 1];
                } else {
                    lo3 = null;
                }
                los[5] = lo3;
                return los;
            } else if (row != 14) {
                if (col != 0) {
                    lo4 = this.cells[col - 1][row - 1];
                } else {
                    lo4 = null;
                }
                los[1] = lo4;
                los[2] = this.cells[col][row - 1];
                los[4] = this.cells[col][row + 1];
                if (col != 0) {
                    lo5 = this.cells[col - 1][row + 1];
                } else {
                    lo5 = null;
                }
                los[5] = lo5;
                return los;
            } else {
                if (col != 0) {
                    lo2 = this.cells[col - 1][row - 1];
                } else {
                    lo2 = null;
                }
                los[1] = lo2;
                los[2] = this.cells[col][row - 1];
                los[4] = null;
                los[5] = null;
            }
        } else {
            los[1] = this.cells[col][row - 1];
            los[5] = this.cells[col][row + 1];
            if (col != 14) {
                lo2 = this.cells[col + 1][row - 1];
            } else {
                lo2 = null;
            }
            los[2] = lo2;
            if (col != 14) {
                lo2 = this.cells[col + 1][row + 1];
            } else {
                lo2 = null;
            }
            los[4] = lo2;
        }
        return los;
    }

    /**
     * This flood fill marks every cell connected to lo, skipping the cursor, empty cells, cells
     * already landed and cells in animMode 4 or 6. The recursion depth can reach the 225 cells of
     * the board.
     */
    private void markReachable(PuzzleGame lo) {
        lo.dirty = true;
        PuzzleGame[] los = neighborsOf(lo.spawnX, lo.spawnY);
        for (int i2 = 0; i2 < los.length; i2++) {
            if (los[i2] != null && los[i2] != this.cursor && !los[i2].dirty && los[i2].getCode() != 0 && !los[i2].landed && los[i2].animMode != 4 && los[i2].animMode != 6) {
                markReachable(los[i2]);
            }
        }
    }

    /**
     * The flags must be cleared before each new markReachable pass, or cells left marked from the
     * last pass would block the fill.
     */
    private void clearMarks() {
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 15; col++) {
                this.cells[col][row].active = false;
                this.cells[col][row].dirty = false;
            }
        }
    }

    /**
     * Only the inner 2..12 block is scanned. Jumping cells snap to their stored target position.
     * Dirty bit 2 is raised only if something moved.
     */
    private void commitMoves(boolean z) {
        boolean z2 = false;
        for (int i2 = 2; i2 < 13; i2++) {
            for (int i3 = 2; i3 < 13; i3++) {
                if (this.cells[i3][i2].jumping) {
                    z2 = true;
                    this.cells[i3][i2].posX = this.cells[i3][i2].selectedLevel;
                    this.cells[i3][i2].posY = this.cells[i3][i2].frameIndex;
                    this.cells[i3][i2].jumping = false;
                }
            }
        }
        this.animFrame = 0;
        if (z2) {
            this.dirtyFlags |= 2;
        }
    }

    protected final void onShow(int newState) {
        try {
            this.state = newState;
            try {
                // The status image name is built from the current level's index; if it fails to
                // load, the previous image stays and the rest of the setup still runs.
                Assets.statusImage = Image.createImage("/scb" + PuzzleGame.levelIndex(PuzzleGame.currentLevel) + ".png");
            } catch (Exception e) {
            }
            // The two cannon images are loaded once and kept in static fields, so showing the
            // screen again reuses them.
            if (background == null) {
                background = Image.createImage("/canon2.png");
            }
            if (canonAltImage == null) {
                canonAltImage = Image.createImage("/canon22.png");
            }
            Assets.cache = null;
        } catch (Exception ex) {
        }
        // Resources are released and the collector is asked to run before resetLevel, so the
        // memory is free before the new level allocates its own.
        Assets.unloadGroup(1);
        System.gc();
        resetLevel();
        this.dirtyFlags |= 0x20;
    }

    public final void advance(PuzzleGame lo) {
        // If the hand does not accept lo, 50 points are awarded instead.
        if (!this.handPiece.addChild(lo)) {
            this.displayScore += 50;
            this.dirtyFlags |= 0x10;
        }
        // When the board is not on, it is given the hand's next value.
        if (!this.board.isOn()) {
            int value = this.handPiece.nextValue();
            this.board.setValue(value);
        }
        this.dirtyFlags |= 4;
    }

    private void addScore(PuzzleGame lo, int amount) {
        // A type of 3 scores like type 0. Each point of amount gives 10, 100 or 300 points for
        // types 0, 1 and 2.
        int kind = PuzzleGame.extractBits(lo.valueCode, 3072);
        if (PuzzleGame.extractBits(lo.valueCode, 3072) == 3) {
            kind = 0;
        }
        switch (kind) {
            case 0:
                this.displayScore += 10 * amount;
                break;
            case 1:
                this.displayScore += 100 * amount;
                break;
            case 2:
                this.displayScore += 300 * amount;
                break;
        }
        this.dirtyFlags |= 0x10;
    }

    private void applyEffect(PuzzleGame lo, int kind) {
        int dir;
        if (lo.getCode() != 0) {
            int type = PuzzleGame.extractBits(lo.valueCode, 3072);
            // Type 1 adds a coin only outside states 8 to 11. Type 2 always adds a gem.
            if (type == 1 && (this.state < 8 || this.state > 11)) {
                this.displayCoins++;
            }
            if (type == 2) {
                this.displayGems++;
            }
            // For columns 0 to 14, this sets dir to -1 when spawnX is greater than 7, so pieces
            // fly away from the centre column.
            if (lo.spawnX > Math.min(14, 15 - lo.spawnX - 1)) {
                dir = -1;
            } else {
                dir = 1;
            }
            switch (kind) {
                case 0:
                    if (!lo.landed) {
                        decrementCount(lo);
                        // Kind 0 drops the piece. Its gravity grows with the row, and its speed is
                        // a random 5 to 9 in 16.16 fixed point. A piece that has already landed is
                        // ignored.
                        lo.accelY = PuzzleGame.fixedMul(15000, PuzzleGame.fixedDiv(lo.spawnY, 11));
                        lo.velocityY = (5 + nextRandomBelow(5)) << 16;
                        lo.landed = true;
                        return;
                    }
                    return;
                case 1:
                    decrementCount(lo);
                    // Kind 1 throws the piece upward and sideways, with sideways speed growing
                    // with distance from column 7. For example, at column 14 the full 15000 is
                    // used.
                    lo.velocityX = dir * PuzzleGame.fixedMul(15000, PuzzleGame.fixedDiv(Math.abs(lo.spawnX - 7), 7));
                    lo.velocityY = -100000;
                    lo.accelY = 15000;
                    lo.landed = true;
                    return;
                default:
                    return;
            }
        }
    }
}
