import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

final class GameScreen2 extends PuzzleGame
{

    // The tables read by decodeInts and decodeShorts, each at its index: a length, then the values.
    private static final String TABLES = "\u000f\u0003\u0012\u0021\u0030\u003f\u0025\u0024\u0032\u0031\u0040\u0099\u00a8\u00b7\u00c6\u00d5\u000f\u000c\u001b\u002a\u0039\u0048\u0057\u00af\u00be\u00bd\u0093\u00a2\u00b1\u00c0\u00cf\u00de\u000f\u000e\u001d\u002c\u003b\u004a\u0059\u0068\u0077\u0086\u0095\u00a4\u00b3\u00c2\u00d1\u00e0\u000f\u0009\u0018\u0066\u0074\u0073\u0082\u0081\u008f\u008e\u009d\u009c\u00aa\u00a9\u00cc\u00db\u000f\u0005\u0014\u0028\u0036\u0035\u0044\u0043\u0051\u0050\u005f\u005e\u006c\u006b\u00c8\u00d7\u000f\u0002\u0011\u0020\u002f\u003e\u004d\\\u0023\u007a\u0089\u0098\u00a7\u00b6\u00c5\u00d4\u000f\n\u0019\u0075\u0084\u0083\u0091\u0090\u009f\u009e\u00ac\u00ab\u00ba\u00b9\u00cd\u00dc\u000f\u000b\u001a\u0029\u0038\u0092\u00a1\u00a0\u00ae\u00ad\u00bc\u00bb\u00b0\u00bf\u00ce\u00dd\u000f\u0007\u0016\u0047\u0055\u0054\u0063\u0062\u0070\u006f\u007e\u007d\u008b\u008a\u00ca\u00d9\u000f\u0004\u0013\"\u0027\u0026\u0034\u0033\u0042\u0041\u004f\u004e\u005d\u00b8\u00c7\u00d6\u000f\u0008\u0017\u0056\u0065\u0064\u0072\u0071\u0080\u007f\u008d\u008c\u009b\u009a\u00cb\u00da\u000f\u0001\u0010\u001f\u002e\u003d\u004c\u005b\u006a\u0079\u0088\u0097\u00a6\u00b5\u00c4\u00d3\u000f\u0000\u000f\u001e\u002d\u003c\u004b\u005a\u0069\u0078\u0087\u0096\u00a5\u00b4\u00c3\u00d2\u000f\r\u001c\u002b\u003a\u0049\u0058\u0067\u0076\u0085\u0094\u00a3\u00b2\u00c1\u00d0\u00df\u000f\u0006\u0015\u0037\u0046\u0045\u0053\u0052\u0061\u0060\u006e\u006d\u007c\u007b\u00c9\u00d8\u0009\uffff\u40ff\uff40\uffff\u80ff\uff80\u80c0\uc0ff\uffc0\u0000\u0000\u0008\u0071\u0063\u0072\u0064\u0073\u0065\u0074\u0066\u0009\u4040\u0080\u8000\u0080\u4080\u8040\u4060\u6080\u8060\u0000\u0000\u0000\u0000\u0000\u0002\u0008\u0012\u0011\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000c\r\u000e\u000f\u0010\u0012\u0015\u0008\u0061\u0060\u0051\u0050\u0042\u0041\u0032\u0031\u0000\u0000\u0000\u001e\u0000\n\u0014\u001e\u0028\u0032\u003c\u0046\u0050\u005a\u0c26\u0c94\u0d02\u0d70\u0dde\u0e10\u0e7e\u03e8\u07d0\u32d2\u59ec\u000b\u0016\u0021\u002c\u0037\u7530\u9c40\uc350\uea60";
    private static final int[] cellValues;
    public static final int CELL_SIZE;
    public static final int BOARD_OFFSET;
    private static int baseOffset = -6;
    private static int baseX = 6;
    private static int baseRow;
    private static int hudTextY;
    private static int leftFrameA;
    private static int leftFrameB;
    private static int leftFrameC;
    private static int leftFrameD;
    private static int rightFrameA;
    private static int rightFrameB;
    private static int rightFrameC;
    private static int cellScale;
    private static int scrollXTile;
    private static int leftCol;
    private static int layoutType;
    private static int offsetXNeg;
    private static int downFrame;
    private static int downFrameAlt;
    private static int focusRow;
    private static int bottomCol;
    private static int leftPx;
    private static int focusPos;
    private static int bottomPx;
    private static int endMarker;
    private static int menuOffset;
    private static int[] turnDelays;
    private static long randomSeed;
    private static int[] tipLevels;
    private static int[][] levelTips;
    public static int activeSlot;
    public static boolean cheatsActive;
    public static boolean showFps;
    public static boolean showHeap;
    public static Image cannonImage;
    public static Image cannonTipImage;
    static int animationThreshold;
    private int score;
    private int bounces;
    private int coinCount;
    private int gemCount;
    private int bonusRows;
    private PuzzleGame anchor;
    private boolean anchorAnimated;
    private boolean animating;
    private int hitX;
    private int hitY;
    private int hitFrame;
    private int chargesEnded;
    private int[] cheatKeys = new int[5];
    private int cheatLength;
    private int[] cheatPrefix = {35};
    private int[][] cheatCodes = {{49, 57, 55, 51, -1}, {50, 48, 48, 53, -1}, {50, 48, 48, 54, -1}, {50, 48, 48, 56, -1},
            {50, 48, 48, 50, -1}, {50, 48, 50, 48, -1}, {50, 51, 52, 53, -1}};
    private boolean tipShown;
    private byte[] tipTitle;
    private int tipTop;
    private int tipHeight;
    private int tipIconGap;
    private int tipIcon;
    private int dividerY;
    private boolean hitSoundPlayed;
    private boolean meterBlink;
    private int idleTicks;
    private boolean winMusicPending;
    private boolean bombInChain;
    private int holdTicks;
    private int alignY;
    private int popupY;
    private byte[][] dialogLines;
    private byte[] popupText;
    private int popupTicks;
    private int levelScore;
    private int hitStreak;
    private int bonusCount;
    private int[] bonusSlots;
    private PuzzleGame[] markedTargets;
    private int aimTicks;
    private int[] childOffsets;
    private int anchorX;
    private int countdown;
    private int groupEnd;
    private boolean groupVisible;
    private boolean routeADone;
    private boolean routeBDone;
    private boolean routeCDone;
    private int state;
    private int nextState;
    private byte[][] textLines;
    private byte[][] tipLines;
    private int textX;
    private int textY;
    private int textAnchor;
    private byte[] leftKeyText;
    private byte[] rightKeyText;
    private GameScreen host;
    private PuzzleGame[] levelActors;
    private int[] pendingTips = new int[4];
    private int tipIndex;
    private int stateTicks;
    private int animFrame;
    private int wildColor;
    private int heldKey;
    private int bonusMeter;
    private int flightX;
    private int flightY;
    private int flightVelX;
    private int flightVelY;
    private boolean flyerMoving;
    private boolean hasPreview;
    private boolean ghostMode;
    private int clearTicks;
    private int level;
    private boolean dialogOpen;
    private boolean[] typeEnabled = {false, false, false, false, false, false};
    private byte[] typeWeights = new byte[6];
    private boolean autoFire;
    private int centreMeter;
    private int cycleIndex;
    private boolean bonusEnabled = true;
    private int aimMode;
    private int continues;
    private boolean shotFlying;
    private int turns;
    private int[] colorCounts;
    private int activeCount;
    private short[][] rotationMap;
    private int[][] cellAngles;
    private PuzzleGame[][] cells;
    private boolean[][] cellFilled;
    private boolean[][] visited;
    private PuzzleGame cursor;
    private PuzzleGame ballA;
    private PuzzleGame ballB;
    private PuzzleGame ballC;
    private PuzzleGame extraPiece;
    private int shotSpeed;
    private PuzzleGame[] path;
    private PuzzleGame[] chain;
    private int chainLength;
    private int pathLength;
    private boolean shooting;
    private PuzzleGame nearestCell;
    private int dirtyFlags;
    private byte[] layoutTypes;
    private int baseY;
    private boolean blinkOn;
    private int blinkTick;
    private PuzzleGame handPiece;
    private PuzzleGame board;
    private int[] colorLight;
    private int[] colorDark;
    private int[] pathX;
    private int[] pathY;
    private int[] pathDist;
    private int[] routeA;
    private int[] routeB;
    private int[] routeC;
    private boolean turning;
    private boolean resolving;
    private boolean bonusAwarded;
    private int pathPointX;
    private int pathPointY;
    private int comboTimer;
    private int pathTravel;
    private int turnStep;
    private int rotationTicks;
    private byte backdropIndex;
    private int cellX;
    private int cellY;
    private int cycles;
    private int cyclesLeft;

    public static int SCREEN_ID;
    private int rowLimit;
    private int selectedIndex;
    private int rowOffset;
    private int[] offsetTable;
    private boolean dirty4;
    private boolean dirty5;
    private int pathCursor;
    private int[] indexTable;
    static int frameCount;
    private int[] colorShade;
    private boolean menuDirty;
    private boolean shotPending;
    private int displayedScore;
    private int scoreStep;
    private int aimAngle;

    static {
        GameScreen2.offsetXNeg = -1 * PuzzleGame.fixedDiv(655360, 589824);
        final int n = 68629 + 102943;
        GameScreen2.downFrame = PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(n)), 589824);
        GameScreen2.downFrameAlt = -1 * PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(68629)), 589824);
        GameScreen2.leftFrameA = PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(n)), 589824);
        GameScreen2.leftFrameB = PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(n)), 589824);
        GameScreen2.leftFrameC = -1 * PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(68629)), 589824);
        GameScreen2.leftFrameD = PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(68629)), 589824);
        GameScreen2.rightFrameA = PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(n)), 589824);
        GameScreen2.rightFrameB = -1 * PuzzleGame.fixedDiv(655360, 589824);
        GameScreen2.rightFrameC = PuzzleGame.fixedDiv(PuzzleGame.fixedMul(655360, PuzzleGame.fixedSin(68629)), 589824);
        cellValues = decodeInts(309, TABLES);
        GameScreen2.cellScale = PuzzleGame.fixedDiv(262144, 458752);
        GameScreen2.scrollXTile = tileToFixed(17) >> 16;
        GameScreen2.leftCol = GameScreen2.baseX;
        GameScreen2.focusRow = GameScreen2.baseRow;
        GameScreen2.bottomCol = GameScreen2.baseX + 107 + 9;
        GameScreen2.leftPx = GameScreen2.leftCol << 16;
        GameScreen2.focusPos = GameScreen2.focusRow << 16;
        GameScreen2.bottomPx = GameScreen2.bottomCol << 16;
        GameScreen2.endMarker = GameScreen2.scrollXTile << 16;
        int shift;
        if (GameScreen2.layoutType == 1) {
            shift = 2;
        }
        else {
            shift = 0;
        }
        GameScreen2.menuOffset = -11 + shift;
        CELL_SIZE = scaleFixed(7, 7);
        BOARD_OFFSET = tileToFixed(7);
        GameScreen2.turnDelays = decodeInts(276, TABLES);
        GameScreen2.cannonImage = null;
        GameScreen2.cannonTipImage = null;
        GameScreen2.tipLevels = decodeInts(279, TABLES);
        GameScreen2.levelTips = new int[][] {{262144, 131072}, {1}, {8}, {2}, {4}, {256}, {16}, {512}, {16384, 2048}, {1024}, {64}, {32}, {128}, {8192}, {4096}, {32768}, {65536}};
    }

    // Reads a length-prefixed run of chars starting at the given index as ints.
    public static int[] decodeInts(int index, final String s) {
        final char count = s.charAt(index);
        final int[] values = new int[count];
        int i = 0;
        index++;
        for (; i < count; i++) {
            values[i] = s.charAt(index);
            index++;
        }
        return values;
    }

    // Reads a length-prefixed run of chars starting at the given index as shorts.
    public static short[] decodeShorts(int index, final String s) {
        int i = 0;
        final char count = s.charAt(index);
        final short[] values = new short[count];
        index++;
        while (i < count) {
            values[i] = (short) s.charAt(index);
            i++;
            index++;
        }
        return values;
    }

    public static int tileToFixed(final int row) {
        return row * 9 + GameScreen2.baseOffset << 16;
    }

    // Linear congruential step with the same constants as java.util.Random.
    private static int nextRandomBits(final int bits) {
        return (int)((GameScreen2.randomSeed = GameScreen2.randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL) >>> 17);
    }

    protected final void releaseMemory() {
        GameScreen2.cannonImage = null;
        GameScreen2.cannonTipImage = null;
        Assets.tilesSheet = null;
        Assets.bottomSheet = null;
        Assets.sidesSheet = null;
        System.gc();
    }

    private void showText(final int textIndex, final int n2, final int textY, final int n3, final int textAnchor, final int n4, final int n5, final int n6) {
        this.textX = 64;
        this.textY = textY;
        this.textAnchor = textAnchor;
        this.textLines = ObrBT.instance.texts.splitLines(textIndex, 121, 0);
    }

    private void resetActor(PuzzleGame actor)
    {
        actor.loop = true;
        actor.tier = -1;
        actor.posX = -1;
        actor.posY = -1;
        actor.originX = -1;
        actor.scrollY = -1;
    }

    protected final void onIdle(final int n) {
    }

    protected final void onKeyPressed(final int keyCode) {
        if (this.state != 13 && (this.state < 8 || this.state > 11)) {
            this.heldKey = 0;
            this.stateTicks = 0;
        }
    }

    public final void setJumping(final boolean jumping) {
        if (jumping) {
            final int state = this.state;
            if (state == 0 || state == 12 || state == 13 || (state >= 8 && state <= 11)) {
                this.nextState = state;
                this.setState(1, 0);
            }
        }
    }

    // Follows the glyph table n3 times, each entry pointing to the next row/column.
    private int tileAt(final int col, final int row, final int turns) {
        final short next = this.rotationMap[col][row];
        if (turns != 0) {
            return this.tileAt(next % 15, next / 15, turns - 1);
        }
        return next;
    }

    public static int nextRandomBelow(final int bound) {
        if ((bound & -bound) == bound) {
            return (int)(bound * (long)nextRandomBits(31) >> 31);
        }
        int i;
        int j;
        do {
            i = nextRandomBits(31);
            j = i % bound;
        }
        while (i - j + (bound - 1) < 0);
        return j;
    }

    public static int scaleFixed(final int col, final int row) {
        if (row % 2 == 1) {
            return (col << 1) * 5 + 5 + GameScreen2.menuOffset << 16;
        }
        return (col << 1) * 5 + GameScreen2.menuOffset << 16;
    }

    /**
     * Returns whether the low three bits held 3 before they were cleared.
     */
    private boolean normalizeFlags(PuzzleGame piece) {
        boolean wasKind3 = false;
        if (PuzzleGame.extractBits(piece.valueCode, 7) == 3) {
            wasKind3 = true;
        }
        // If the code's 0x7000 field is anything other than 2, the fields at 0x7800000 and
        // 0x78000000 are moved down into 0x78000 and 0x780000, and their old places and animMode
        // are cleared.
        if (PuzzleGame.extractBits(piece.getCode(), 28672) != 2) {
            piece.valueCode &= ~7;
            int bits1 = PuzzleGame.extractBits(piece.valueCode, 125829120) << 15;
            int bits2 = PuzzleGame.extractBits(piece.valueCode, 2013265920) << 19;
            piece.valueCode &= ~0x78000;
            piece.valueCode |= bits1;
            piece.valueCode &= ~0x780000;
            piece.valueCode |= bits2;
            piece.valueCode &= 0xf87fffff;
            piece.valueCode &= 0x87ffffff;
            piece.animMode = 0;
            return wasKind3;
        }
        // Otherwise the 0x7000 field is forced to 1 and the two lower fields are set to fixed
        // values.
        piece.valueCode &= ~0x7000;
        piece.valueCode |= 0x1000;
        piece.valueCode &= ~0x78000;
        piece.valueCode &= ~0x780000;
        piece.valueCode |= 0x40000;
        piece.valueCode |= 0x200000;
        return wasKind3;
    }

    private void drawCell(PuzzleGame piece) {
        Graphics graphics = GameScreen.buffer.getGraphics();
        if (piece.valueCode != 0) {
            drawSprite(graphics, piece.posX >> 16, piece.posY >> 16, piece.valueCode, piece.cycle, piece.animMode);
        }
    }

    /**
     * Only colours 1 to 8 are counted. A colour whose count is already 0 is not revived here, so
     * activeCount never falls out of step with the counts.
     */
    private void incrementCount(PuzzleGame piece) {
        int colorId = PuzzleGame.extractBits(piece.getCode(), 120);
        if (colorId >= 1 && colorId <= 8 && colorCounts[colorId - 1] != 0) {
            int[] counts = colorCounts;
            int index = colorId - 1;
            counts[index] = counts[index] + 1;
        }
    }

    private void decrementCount(PuzzleGame piece) {
        int colorId = PuzzleGame.extractBits(piece.getCode(), 120);
        if (colorId < 1 || colorId > 8) {
            return;
        }
        // activeCount drops once, when a colour first reaches zero. The count is then clamped, so
        // extra removals never leave it negative.
        this.colorCounts[colorId - 1]--;
        if (this.colorCounts[colorId - 1] == 0) {
            activeCount--;
        }
        int index = colorId - 1;
        int[] counts = this.colorCounts;
        int clamped;
        if (this.colorCounts[colorId - 1] >= 0) {
            clamped = this.colorCounts[colorId - 1];
        } else {
            clamped = 0;
        }
        counts[index] = clamped;
    }

    private void showPopup(int kind) {
        PuzzleGame game = ObrBT.instance.texts;
        this.popupTicks = 0;
        switch (kind) {
            case 1:
                this.popupText = game.getLine(0x38);
                return;
            case 2:
                this.popupText = game.getLine(0x46);
                return;
            case 3:
                this.popupText = game.getLine(0x4a);
                break;
            case 4:
                this.popupText = game.getLine(0x40);
                return;
            case 5:
                this.popupText = game.getLine(0x44);
                return;
            case 6:
                this.popupText = game.getLine(0x4e);
                return;
            default:
                break;
        }
    }

    /**
     * Reuses the first pooled actor whose loop stateTicks is set. When none is free, the pool doubles;
     * for example, 4 actors become 8 and element 4 is returned. The returned actor is marked in
     * use by clearing loop.
     */
    private PuzzleGame obtainActor() {
        PuzzleGame actor = null;
        int i = 0;
        while (true) {
            if (i < this.levelActors.length) {
                if (this.levelActors[i].loop) {
                    actor = this.levelActors[i];
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        if (actor == null) {
            int length = this.levelActors.length;
            PuzzleGame[] actors = new PuzzleGame[length << 1];
            i = 0;
            while (i < length << 1) {
                if (i >= length) {
                    actors[i] = new PuzzleGame(false, false);
                } else {
                    actors[i] = this.levelActors[i];
                }
                i++;
            }
            this.levelActors = actors;
            actor = this.levelActors[length];
        }
        actor.loop = false;
        return actor;
    }

    private void showTip(int tip) {
        // Each tip shows at most once, because its bit stays set in tipsShown. Tips only
        // show on the furthest unlocked level and in mode 0.
        if ((PuzzleGame.tipsShown & tip) == tip || PuzzleGame.currentLevel != PuzzleGame.unlockedLevel || PuzzleGame.mode != 0) {
            return;
        }
        PuzzleGame.tipsShown |= tip;
        // tipIconGap adds vertical space below the tip's icon. The 8 and 131072 cases clear it, and some
        // cases take it from tipIconGaps instead.
        this.tipIconGap = 12;
        // tipIcon stays -1 for the tips that show no icon.
        this.tipIcon = -1;
        switch (tip) {
            case 1:
                this.tipIcon = SpriteTable.tipIcons[0];
                layoutTip(54, 0x37);
                return;
            case 2:
                this.tipIcon = SpriteTable.tipIcons[1];
                layoutTip(56, 0x39);
                return;
            case 4:
                this.tipIcon = SpriteTable.tipIcons[2];
                layoutTip(58, 0x3b);
                return;
            case 8:
                this.tipIconGap = 0;
                layoutTip(0x3c, 0x3d);
                return;
            case 16:
                this.tipIcon = SpriteTable.tipIcons[3];
                layoutTip(62, 0x3f);
                return;
            case 32:
                this.tipIcon = SpriteTable.tipIcons[4];
                layoutTip(64, 0x41);
                return;
            case 64:
                this.tipIcon = SpriteTable.tipIcons[5];
                this.tipIconGap = SpriteTable.tipIconGaps[0];
                layoutTip(66, 0x43);
                return;
            case 128:
                this.tipIcon = SpriteTable.tipIcons[6];
                layoutTip(68, 0x45);
                return;
            case 256:
                this.tipIcon = SpriteTable.tipIcons[7];
                layoutTip(70, 0x47);
                return;
            case 512:
                this.tipIcon = SpriteTable.tipIcons[8];
                layoutTip(72, 0x49);
                return;
            case 1024:
                this.tipIcon = SpriteTable.tipIcons[9];
                layoutTip(74, 0x4b);
                return;
            case 2048:
                this.tipIcon = SpriteTable.tipIcons[10];
                layoutTip(76, 0x4d);
                return;
            case 4096:
                this.tipIcon = SpriteTable.tipIcons[11];
                layoutTip(78, 0x4f);
                return;
            case 8192:
                this.tipIcon = SpriteTable.tipIcons[12];
                this.tipIconGap = SpriteTable.tipIconGaps[1];
                layoutTip(80, 0x51);
                return;
            case 16384:
                this.tipIcon = SpriteTable.tipIcons[13];
                layoutTip(82, 0x53);
                return;
            case 32768:
                this.tipIcon = SpriteTable.tipIcons[14];
                this.tipIconGap = SpriteTable.tipIconGaps[2];
                layoutTip(84, 0x55);
                return;
            case 65536:
                this.tipIcon = SpriteTable.tipIcons[15];
                this.tipIconGap = SpriteTable.tipIconGaps[3];
                layoutTip(86, 0x57);
                break;
            case 131072:
                this.tipIconGap = 0;
                layoutTip(0x31, 0x32);
                return;
            case 262144:
                this.tipIcon = SpriteTable.tipIcons[16];
                layoutTip(0x33, 0x34);
                return;
            default:
                break;
        }
    }

    // Returns the neighbouring column in direction dir on the given row, or -1 if it would leave the board.
    private int nextIndex(int dir, int col, int row) {
        // Directions 0 and 3 move along the row. The other directions depend on
        // whether the row is odd, which changes the column for the diagonal moves. Rows and
        // columns 0 and 14 give -1 in the directions that would leave the board.
        switch (dir) {
            case 0:
                if (col == 0) {
                    return -1;
                }
                return col - 1;
            case 1:
                if ((row & 1) == 0) {
                    if (row == 0 || col == 0) {
                        return -1;
                    }
                    return col - 1;
                }
                return col;
            case 2:
                if ((row & 1) != 0) {
                    if (col == 14) {
                        return -1;
                    }
                    return col + 1;
                }
                if (row == 0) {
                    return -1;
                }
                return col;
            case 3:
                if (col == 14) {
                    return -1;
                }
                return col + 1;
            case 4:
                if ((row & 1) != 0) {
                    if (col == 14) {
                        return -1;
                    }
                    return col + 1;
                } else if (row == 14) {
                    return -1;
                }
                return col;
            case 5:
                if ((row & 1) != 0) {
                    return col;
                }
                if (col == 0 || row == 14) {
                    return -1;
                }
                return col - 1;
            default:
                return 0;
        }
    }

    // Maps a screen point to a hex cell index on the 15x15 board, or -1 outside it.
    private int pixelToCell(int px, int py) {
        // Cells are 10 px wide and 9 px tall. Each row is one cell step lower, and odd rows are
        // offset by half a cell. The sub-cell offsets are kept in 16.16 fixed point so they can be
        // compared against the cellScale edge lines.
        int rowPx = py - ((baseOffset - 3) - 3);
        int colPx = px - (menuOffset - 5);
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
                if (subY >= 393216 - PuzzleGame.fixedMul(subX, cellScale)) {
                    outCol = col0;
                    outRow = row0;
                } else {
                    outRow = row0 - 1;
                    outCol = col0;
                }
            }
            if (subX < 458752) {
                if (subY >= PuzzleGame.fixedMul(subX, cellScale)) {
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
            if (subY >= 262144 - PuzzleGame.fixedMul(subX, cellScale)) {
                outCol = col0;
                outRow = row0;
            } else {
                outCol = col0 - 1;
                outRow = row0 - 1;
            }
            if (subY < -262144 + PuzzleGame.fixedMul(subX, cellScale)) {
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
            // blend of the two endpoints, stored in pathPointX and pathPointY.
            int frac = PuzzleGame.fixedDiv(t - this.pathDist[seg], this.pathDist[seg + 1] - this.pathDist[seg]);
            this.pathPointX = this.pathX[seg] + PuzzleGame.fixedMul(this.pathX[seg + 1] - this.pathX[seg], frac);
            this.pathPointY = this.pathY[seg] + PuzzleGame.fixedMul(this.pathY[seg + 1] - this.pathY[seg], frac);
            return false;
        }
        return true;
    }

    private void layoutTip(int headerId, int bodyId) {
        PuzzleGame game = ObrBT.instance.texts;
        this.tipShown = true;
        this.tipTitle = null;
        this.tipHeight = 0;
        if (headerId != -1) {
            this.tipTitle = game.getLine(headerId);
            // tipHeight adds up the header height, any tipIconGap gap and every wrapped body line at
            // 112 px wide.
            this.tipHeight += game.frameHeights[1];
        }
        if (this.tipIconGap != 0) {
            this.tipHeight += 2 + this.tipIconGap;
        }
        game.setFrame(1, game.scrollY);
        this.tipLines = game.wrapText(game.appendByte(game.getLine(bodyId), (byte) 70), 112, 1);
        this.tipHeight += game.getFrameHeight() * this.tipLines.length;
        // The block is centred in 113 px below the banner. For example, a height of 53 starts 30
        // px down.
        this.tipTop = baseRow + ((113 - this.tipHeight) >> 1);
    }

    // The six hex neighbours of a cell; null where they fall off the board.
    private PuzzleGame[] neighborsOf(int col, int row) {
        PuzzleGame left;
        PuzzleGame neighbor;
        PuzzleGame lowerLeft;
        PuzzleGame upperLeft;
        PuzzleGame belowLeft;
        PuzzleGame[] neighbors = new PuzzleGame[6];
        if (col != 0) {
            left = this.cells[col - 1][row];
        } else {
            left = null;
        }
        neighbors[0] = left;
        if (col != 14) {
            neighbor = this.cells[col + 1][row];
        } else {
            neighbor = null;
        }
        neighbors[3] = neighbor;
        if ((row & 1) == 0) {
            if (row == 0) {
                neighbors[1] = null;
                neighbors[2] = null;
                neighbors[4] = this.cells[col][row + 1];
                if (col != 0) {
                    lowerLeft = this.cells[col - 1][row + 1];
                } else {
                    lowerLeft = null;
                }
                neighbors[5] = lowerLeft;
                return neighbors;
            } else if (row != 14) {
                if (col != 0) {
                    upperLeft = this.cells[col - 1][row - 1];
                } else {
                    upperLeft = null;
                }
                neighbors[1] = upperLeft;
                neighbors[2] = this.cells[col][row - 1];
                neighbors[4] = this.cells[col][row + 1];
                if (col != 0) {
                    belowLeft = this.cells[col - 1][row + 1];
                } else {
                    belowLeft = null;
                }
                neighbors[5] = belowLeft;
                return neighbors;
            } else {
                if (col != 0) {
                    neighbor = this.cells[col - 1][row - 1];
                } else {
                    neighbor = null;
                }
                neighbors[1] = neighbor;
                neighbors[2] = this.cells[col][row - 1];
                neighbors[4] = null;
                neighbors[5] = null;
            }
        } else {
            neighbors[1] = this.cells[col][row - 1];
            neighbors[5] = this.cells[col][row + 1];
            if (col != 14) {
                neighbor = this.cells[col + 1][row - 1];
            } else {
                neighbor = null;
            }
            neighbors[2] = neighbor;
            if (col != 14) {
                neighbor = this.cells[col + 1][row + 1];
            } else {
                neighbor = null;
            }
            neighbors[4] = neighbor;
        }
        return neighbors;
    }

    /**
     * This flood fill marks every cell connected to piece, skipping the cursor, empty cells, cells
     * already landed and cells in animMode 4 or 6. The recursion depth can reach the 225 cells of
     * the board.
     */
    private void markReachable(PuzzleGame piece) {
        piece.tutorial = true;
        PuzzleGame[] neighbors = neighborsOf(piece.spawnX, piece.spawnY);
        for (int i = 0; i < neighbors.length; i++) {
            if (neighbors[i] != null && neighbors[i] != this.cursor && !neighbors[i].tutorial && neighbors[i].getCode() != 0 && !neighbors[i].landed && neighbors[i].animMode != 4 && neighbors[i].animMode != 6) {
                markReachable(neighbors[i]);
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
                this.cells[col][row].tutorial = false;
            }
        }
    }

    /**
     * Only the inner 2..12 block is scanned. Jumping cells snap to their stored target position.
     * Dirty bit 2 is raised only if something moved.
     */
    private void commitMoves(boolean z) {
        boolean moved = false;
        for (int row = 2; row < 13; row++) {
            for (int col = 2; col < 13; col++) {
                if (this.cells[col][row].jumping) {
                    moved = true;
                    this.cells[col][row].posX = this.cells[col][row].selectedLevel;
                    this.cells[col][row].posY = this.cells[col][row].frameIndex;
                    this.cells[col][row].jumping = false;
                }
            }
        }
        this.animFrame = 0;
        if (moved) {
            this.dirtyFlags |= 2;
        }
    }

    protected final void onShow(int newState) {
        try {
            this.state = newState;
            try {
                // The status image name is built from the current level's index; if it fails to
                // load, the previous image stays and the rest of the setup still runs.
                Assets.backdropImage = Image.createImage("/scb" + PuzzleGame.levelIndex(PuzzleGame.currentLevel) + ".png");
            } catch (Exception e) {
            }
            // The two cannon images are loaded once and kept in static fields, so showing the
            // screen again reuses them.
            if (cannonImage == null) {
                cannonImage = Image.createImage("/canon2.png");
            }
            if (cannonTipImage == null) {
                cannonTipImage = Image.createImage("/canon22.png");
            }
            Assets.graphicsSheet = null;
        } catch (Exception ex) {
        }
        // Resources are released and the collector is asked to run before resetLevel, so the
        // memory is free before the new level allocates its own.
        Assets.loadGraphics(1);
        System.gc();
        resetLevel();
        this.dirtyFlags |= 0x20;
    }

    public final void releasePiece(PuzzleGame piece) {
        // If the hand does not accept piece, 50 points are awarded instead.
        if (!this.handPiece.addChild(piece)) {
            this.score += 50;
            this.dirtyFlags |= 0x10;
        }
        // When the board is not on, it is given the hand's next value.
        if (!this.board.isOn()) {
            int value = this.handPiece.nextValue();
            this.board.setValue(value);
        }
        this.dirtyFlags |= 4;
    }

    private void addScore(PuzzleGame piece, int amount) {
        // A type of 3 scores like type 0. Each point of amount gives 10, 100 or 300 points for
        // types 0, 1 and 2.
        int kind = PuzzleGame.extractBits(piece.valueCode, 3072);
        if (PuzzleGame.extractBits(piece.valueCode, 3072) == 3) {
            kind = 0;
        }
        switch (kind) {
            case 0:
                this.score += 10 * amount;
                break;
            case 1:
                this.score += 100 * amount;
                break;
            case 2:
                this.score += 300 * amount;
                break;
        }
        this.dirtyFlags |= 0x10;
    }

    private void applyEffect(PuzzleGame piece, int kind) {
        int dir;
        if (piece.getCode() != 0) {
            int type = PuzzleGame.extractBits(piece.valueCode, 3072);
            // Type 1 adds a coin only outside states 8 to 11. Type 2 always adds a gem.
            if (type == 1 && (this.state < 8 || this.state > 11)) {
                this.coinCount++;
            }
            if (type == 2) {
                this.gemCount++;
            }
            // For columns 0 to 14, this sets dir to -1 when spawnX is greater than 7, so pieces
            // fly away from the centre column.
            if (piece.spawnX > Math.min(14, 15 - piece.spawnX - 1)) {
                dir = -1;
            } else {
                dir = 1;
            }
            switch (kind) {
                case 0:
                    if (!piece.landed) {
                        decrementCount(piece);
                        // Kind 0 drops the piece. Its gravity grows with the row, and its speed is
                        // a random 5 to 9 in 16.16 fixed point. A piece that has already landed is
                        // ignored.
                        piece.accelY = PuzzleGame.fixedMul(15000, PuzzleGame.fixedDiv(piece.spawnY, 11));
                        piece.velocityY = (5 + nextRandomBelow(5)) << 16;
                        piece.landed = true;
                        return;
                    }
                    return;
                case 1:
                    decrementCount(piece);
                    // Kind 1 throws the piece upward and sideways, with sideways speed growing
                    // with distance from column 7. For example, at column 14 the full 15000 is
                    // used.
                    piece.velocityX = dir * PuzzleGame.fixedMul(15000, PuzzleGame.fixedDiv(Math.abs(piece.spawnX - 7), 7));
                    piece.velocityY = -100000;
                    piece.accelY = 15000;
                    piece.landed = true;
                    return;
                default:
                    return;
            }
        }
    }

    public GameScreen2(GameScreen host, int variant) {
        selectedIndex = -1;
        bonusSlots = new int[]{-1, -1, -1, -1, -1, -1};
        markedTargets = new PuzzleGame[]{null, null, null, null, null, null, null, null};
        childOffsets = new int[1];
        colorCounts = new int[8];
        levelActors = new PuzzleGame[20];
        path = new PuzzleGame[20];
        chain = new PuzzleGame[30];
        layoutTypes = new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 1, 2, 0, 0, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        handPiece = new PuzzleGame(this);
        this.board = new PuzzleGame(this, false);
        routeC = new int[]{127, 142, 141, 157, 156, 171, 170, 186};
        offsetTable = new int[]{};
        colorLight = decodeInts(240,
                TABLES);
        colorDark = decodeInts(261,
                TABLES);
        routeA = decodeInts(297,
                TABLES);
        tipShown = false;
        chargesEnded = 0;
        routeB = decodeInts(252,
                TABLES);
        rotationMap = new short[][]{decodeShorts(192,
                TABLES),
                decodeShorts(176,
                TABLES),
                decodeShorts(80,
                TABLES),
                decodeShorts(0,
                TABLES),
                decodeShorts(144,
                TABLES),
                decodeShorts(64,
                TABLES),
                decodeShorts(224,
                TABLES),
                decodeShorts(128,
                TABLES),
                decodeShorts(160,
                TABLES),
                decodeShorts(48,
                TABLES),
                decodeShorts(96,
                TABLES),
                decodeShorts(112,
                TABLES),
                decodeShorts(16,
                TABLES),
                decodeShorts(208,
                TABLES),
                decodeShorts(32,
                TABLES)};
        cellAngles = new int[][]{{250827, 246783, 235795, 228534, 216517, 205887, 195258, 183241, 175980, 164991, 160947}, {257359, 253913, 241304, 233600, 218824, 205887, 192951, 178175, 170470, 157862, 154416}, {265509, 263301, 248949, 241304, 222382, 205887, 189393, 170470, 162825, 148474, 146266}, {275598, 275598, 259879, 253913, 228534, 205887, 183241, 157862, 151896, 136177, 136177}, {287745, 291074, 275598, 275598, 241304, 205887, 170470, 136177, 136177, 120700, 124030}, {301579, 308831, 296831, 308831, 275598, 0, 136177, 102944, 114944, 102944, 110196}, {316083, 326588, 320831, 342064, 342064, 0, 69711, 69711, 90943, 85187, 95692}, {329917, 342064, 342064, 363749, 376358, 0, 35417, 48026, 69711, 69711, 81857}, {342064, 354361, 357784, 376358, 389129, 0, 22646, 35417, 53991, 57413, 69711}, {352153, 363749, 368713, 384063, 395280, 0, 16495, 27712, 43062, 48026, 59622}, {360303, 370879, 376358, 389129, 398838, 0, 12937, 22646, 35417, 40896, 51472}};
        cells = new PuzzleGame[15][15];
        cellFilled = new boolean[15][15];
        visited = new boolean[15][15];
        ballA = null;
        ballB = null;
        ballC = null;
        extraPiece = null;
        shotSpeed = 65536;
        hitSoundPlayed = false;
        dirty4 = false;
        dirty5 = false;
        turnStep = 13725;
        rotationTicks = 0;
        backdropIndex = -1;
        cycles = 1;
        int index = 0;
        cyclesLeft = 7;
        for (; index < levelActors.length; index++) {
            levelActors[index] = new PuzzleGame(false, false);
            levelActors[index].loop = true;
        }
        activeSlot = scaleFixed(12, 1);
        randomSeed = (System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;
        this.host = host;
        state = 0;
        this.baseY = tileToFixed(15) - 196608 - 327680;
        baseX = 6;
        baseRow = (tileToFixed(1) >> 16) - 1 - 2;
        cursor = new PuzzleGame(0, this);
        cursor.setTarget(4194304, this.baseY);
        // Place the target actor and move its anchor to the same position
        PuzzleGame target = this.board;
        int y = this.baseY;
        target.scrollY = 309974;
        target.frameIndex = 4194304;
        target.selectedLevel = y;
        target.parent.setTarget(target.frameIndex, target.selectedLevel);
        animationThreshold = baseRow + 113 - 6 - 6 << 16;
        for (int i = 0; i < pendingTips.length; i++) {
            pendingTips[i] = -1;
        }
        ballA = new PuzzleGame(0, this);
        ballB = new PuzzleGame(0, this);
        ballC = new PuzzleGame(0, this);
        rowLimit = tileToFixed(13 - rowOffset) >> 16;
    }

    /**
     * Moves all three guards to cell (7,7) and gives each its own starting velocity, then marks
     * the cells of each route as visited. A route stops at the first cell whose valueCode is 0, so
     * later entries are ignored.
     */
    private void placeGuards() {
        int ax = cells[7][7].posX;
        int ay = cells[7][7].posY;
        ballA.setTarget(ax, ay);
        ballB.setTarget(ax, ay);
        ballC.setTarget(ax, ay);
        // ballA and ballC leave with the same horizontal speed but opposite vertical speeds (leftFrameC
        // and -leftFrameC), while ballB moves only horizontally.
        ballA.velocityX = -rightFrameA;
        ballA.velocityY = leftFrameC;
        ballA.pendingMove = true;
        ballA.timer = 0;
        ballB.velocityX = -offsetXNeg;
        ballB.pendingMove = true;
        ballB.timer = 0;
        ballC.velocityX = -rightFrameA;
        ballC.velocityY = -leftFrameC;
        ballC.pendingMove = true;
        ballC.timer = 0;
        for (int i = 0; i < routeA.length; i++) {
            // For example, index 37 gives column 37 % 15 = 7 and row 37 / 15 = 2.
            int col = routeA[i] % 15;
            int row = routeA[i] / 15;
            if (cells[col][row].valueCode == 0) {
                break;
            }
            visited[col][row] = true;
            cells[col][row].pendingAction = 1;

            cells[col][row].pendingMove = true;
        }

        for (int i = 0; i < routeB.length; i++) {
            int col2 = routeB[i] % 15;
            int row2 = routeB[i] / 15;

            if (cells[col2][row2].valueCode == 0) {
                break;
            }

            visited[col2][row2] = true;
            cells[col2][row2].pendingAction = 1;
            cells[col2][row2].pendingMove = true;
        }

        for (int i = 0; i < routeC.length; i++) {
            int col3 = routeC[i] % 15;
            int row3 = routeC[i] / 15;
            if (cells[col3][row3].valueCode == 0) {
                break;
            }
            visited[col3][row3] = true;
            cells[col3][row3].pendingAction = 1;
            cells[col3][row3].pendingMove = true;
        }
    }

    /**
     * Non-guard sprites on the route have their cell's position set to the next route cell's
     * selectedLevel/frameIndex. A guard is instead placed at the first cell of its own route.
     */
    final void onMoveDone(PuzzleGame piece, int pathId) {

        int x = 0;
        int y = 0;
        if (piece != ballA && piece != ballB && piece != ballC) {
            drawCell(piece);
            // The loop bound and the next-cell lookup always use routeA, whatever pathId is given,
            // so routeB and routeC must be at least as long as routeA. A pathId other than 1 to 3
            // leaves x and y at 0.
            for (int i = 0; i < routeA.length; i++) {
                switch (pathId) {
                    case 1:
                        x = routeA[i] % 15;
                        y = routeA[i] / 15;
                        break;
                    case 2:
                        x = routeB[i] % 15;
                        y = routeB[i] / 15;
                        break;
                    case 3:
                        x = routeC[i] % 15;
                        y = routeC[i] / 15;
                        break;
                    default:
                        break;
                }

                if (x == piece.spawnX && y == piece.spawnY) {
                    // The last route cell has no successor, so its position is left unchanged.
                    if (i != routeA.length - 1) {
                        int nextX = routeA[i + 1] % 15;
                        int nextY = routeA[i + 1] / 15;
                        cells[x][y].posX = cells[nextX][nextY].selectedLevel;
                        cells[x][y].posY = cells[nextX][nextY].frameIndex;
                    }
                    return;
                }
            }
            return;
        }

        if (piece == ballA) {
            x = routeA[0] % 15;
            y = routeA[0] / 15;
        }
        if (piece == ballB) {
            x = routeB[0] % 15;
            y = routeB[0] / 15;
        }
        if (piece == ballC) {
            x = routeC[0] % 15;
            y = routeC[0] / 15;
        }

        piece.posX = cells[x][y].selectedLevel;
        piece.posY = cells[x][y].frameIndex;
    }

    /**
     * Writes a direction code into each cell's lastIndex. In layout type 2 this traces one loop: up,
     * right, down-right, down, left, then up. A leg ends when nextIndex returns -1 or when it
     * reaches cyclesLeft steps.
     */
    private void buildRoute() {
        int count = 0;
        int i = cycles;
        int j = cyclesLeft;
        boolean moving = true;
        int y = 7;
        int type = 2;
        // All columns and rows 0 to 14 are cleared first.
        for (int k = 0; k < 15; k++) {
            for (int l = 0; l < 15; l++) {
                cells[l][k].lastIndex = -1;
            }
        }

        if (layoutType == 2) {
            int pre = i;

            while (moving) {
                count++;
                switch (type) {
                    case 2:
                        i = nextIndex(2, pre, y);
                        // Even codes mark cells in the middle of a leg and the next odd code marks
                        // the corner that ends it. Case 1 is the final leg and stops the walk.
                        if (i == -1 || count == j) {
                            cells[pre][y].lastIndex = 1;
                            count = 1;
                            i = pre + 1;
                            type = 3;
                        } else {
                            cells[pre][y].lastIndex = 0;
                            y--;
                        }
                        break;
                    case 3:
                        i = nextIndex(3, pre, y);
                        if (i == -1 || count == j) {
                            cells[pre][y].lastIndex = 3;
                            count = 1;
                            i = nextIndex(4, pre, y);
                            type = 4;
                            y++;
                        } else {
                            cells[pre][y].lastIndex = 2;
                        }
                        break;
                    case 4:
                        i = nextIndex(4, pre, y);
                        if (i == -1 || count == j) {
                            cells[pre][y].lastIndex = 5;
                            count = 1;
                            i = nextIndex(5, pre, y);
                            type = 5;
                            y++;
                        } else {
                            cells[pre][y].lastIndex = 4;
                            y++;
                        }
                        break;
                    case 5:
                        i = nextIndex(5, pre, y);
                        if (i == -1 || count == j) {
                            cells[pre][y].lastIndex = 7;
                            count = 1;
                            i = pre - 1;
                            type = 0;
                        } else {
                            cells[pre][y].lastIndex = 6;
                            y++;
                        }
                        break;
                    case 0:
                        i = nextIndex(0, pre, y);
                        if (i == -1 || count == j) {
                            cells[pre][y].lastIndex = 9;
                            count = 1;
                            i = nextIndex(1, pre, y);
                            type = 1;
                            y--;
                        } else {
                            cells[pre][y].lastIndex = 8;
                        }
                        break;
                    case 1:
                        i = nextIndex(1, pre, y);
                        if (i == -1 || count == j) {
                            moving = false;
                            i = pre;
                            count = 1;
                            cells[pre][y].lastIndex = 11;
                        } else {
                            cells[pre][y].lastIndex = 10;
                            y--;
                        }
                        break;
                }

                pre = i;
            }
        } else {
            // In other modes a single horizontal row, 13 - level, is marked, so a higher level
            // moves that row up.
            for (int k = 0; k < 15; k++) {
                cells[k][13 - level].lastIndex = 12;
            }

        }
    }

    /**
     * Traces the shot from the board's angle into path waypoints. It reflects off side walls, the
     * top edge and reflector cells, and stops at the first occupied cell or at endMarker.
     * Coordinates are 16.16 fixed point.
     */
    private void planPath() {
        bounces = 0;
        int spawnX = board.frameIndex;
        int spawnY = board.selectedLevel;
        int angle = board.scrollY;
        int physicsType;
        if (PuzzleGame.extractBits(board.parent.valueCode, 28672) == 0) {
            physicsType = PuzzleGame.extractBits(board.parent.getCode(), 896);
        } else {
            physicsType = 0;
        }
        // Physics type 4 means the shot does not bounce. At a wall it jumps 64 steps further and
        // stops instead.
        int moved = physicsType == 4 ? 1 : 0;
        int index = 0;
        pathCursor = 0;
        nearestCell = null;
        pathLength = 0;
        // Recycles the waypoints from the last plan. This relies on path ending with a null entry.
        for (PuzzleGame k = path[0]; k != null; k = path[index]) {
            resetActor(k);
            path[index] = null;
            index++;
        }

        // Adding 102943 (about pi/2 in 16.16) to the angle turns sin into cos, so velX and velY
        // are the cos and sin parts of shotSpeed.
        int velX = fixedMul(shotSpeed, fixedSin(angle + 102943));
        int velY = fixedMul(shotSpeed, fixedSin(angle));

        autoFire = false;
        if (extraPiece != null) {
            extraPiece.active = false;
        }

        // Type 5 clears the highlight left on the cell hit by the last plan. The range check keeps
        // the index within the interior 2..12.
        if (physicsType == 5 && cellX >= 2 && cellX < 13 && cellY >= 2 && cellY < 13) {
            cells[cellX][cellY].active = false;
        }

        // the start point
        path[pathLength] = obtainActor();
        // The first waypoint starts 20 pixels along the aim direction: 655360 is 10.0 in 16.16,
        // and shifting left by 1 doubles it.
        path[pathLength].posX = path[pathLength].originX = spawnX + (fixedMul(655360, fixedSin(board.scrollY + 102943)) << 1);
        path[pathLength].posY = path[pathLength].scrollY = spawnY + (fixedMul(655360, fixedSin(board.scrollY)) << 1);

        pathLength++;
        extraPiece = null;
        int animX = spawnX + velX;
        boolean addEndPoint = true;
        int animY = spawnY + velY;
        nearestCell = null;
        // Each pass advances one velocity step. Every branch that ends the path must break, or the
        // loop keeps going.
        while (animY < endMarker) {
            int cellIndex = pixelToCell(animX + velX >> 16, animY + velY >> 16);
            cellX = cellIndex % 15;
            cellY = cellIndex / 15;

            if (physicsType != 5 && cellX >= 2 && cellX < 13 && cellY >= 2 && cellY < 13
                    && PuzzleGame.extractBits(cells[cellX][cellY].valueCode, 3072) == 2 && moved == 0) {
                // A reflector: back out along the path until outside the cell, and reverse across the edge crossed
                int backY = animY;
                int backX = animX;
                boolean reflected = false;
                while (!reflected) {
                    // A reflector is 12 pixels tall (±393216 = ±6.0) and 10 pixels wide (±327680 =
                    // ±5.0). Vertical exits are tested first, so on a corner the vertical speed
                    // flips.
                    if (backY > cells[cellX][cellY].posY + 393216 || backY < cells[cellX][cellY].posY - 393216) {
                        reflected = true;
                        velY = -1 * velY;
                    }
                    if (!reflected && (backX > cells[cellX][cellY].posX + 327680 || backX < cells[cellX][cellY].posX - 327680)) {
                        reflected = true;
                        velX = -1 * velX;
                    }
                    if (reflected) {
                        animY = backY;
                        animX = backX;
                    } else {
                        backX -= velX;
                        backY -= velY;
                    }
                }
                path[pathLength] = obtainActor();
                path[pathLength].originX = animX;
                path[pathLength].posX = animX;
                path[pathLength].scrollY = animY;
                path[pathLength].posY = animY;
                animX += velX;
                animY += velY;
                pathLength++;
                // step out of the current cell
                int nextCell = pixelToCell(animX >> 16, animY >> 16);
                int nextRow = nextCell / 15;
                for (int nextCol = nextCell % 15; nextCol == cellX && nextRow == cellY; nextCol = nextCell % 15, nextRow = nextCell / 15) {
                    animX += velX;
                    animY += velY;
                    nextCell = pixelToCell(animX >> 16, animY >> 16);
                }
                continue;
            }

            if (animX + velX > bottomPx) {
                if (moved == 1) {
                    animX += velX << 6;
                    animY += velY << 6;
                    break;
                }
                bounces++;

                path[pathLength] = obtainActor();
                path[pathLength].posX = animX;
                // 8388608 is 128.0, so the right-wall waypoint is pinned to that x. The left wall
                // uses 0.
                path[pathLength].originX = 8388608;
                path[pathLength].posY = path[pathLength].scrollY = animY;
                path[pathLength].tier = 3;
                pathLength++;

                velX = -velX;
            } else if (animX + velX < leftPx) {
                if (moved == 1) {
                    animX += velX << 6;
                    animY += velY << 6;
                    break;
                }
                bounces++;

                path[pathLength] = obtainActor();
                path[pathLength].posX = animX;
                path[pathLength].originX = 0;
                path[pathLength].posY = path[pathLength].scrollY = animY;
                path[pathLength].tier = 0;
                pathLength++;

                velX = -velX;
            }
            if (animY + velY > endMarker) {
                path[pathLength] = obtainActor();
                path[pathLength].originX = animX;
                path[pathLength].posX = animX;
                path[pathLength].posY = animY;
                path[pathLength].scrollY = endMarker;
                pathLength++;

                break;
            }

            if (animY + velY < focusPos) {
                if (moved == 1) {
                    animY += velY << 6;
                    animX += velX << 6;
                    break;
                }
                velY = -velY;
                bounces++;

                path[pathLength] = obtainActor();
                path[pathLength].originX = animX;
                path[pathLength].posX = animX;
                path[pathLength].posY = animY;
                path[pathLength].scrollY = focusPos;
                path[pathLength].tier = 6;
                pathLength++;
            }

            // Rows may reach 13 here, while reflectors only go to row 12.
            if (cellIndex != -1 && cellX >= 2 && cellX < 13 && cellY >= 2 && cellY < 14) {
                if (cells[cellX][cellY].valueCode != 0 && cells[cellX][cellY].animMode != 4) {
                    if (moved == 1 || physicsType == 5) {
                        flightX = animX;
                        flightY = animY;
                        flightVelX = velX;
                        flightVelY = velY;
                    }
                    // extraPiece holds the last empty cell passed. If there is one, the shot snaps
                    // into it, otherwise it stops where it is.
                    nearestCell = cells[cellX][cellY];
                    if (extraPiece != null) {
                        // An edge cell with no flagged neighbours cannot hold the shot, so the
                        // cell above it is used instead. This assumes gridY is at least 1.
                        if (extraPiece.spawnX <= 2 || extraPiece.spawnX >= 12) {
                            boolean isolated = true;
                            PuzzleGame[] neighbors = neighborsOf(extraPiece.spawnX, extraPiece.spawnY);
                            for (int k = 0; k < neighbors.length; k++) {
                                if (neighbors[k] != null && neighbors[k].getCode() != 0) {
                                    isolated = false;
                                    k = neighbors.length;
                                }
                            }
                            if (isolated) {
                                extraPiece = cells[extraPiece.spawnX][extraPiece.spawnY - 1];
                            }
                        }
                        path[pathLength] = obtainActor();
                        autoFire = true;
                        if (physicsType == 5) {
                            path[pathLength].originX = cells[cellX][cellY].posX;
                            path[pathLength].scrollY = cells[cellX][cellY].posY;
                            cells[cellX][cellY].active = true;
                        } else {
                            extraPiece.active = true;
                            path[pathLength].originX = extraPiece.posX;
                            path[pathLength].scrollY = extraPiece.posY;
                        }
                        path[pathLength].posX = animX;
                        path[pathLength].posY = animY;
                        pathLength++;
                    } else {
                        path[pathLength] = obtainActor();
                        path[pathLength].originX = animX;
                        path[pathLength].posX = animX;
                        path[pathLength].scrollY = animY;
                        path[pathLength].posY = animY;
                        pathLength++;
                    }
                    addEndPoint = false;
                    break;
                }
                extraPiece = cells[cellX][cellY];
                autoFire = true;
            }
            animY += velY;
            animX += velX;
        }
        // Bounces are capped at 3 for scoring.
        bounces = 3 < bounces ? 3 : bounces;
        if (addEndPoint) {
            path[pathLength] = obtainActor();
            path[pathLength].originX = animX;
            path[pathLength].posX = animX;
            path[pathLength].scrollY = animY;
            path[pathLength].posY = animY;
            pathLength++;
        }
    }

    /**
     * Adds the level-end bonuses to score and moves to the result screen. The high-score table is
     * updated only when the newest unlocked level is cleared in mode 0.
     */
    private void updateScore() {
        PuzzleGame loader = ObrBT.instance.loader;
        // On the newest level outside mode 3, only the points earned since totalScore count as the
        // base.
        levelScore = PuzzleGame.unlockedLevel == PuzzleGame.currentLevel && PuzzleGame.mode != 3 ? this.score - PuzzleGame.totalScore : this.score;
        int baseScore = levelScore;
        int itemScore;
        if (bonusCount > 0) {
            itemScore = 5000;
            levelScore += itemScore;
        }
        itemScore = coinCount * 50;
        levelScore += itemScore;
        itemScore = gemCount * 200;
        levelScore += itemScore;
        itemScore = chargesEnded * 400;
        levelScore += itemScore;
        if (layoutType == 2) {
            // Bonus rows are worth 1000 each in layout type 2 (cyclesLeft - 2) and 500 each otherwise
            // (11 - level). For example, at level 4 that is 7 * 500 = 3500. The byte cast
            // truncates values outside -128..127.
            bonusRows = (byte) (cyclesLeft - 2);
            itemScore = bonusRows * 1000;
            levelScore += itemScore;
        } else {
            bonusRows = (byte) (11 - level);
            itemScore = bonusRows * 500;
            levelScore += itemScore;
        }
        // baseScore is taken off again, so score grows only by the bonuses.
        this.score += levelScore - baseScore;
        if (PuzzleGame.unlockedLevel == PuzzleGame.currentLevel && PuzzleGame.mode == 0) {
            // Clearing level 31 in mode 0 switches mode to 1.
            if (PuzzleGame.mode == 0 && PuzzleGame.unlockedLevel == 31) {
                PuzzleGame.mode = 1;
            }
            PuzzleGame.totalScore = this.score;
            loader.advanceLevel();
            if (!loader.isNewHighScore(this.score - levelScore)) {
                loadScreen(3);
            } else {
                loadScreen(4);
            }
            // update the high-score table
            int newScore = this.score;
            int previous = this.score - levelScore;
            // highScores is a five-entry table sorted from high to low. An existing entry moves up
            // by insertion, and a new score shifts lower entries down from slot 4.
            int oldRank = loader.indexOfScore(previous);
            int newRank = loader.indexOfScore(this.score);
            if (oldRank != -1) {
                if (newScore > previous) {
                    if (newScore > PuzzleGame.highScores[oldRank]) {
                        PuzzleGame.highScores[oldRank] = newScore;
                    }

                    if (oldRank != 0) {
                        int i = oldRank - 1;
                        // Stops once slot 0 has been shifted, so i never goes below -1.
                        while (newScore >= PuzzleGame.highScores[i]) {
                            PuzzleGame.highScores[i + 1] = PuzzleGame.highScores[i];
                            i--;
                            if (i + 1 == 0) {
                                break;
                            }
                        }
                        PuzzleGame.highScores[i + 1] = newScore;
                    }
                }
            } else if (newRank == -1) {
                int i = 4;
                do {
                    if (newScore <= PuzzleGame.highScores[i]) {
                        break;
                    }
                    if (i != 4) {
                        PuzzleGame.highScores[i + 1] = PuzzleGame.highScores[i];
                        PuzzleGame.highScores[i] = newScore;
                    } else {
                        PuzzleGame.highScores[4] = newScore;
                    }
                } while (--i != -1);
            }
            loader.saveState();
        } else {
            loadScreen(3);
        }
        stateTicks = 0;
        winMusicPending = true;
        state = 13;
    }

    /**
     * Sets a piece's animation state.
     */
    public final void setState(int state, PuzzleGame piece) {
        switch (state) {
            case 0:
                if (piece.animMode == 4 || piece.animMode == 6) {
                    piece.encodeFrame(0);
                }
                piece.cycle = 0;
                piece.animMode = 0;
                return;

            case 1:
                // Randomises the start tick in steps of 6, which keeps sprites from animating in
                // lockstep.
                piece.animTick = (byte) (nextRandomBelow(14) * 6);
                piece.animMode = 1;
                return;

            case 2:
                piece.animTick = (byte) (nextRandomBelow(2) * 6);
                piece.animMode = 2;
                return;

            case 3:
                piece.animTick = 0;
                piece.cycle = 0;
                piece.animMode = 3;
                return;

            case 4:
                decrementCount(piece);
                piece.animTick = 0;
                piece.cycle = 0;
                piece.animMode = 4;
                return;

            case 5:
                piece.cycle = 0;
                piece.animTick = 0;
                piece.animMode = 5;
                return;

            case 6:
                if (!hitSoundPlayed) {
                    host.music.playTrack(3, false);
                }
                decrementCount(piece);
                piece.animTick = 0;
                piece.animMode = 6;
                return;

            case 7:
                piece.cycle = 0;
                piece.animTick = 0;
                piece.animMode = 7;
                return;

            case 8:
                piece.animTick = 0;
                piece.animMode = 8;
                return;
            default:
                return;
        }
    }

    // builds the dialog text for the given screen
    private void loadScreen(int screenId) {
        PuzzleGame puzzle = ObrBT.instance.texts;
        byte[] buffer = null;
        switch (screenId) {
            case 0:
                buffer = puzzle.getLine(47);
                // Builds the level label as "<levelIndex>-<levelOffset>", then appends the text
                // line for that level group, 33 + index - 1.
                byte[] paraText = PuzzleGame.stringToBytes(PuzzleGame.levelIndex(PuzzleGame.currentLevel) + "" + "-" + PuzzleGame.levelOffset(PuzzleGame.currentLevel));
                paraText = puzzle.appendByte(paraText, (byte) 70);
                buffer = puzzle.concat(buffer, puzzle.concat(new byte[]{5}, paraText));
                buffer = puzzle.concat(buffer, puzzle.getLine(33 + (PuzzleGame.levelIndex(PuzzleGame.currentLevel) - 1)));
                // The 128 passed with each wrapText call is the same for every screen. Multi-line
                // screens move alignY up by 6 so the text stays centred.
                dialogLines = puzzle.wrapText(buffer, 128, 2);
                alignY -= 6;
                return;
            case 1:
                buffer = puzzle.getLine(46);
                dialogLines = puzzle.wrapText(buffer, 128, 0);
                return;
            case 2:
                buffer = puzzle.getLine(46);
                buffer = puzzle.appendByte(buffer, (byte) 70);
                buffer = puzzle.concat(buffer, puzzle.getLine(44));
                dialogLines = puzzle.wrapText(buffer, 128, 0);
                alignY -= 6;
                return;
            case 3:
                popupText = null;
                buffer = puzzle.getLine(45);
                dialogLines = puzzle.wrapText(buffer, 128, 0);
                return;
            case 4:
                // Case 4 falls through to default, which is harmless since default is empty.
                popupText = null;
                buffer = puzzle.getLine(45);
                buffer = puzzle.appendByte(buffer, (byte) 70);
                buffer = puzzle.concat(buffer, puzzle.getLine(44));
                dialogLines = puzzle.wrapText(buffer, 128, 0);
                alignY -= 6;
            default:
        }
    }




    /**
     * Only states 21, 12, 1, 0, 3, 6 and 5 do extra work; any other value is just stored. Every
     * branch but 12 returns without further drawing.
     */
    private void setState( int newState, int selected )
    {
        PuzzleGame s = ObrBT.instance.texts;
        state = newState;

        switch( state )
        {
            // The message is drawn straight into the shared off-screen buffer, so it shows without
            // a board redraw.
            case 21:
                blinkOn = true;
                leftKeyText = s.getLine(92);
                rightKeyText = null;
                Assets.drawFooter(GameScreen.buffer.getGraphics(), s.getLine(28), leftKeyText, rightKeyText);
                return;

            case 12:
                // Clearing the dirty flags before the full repaint makes the next frame start with
                // nothing pending.
                dirtyFlags = 0;
                drawPanel( GameScreen.buffer.getGraphics(), true );
                break;

            case 1:
                byte lines[][];
                lines = new byte[5][];

                lines[0] = s.getLine(12);
                lines[1] = s.getLine(13);
                // Prefixes line 15 with a two-byte header whose second byte is 2 when music is
                // on and 3 otherwise, so the entry shows as a ticked or empty checkbox.
                lines[2] = s.concat(
                                (new byte[] {
                                            1, host.music.active ? (byte)2 : 3
                                        }),
                                s.getLine(15));

                lines[3] = s.getLine(6);
                lines[4] = s.getLine(88);
                // 128 minus the size-2 frame height, halved, centres the menu vertically; >> binds
                // looser than -, so the subtraction happens first.
                Assets.setList(lines, 2, selected, true, 64, 128 - SpriteTable.bandHeights[2] >> 1);
                // The text sits one text line above the list.
                int dy = (Assets.getListStartY() - s.getFrameHeight());
                showText(11, 64, dy, 121, 17, 0, 0, 0);
                leftKeyText = s.getLine(96);
                rightKeyText = s.getLine(94);
                return;

            case 0:
                // Back to play: the menu list and its text are hidden.
                Assets.listActive = false;
                textLines = null;
                return;

            case 3:
                    // Places the text two lines above the list's centre, leaving room for the two
                    // entries below it.
                    showText( 17, 64, SpriteTable.titleY - 2 * s.getFrameHeight(), 121, 3, 0, 0, 0);
                Assets.listActive = false;

                rightKeyText = s.getLine(94);
                Assets.setList( new byte[][]{ s.getLine(90), s.getLine(91) }, 0, 0, true, 64, SpriteTable.titleY );
                return;

            case 6:
                Assets.listActive = false;
                showText( 19, 64, SpriteTable.titleY - 2 * s.getFrameHeight(), 121, 3, 0, 0, 0);
                Assets.setList(new byte[][]
                { s.getLine(90), s.getLine(91) }, 0, 0, true, 64, SpriteTable.titleY );
                rightKeyText = s.getLine(94);
                return;

            case 5:
                state = 5;
                // Each entry is scaled to fit 70 pixels so all three fit side by side in one row.
                byte isoFrame[] = s.appendByte( s.getLine(50), (byte)70 );
                byte scoreFrame[] = s.appendByte( s.getLine(52), (byte)70 ) ;
                byte setBgFrame[] = s.appendByte( s.getLine(53), (byte)70 );
                Assets.setList(new byte[][]
                { isoFrame, scoreFrame, setBgFrame }, 3, 0, false, 64, SpriteTable.titleY - SpriteTable.bandHeights[2] );
                textLines = null;
                leftKeyText = null;
                rightKeyText = s.getLine(94);
                return;
        }
    }

    private void drawBoard( Graphics g )
    {


        PuzzleGame sp = Assets.tilesSheet;
        // Cells are indexed [col][row] over a fixed 15 by 15 grid; a lastIndex of -1 marks an
        // empty cell.
        for( int row = 0; row < 15; row++ )
        for( int col = 0; col < 15; col++ )
            if( cells[col][row].lastIndex != -1 )
            {
                // lastIndex selects a tile on a 3-wide sheet grid at (150, 48); index 4 gives
                // column 1, row 1, so source (160, 60).
                int ty = 48 + cells[col][row].lastIndex / 3 * 12;
                int tx = 150 + cells[col][row].lastIndex % 3 * 10;
                // in mode 1 every even row is shifted half a tile to the left
                if(layoutType==1){
                    // Positions are 16.16 fixed point; >> 16 takes the whole pixel. The tile is 10
                    // by 12, so -5 and -6 centre it.
                    sp.drawClipped(g, tx, ty, (cells[col][row].posX >> 16) - (row %2==0 ?5:0), (cells[col][row].posY >> 16) - 6, 10, 12);
                }
                else {
                    sp.drawClipped(g, tx, ty, (cells[col][row].posX >> 16) - 5, (cells[col][row].posY >> 16) - 6, 10, 12);
                }
            }

        if(layoutType==1){
            // The column bottom follows row 1's y plus clearTicks, so it grows while the clear
            // counter runs.
            int _y = (cells[0][1].posY >> 16) + 2+clearTicks;
            for (int _by = baseRow; _by < _y; _by+=6) {
                int h = 6;
                // The final slice is cut short so the 6-pixel strips stop exactly at _y instead of
                // drawing past it.
                if (_y - _by < 6) h = _y -_by;
                sp.drawClipped(g,  73,111,  58, _by, 11, h);
            }

            sp.drawClipped(g,  0,136,  6, _y, 116, 1);
        }

    }

    public final void drawSprite( Graphics g, int x, int y, int t, int f, int frameKind )
    {
        PuzzleGame sp = Assets.tilesSheet;

        // The type word packs the kind in bits 12 to 14 and the tile column and row in two 4-bit
        // fields above it.
        int kind = extractBits( t, 0x7000 );
        int drawY = y - 6;
        int tileCol = extractBits( t, 0x78000 );
        int tileRow = extractBits( t, 0x780000 );
        int drawX = x - 5;

        switch( frameKind )
        {
            default:
                return;

            case 6:
                sp.drawClipped(g,  SpriteTable.srcX5[f], SpriteTable.srcY5[f], x - ( SpriteTable.width5[f] >> 1), y - ( SpriteTable.height5[f] >> 1), SpriteTable.width5[f], SpriteTable.height5[f]);
                return;

            case 7:
                if(turning||ghostMode)  sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                int wb = x - ( SpriteTable.width4[f] >> 1);
                int hb = y - ( SpriteTable.height4[f] >> 1);

                sp.drawClipped( g,  SpriteTable.srcX4[f], SpriteTable.srcY4[f], wb, hb, SpriteTable.width4[f], SpriteTable.height4[f]);
                return;

            case 5:

                if(turning||ghostMode) sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                sp.drawClipped( g,  SpriteTable.srcX3[f], SpriteTable.srcY3[f], drawX, drawY, SpriteTable.width3[f], SpriteTable.height3[f] );
                return;

            case 0:
                if( kind < 3 )
                {
                    sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                    return;
                }
                int frame;
                frame = 1;
                if( !meterBlink )
                    frame = centreMeter <= 5 ? centreMeter: 5;

                sp.drawClipped( g, 0 + frame * 12, 110, x - 6, y - 8 - 3, 12, 7 );

                sp.drawClipped(g, SpriteTable.srcX6[bonusCount], SpriteTable.srcY6[bonusCount], x - ( SpriteTable.width6[bonusCount] >> 1), y - ( SpriteTable.height6[bonusCount] >> 1), SpriteTable.width6[bonusCount], SpriteTable.height6[bonusCount]);
                if(bonusCount==2&&aimMode==1) {
                    // The two side markers move apart by a third of the half width per step of f,
                    // mirrored around x.
                    sp.drawClipped( g,  150,30,  x - ( ( SpriteTable.width6[bonusCount] >> 1) /3 * f)-3, y -6, 6, 13);
                    sp.drawClipped( g,  156,30,  x + ( ( SpriteTable.width6[bonusCount] >> 1) /3 * f)-3, y -6, 6, 13);
                }
                return;

            case 1:

                // Values of f from 5 up wrap to 0, so the animation loops over five frames.
                if( f >= 5 ) f = 0;

                sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );

                drawX = x - ( SpriteTable.width1[f] >> 1);
                drawY = y - ( SpriteTable.height1[f] >> 1);
                sp.drawClipped(g, SpriteTable.srcX1[f], SpriteTable.srcY1[f], drawX, drawY, SpriteTable.width1[f], SpriteTable.height1[f]);
                return;

            case 2:
                sp.drawClipped( g, tileCol * 10, (tileRow+f) * 12, drawX, drawY, 10, 12 );
                return;
            case 3:

                sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                sp.drawClipped( g, 80+(f)*10, 1, x - 5, y - 5, 10, 10 );
                return;

            case 4:

                drawX = x - ( SpriteTable.width2[f] >> 1);
                drawY = y - ( SpriteTable.height2[f] >> 1);
                sp.drawClipped(g, SpriteTable.srcX2[f], SpriteTable.srcY2[f], drawX, drawY, SpriteTable.width2[f], SpriteTable.height2[f]);
                return;

            case 8:
                y -= 4;
                sp.drawClipped( g, 123, 38, x - f - 1, y, 2, 8 );
                sp.drawClipped( g, 125, 38, x + f - 1, y, 2, 8 );
                return;
        }
    }

    private void drawPanel( Graphics g, boolean drawBackground )
    {

        if( drawBackground )
        {
            g.setColor( SpriteTable.bannerColors[0] );
            g.fillRect( 0, 0, 128, 128 );
            // The top of the tiled area is the banner centre plus 7; tiling only happens when that
            // row is still inside the 128-pixel screen.
            if( 128 - ( (baseY>>16) - 7 +  14) > 0 )
                 GameScreen.drawTiledRect(g, Assets.bottomSheet, 0, 12, 0, (baseY>>16) - 7 + 14, 128, 128 - ( (baseY>>16) - 7 +  14), 2, 2, 2);
        }
        g.setColor( 0xd68502 );
        // Three nested rectangles, each 2 pixels smaller per side, draw the frame border in three
        // colours.
        g.fillRect( baseX - 6 - 1, baseRow - 6, 130, 125 );
        g.setColor( 0xffe203 );
        g.fillRect( baseX - 4, baseRow - 4, 124, 121 );
        g.setColor( 0xfa9d00 );
        g.fillRect( baseX - 2, baseRow - 2, 120, 117 );

        g.setColor( 0x5eb2b8 );
        g.fillRect( baseX, baseRow, 116, dividerY - baseRow );

        g.setColor( 0 );
        g.fillRect( baseX, dividerY, 116, (baseRow + 113 - dividerY ) );

        // The clip stops the backdrop spilling outside the board's width; it is reset to the full
        // screen right after.
        g.setClip( baseX, baseRow, 116, 128 );

        if( Assets.backdropImage != null )
        {
            // The backdrop's bottom edge rests on the divider line.
            g.drawImage( Assets.backdropImage, baseX, dividerY, Graphics.BOTTOM | Graphics.LEFT );
        }
        g.setClip( 0, 0, 128, 128 );


        if( drawBackground )
            Assets.bottomSheet.drawClipped( g, 0, 0, 0, (baseY>>16) - 7, 128, 14);
    }

	/**
	 * Paints one frame for the current state. Board states (0, 8 to 13) first repaint the dirty
	 * regions into the offscreen buffer, copy the buffer to the screen, and then draw the moving
	 * parts over it. States 1 to 6 draw a menu page, 20 the level summary, 21 the score list and
	 * 23 an art page.
	 */
	protected final void paintScreen(Graphics g) {
		PuzzleGame textFont = ObrBT.instance.texts;

		// State 12 is also a board state, but it returns early after drawing its framed level
		// text. The moving pieces are then not drawn over the buffer.
		if (state == 0 || state == 12 || state == 13 || (state >= 8 && state <= 11)) {
			if (dirtyFlags > 0) {
				// The flags are cleared at the end of this branch whether or not anything was
				// redrawn.

				// redraw the dirty parts into the offscreen buffer
				Graphics offscreen = GameScreen.buffer.getGraphics();
				// Bit 32 draws the panel with its first argument set to true and then redraws the
				// board. Bit 8 is similar but clips to the panel area first. In ghost mode the
				// board is left out of both.
				if ((dirtyFlags & 32) == 32) {

					drawPanel(offscreen, true);
					offscreen.setClip(baseX, baseRow, 116, 112);
					if (!ghostMode) {
						drawBoard(offscreen);
					}
				}
				if ((dirtyFlags & 8) == 8) {
					offscreen.setClip(baseX - 6, baseRow - 6, 122, 112);
					drawPanel(offscreen, false);
					offscreen.setClip(baseX, baseRow, 116, 112);
					if (!ghostMode) {
						drawBoard(offscreen);
					}
				}
				// Bit 2 repaints the play area from scratch. The upper part above dividerY is filled
				// blue-grey and the part below is filled black. Then the board and every cell that
				// is not landed are redrawn into the buffer.
				if ((dirtyFlags & 2) == 2) {
					offscreen.setClip(baseX, baseRow, 116, 112);
					offscreen.setColor(6206136);

					offscreen.fillRect(baseX, baseRow, 116, dividerY - baseRow);

					offscreen.setColor(0);
					offscreen.fillRect(baseX, dividerY, 116, baseRow + 113 - dividerY);

					if (Assets.backdropImage != null) {
						offscreen.drawImage(Assets.backdropImage, baseX, dividerY, Graphics.BOTTOM | Graphics.LEFT);
					}
					drawBoard(offscreen);

					for (int i = 2; i < 14; i++) {
						for (int j = 2; j < 13; j++) {
							if (cells[j][i].valueCode != 0 && !cells[j][i].landed) {

								// Clearing cellFilled moves the cell into the static buffer. From
								// here on the per-frame loop only redraws it if score or jumping
								// is set.
								cellFilled[j][i] = false;
								drawSprite(offscreen, cells[j][i].posX >> 16, cells[j][i].posY >> 16,
										cells[j][i].valueCode, 0, 0);
							}
						}
					}

				}

				// Bit 1 does the same repaint but skips visited cells and cells whose score is 4
				// or 6. Each visited flag is consumed here, so a visited cell is left out of one
				// repaint only.
				if ((dirtyFlags & 1) == 1) {
					offscreen.setClip(baseX, baseRow, 116, 112);

					offscreen.setColor(6206136);

					offscreen.fillRect(baseX, baseRow, 116, dividerY - baseRow);

					offscreen.setColor(0);
					offscreen.fillRect(baseX, dividerY, 116, baseRow + 113 - dividerY);

					if (Assets.backdropImage != null) {
						offscreen.drawImage(Assets.backdropImage, baseX, dividerY, Graphics.BOTTOM | Graphics.LEFT);
					}

					drawBoard(offscreen);
					// Rows 2 to 12 only, while bit 2 also covers row 13. Row 13 cells are not
					// repainted into the buffer here.
					for (int i = 2; i < 13; i++) {
						for (int j = 2; j < 13; j++) {
							if (cells[j][i].getCode() != 0 && !visited[j][i] && cells[j][i].animMode != 4
									&& cells[j][i].animMode != 6 && !cells[j][i].landed) {
								drawSprite(offscreen, cells[j][i].posX >> 16, cells[j][i].posY >> 16,
										cells[j][i].valueCode, 0, 0);
							} else if (visited[j][i]) {
								visited[j][i] = false;
							}
						}
					}
				}

				// Bit 4 repaints the right half of the HUD bar. This is the 64x14 tile strip
				// centred on baseY, a 16.16 value. It shows "+count" plus the piece when
				// handPiece has a count, otherwise a small placeholder.
				if ((dirtyFlags & 4) == 4) {
					offscreen.setClip(0, 0, 128, 128);
					Assets.bottomSheet.drawClipped(offscreen, 64, 0, 64, (baseY >> 16) - 7, 64, 14);

					textFont.setFrame(1, 0);

					if (handPiece.frameIndex != 0) {
						textFont.drawText(offscreen,
								PuzzleGame.stringToBytes("+"
										+ handPiece.frameIndex),
								104,
								hudTextY
										- (textFont.frameBits[1] >> 1),
								6);

						drawSprite(offscreen, 96, hudTextY, handPiece.getFirstCode(), 0, 0);
					} else {
						Assets.tilesSheet.drawClipped(offscreen, 92, 62,
								106
										+ textFont.getGlyphWidth(54),
								hudTextY - 3, 5, 7);
					}
					Assets.tilesSheet.drawClipped(offscreen, 102, 54, 122, 124, 5, 3);
				}
				// Bit 16 repaints the left half of the HUD bar. The score is hidden while a
				// message or a dialog is up. When bonusMeter is left, its count is shown with a coloured
				// icon.
				if ((dirtyFlags & 16) == 16) {
					offscreen.setClip(0, 0, 128, 128);
					Assets.bottomSheet.drawClipped(offscreen, 0, 0, 0, (baseY >> 16) - 7, 64, 14);

					textFont.setFrame(1, 0);

					if (!tipShown && dialogLines == null) {
						textFont.drawText(offscreen,
								PuzzleGame.stringToBytes(new StringBuffer().append("").append(score).toString()),
								17, hudTextY - (textFont.frameBits[1] >> 1), 3);

					}
					if (bonusMeter > 0) {
						Assets.tilesSheet.drawClipped(offscreen, 99, 60, 34, hudTextY - 6 - 1, 12, 12);
						textFont.drawText(offscreen,
								PuzzleGame.stringToBytes(new StringBuffer().append("").append(bonusMeter).toString()),
								40,
								hudTextY
										- (textFont.frameBits[1] >> 1)
										- 1,
								3);
						// This picks the icon column from bits 0x78 of the loaded piece. Column 1
						// gives source x 10, column 2 gives 20, and so on in 10 px steps.
						int i = 10 + (extractBits(board.parent.getCode(), 0x78) - 1) * 10;
						Assets.tilesSheet.drawClipped(offscreen, i, 121, 35, hudTextY - 5 - 1, 10, 10);
					}
				}
			}
			// Cleared even when no flag was set, so a flag raised during this paint is lost. Set
			// flags only from update code.
			dirtyFlags = 0;
			g.setClip(0, 0, 128, 128);
			g.drawImage(GameScreen.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

			if (state == 12) {

				g.setClip(baseX, baseRow, 116, 106);

				// i indexes the SpriteTable rows by level tier, offset by 2. This assumes
				// levelTier returns at least 2 in this state.
				int i = levelIndex(currentLevel) - 2;
				int j = baseX;
				int k = SpriteTable.cellWidths[i];


				textFont.setFrame(2, textFont.scrollY);

				// This result is thrown away, since the wrapText call just below does the wrapping
				// that is used.
				int boxWidth = (128 - (baseX << 1) - SpriteTable.cellWidths[i]) / 7 * 6 + 1;
				int labelRow = 100 + (i << 1);
				textFont.wrapText(textFont.getLine(labelRow), boxWidth, 1);

				// The box takes 7/8 of the playfield width. With baseX = 6: (128 - 12 + 11) / 8 *
				// 7 + 1 = 15 * 7 + 1 = 106 px, plus the left border width.
				int hiContent = (128 - (baseX << 1) + 11) / 8 * 7 + 1;
				int textCenter = (128 - hiContent >> 1) - (SpriteTable.widths[7] >> 1);
				byte[][] hiLines = textFont.wrapText(textFont.getLine(labelRow), hiContent + SpriteTable.widths[7], 1);
				// Centres the box vertically on y = 57. The box is one line taller than the text,
				// and each line counts frame height minus 2.
				int hiY = 57 - ((hiLines.length + 1) * (textFont.getFrameHeight() - 2) >> 1);
				int hiHeight = (hiLines.length + 1) * (textFont.getFrameHeight() - 2);
				int hiWidth = hiContent + SpriteTable.widths[7];

				// nine-slice frame around the level text
				Assets.tilesSheet.drawClipped(g, SpriteTable.srcX[0], SpriteTable.srcY[0], textCenter, hiY,
						SpriteTable.widths[0], SpriteTable.heights[0]);

				GameScreen.drawTiledRect(g, Assets.tilesSheet, SpriteTable.srcX[1], SpriteTable.srcY[1],
						textCenter + SpriteTable.widths[0], hiY,
						hiWidth - SpriteTable.widths[0] - SpriteTable.widths[2],
						SpriteTable.heights[1], SpriteTable.widths[1], SpriteTable.heights[1], SpriteTable.widths[1]);

				Assets.tilesSheet.drawClipped(g, SpriteTable.srcX[2], SpriteTable.srcY[2],
						textCenter + hiWidth - SpriteTable.widths[2], hiY,
						SpriteTable.widths[2], SpriteTable.heights[2]);

				GameScreen.drawTiledRect(g, Assets.tilesSheet, SpriteTable.srcX[3], SpriteTable.srcY[3],
						textCenter + hiWidth - SpriteTable.widths[2], hiY + SpriteTable.heights[2],
						SpriteTable.widths[3], hiHeight - SpriteTable.heights[4] - SpriteTable.heights[2],
						SpriteTable.widths[3], SpriteTable.heights[3], SpriteTable.widths[3]);

				Assets.tilesSheet.drawClipped(g, SpriteTable.srcX[4], SpriteTable.srcY[4],
						textCenter + hiWidth - SpriteTable.widths[2], hiY + hiHeight - SpriteTable.heights[4],
						SpriteTable.widths[4], SpriteTable.heights[4]);

				GameScreen.drawTiledRect(g, Assets.tilesSheet, SpriteTable.srcX[5], SpriteTable.srcY[5],
						textCenter + SpriteTable.widths[6], hiY + hiHeight - SpriteTable.heights[2],
						hiWidth - SpriteTable.widths[6] - SpriteTable.widths[4], SpriteTable.heights[5],
						SpriteTable.widths[5], SpriteTable.heights[5], SpriteTable.widths[5]);

				Assets.tilesSheet.drawClipped(g, SpriteTable.srcX[6], SpriteTable.srcY[6],
						textCenter, hiY + hiHeight - SpriteTable.heights[6],
						SpriteTable.widths[6], SpriteTable.heights[6]);

				GameScreen.drawTiledRect(g, Assets.tilesSheet, SpriteTable.srcX[7], SpriteTable.srcY[7],
						textCenter, hiY + SpriteTable.heights[0], SpriteTable.widths[7],
						hiHeight - SpriteTable.heights[6] - SpriteTable.heights[0],
						SpriteTable.widths[7], SpriteTable.heights[7], SpriteTable.widths[7]);

				GameScreen.drawTiledRect(g, Assets.tilesSheet, SpriteTable.srcX[8], SpriteTable.srcY[8],
						textCenter + SpriteTable.widths[7], hiY + SpriteTable.heights[1],
						hiWidth - SpriteTable.widths[7] - SpriteTable.widths[3],
						hiHeight - SpriteTable.heights[5] - SpriteTable.heights[1], SpriteTable.widths[8],
						SpriteTable.heights[8], SpriteTable.widths[8]);

				textFont.setFrame(2, 1);

				textFont.drawText(g, PuzzleGame.stringToBytes("x"), textCenter + hiWidth - SpriteTable.widths[4],
						hiY + hiHeight - SpriteTable.heights[4], 6);
				textFont.drawLines(g, hiLines, textCenter + SpriteTable.widths[7], hiY
						+ ((textFont.getFrameHeight() >> 1)
						+ (hiHeight - textFont.getFrameHeight() >> 1)),
						6,
						-2);

				// Every softkey label uses the same placement. The bar height is
				// SpriteTable.bandHeights[2], the text is vertically centred in the bar, and it is
				// inset by one glyph width of code 54.
				short i4 = (short) (128 - SpriteTable.bandHeights[2]);
				textFont.setFrame(1, 0);
				leftKeyText = textFont.getLine(95);
				int j1 = textFont.getGlyphWidth(54);
				textFont.drawText(g, leftKeyText, j1, i4 + (SpriteTable.bandHeights[
						2] >> 1), Graphics.LEFT | Graphics.VCENTER);
				return;
			}

			// In state 8, anchor is drawn with its own animation when anchorAnimated is set. Otherwise a
			// fixed sprite code is drawn at the same place.
			if (state == 8) {
				if (anchorAnimated) {
					drawSprite(g, anchor.posX >> 16, anchor.posY >> 16,
							anchor.valueCode,
							anchor.cycle, anchor.animMode);
				} else {
					drawSprite(g, anchor.posX >> 16, anchor.posY >> 16, 3933184, 0, 0);
				}

			}
			// cannon and the piece loaded in it
			PuzzleGame cannon = board;
			int pivotX = cannon.parent.posX >> 16;
			int pivotY = cannon.parent.posY >> 16;
			// Angles are 16.16 fixed point, and 102943 is about pi/2 in that scale, so sin(a +
			// 102943) gives cos(a). 589824 is 9.0, so the cannon image orbits 9 px from the pivot.
			// The -8 centres the 16 px image.
			int orbitX = pivotX + (fixedMul(589824, fixedSin(cannon.scrollY + 102943)) >> 16) -
					8;
			int orbitY = pivotY + (fixedMul(589824, fixedSin(cannon.scrollY)) >> 16) - 8;
			g.drawImage(cannonImage, pivotX - 9, pivotY - 9, 0);
			int i1 = fixedMul(589824, fixedSin(cannon.scrollY));
			int j1 = fixedMul(589824, fixedSin(cannon.scrollY + 102943));
			// These are the two side rails of the barrel. They start 9 px either side of the
			// pivot, perpendicular to the aim, and extend 17 px (1114112) along the aim. Each side
			// is offset sideways by 4 px (262144).
			int k1 = cannon.frameIndex + i1 >> 16;
			int l1 = cannon.selectedLevel - j1 >> 16;
			int i2 = cannon.frameIndex - i1 >> 16;
			int j2 = cannon.selectedLevel + j1 >> 16;
			int k2 = cannon.frameIndex
					+ fixedMul(1114112, fixedSin(cannon.scrollY + 102943)) >> 16;
			int l2 = cannon.selectedLevel
					+ fixedMul(1114112, fixedSin(cannon.scrollY)) >> 16;
			int matchResult = k2
					+ (fixedMul(262144,
							fixedSin(102973 - cannon.scrollY + 102943)) >> 16);
			int j3 = l2
					- (fixedMul(262144, fixedSin(102973 - cannon.scrollY)) >> 16);
			int k3 = k2
					- (fixedMul(262144,
							fixedSin(102973 - cannon.scrollY + 102943)) >> 16);
			int l3 = l2
					+ (fixedMul(262144, fixedSin(102973 - cannon.scrollY)) >> 16);
			g.drawImage(cannonTipImage, orbitX, orbitY, 0);
			// A piece with the 0x7000 bits clear and a 0x380 value of 5 is drawn as the atlas icon
			// at (96, 119). The same test is used for the preview and the held piece below.
			if (cannon.parent.valueCode != 0) {
				if (extractBits(cannon.parent.valueCode, 0x7000) == 0
						&& extractBits(cannon.parent.valueCode, 0x380) == 5) {
					Assets.tilesSheet.drawClipped(g, 96, 119, pivotX - 7, pivotY - 6, 14, 13);
				} else {
					cannon.world.drawSprite(g, pivotX, pivotY, cannon.parent.valueCode, 0, 0);
				}

			}
			g.setColor(14606046);
			g.drawLine(i2, j2, k3, l3);
			g.drawLine(i2 - 1, j2, k3 - 1, l3);
			g.drawLine(k1, l1, matchResult, j3);
			g.drawLine(k1 + 1, l1, matchResult + 1, j3);
			g.drawLine(k3, l3, matchResult, j3);
			int tipX = cannon.frameIndex
					+ fixedMul(655360, fixedSin(cannon.scrollY + 102943)) >> 16;
			int tipY = cannon.selectedLevel
					+ fixedMul(655360, fixedSin(cannon.scrollY)) >> 16;
			int tipEndX = tipX
					+ (fixedMul(262144,
							fixedSin(102973 - cannon.scrollY + 102943)) >> 16);
			// Radius 8.0 in 16.16. 21438 is about 0.33 rad, which sets the angle the grey brace
			// line leaves the pivot at.
			int radius = 8 << 16;
			int tipEndY = tipY
					- (fixedMul(262144, fixedSin(102973 - cannon.scrollY)) >> 16);
			int offX = fixedMul(radius, fixedSin(cannon.scrollY + 21438));
			int offY = fixedMul(radius, fixedSin(cannon.scrollY + 21438 + 102943));
			int baseLineX = cannon.frameIndex + offX >> 16;
			int baseLineY = cannon.selectedLevel - offY >> 16;
			g.setColor(8421504);
			g.drawLine(baseLineX, baseLineY, tipEndX, tipEndY);

			g.setClip(baseX, baseRow, 116, 113);

			// While pieces are falling or in ghost mode, cells are drawn at their origin/scrollY
			// position instead of posX/posY. In ghost mode they are also shifted down by
			// clearTicks, and the board is drawn over them.
			if (turning || ghostMode) {
				if (ghostMode) {
					for (int i = 2; i < 13; i++) {

						for (int j = 2; j < 13; j++) {
							if (cells[j][i].valueCode != 0) {
								drawSprite(g, cells[j][i].originX >> 16,
										(cells[j][i].scrollY >> 16) + clearTicks,
										cells[j][i].valueCode, cells[j][i].cycle,
										cells[j][i].animMode);
							}
						}
					}
					drawBoard(g);
				} else {
					for (int i = 2; i < 13; i++) {

						for (int j = 2; j < 13; j++) {
							if (cells[j][i].valueCode != 0) {
								drawSprite(g, cells[j][i].originX >> 16,
										cells[j][i].scrollY >> 16,
										cells[j][i].valueCode, cells[j][i].cycle,
										cells[j][i].animMode);
							}
						}
					}
				}
			} else {
				// Only cells that the buffer does not already hold are drawn here: cells still
				// marked cellFilled, animating (score not 0) or jumping. Static cells come from
				// GameScreen.buffer.
				for (int i = 2; i < 14; i++) {
					for (int j = 2; j < 13; j++) {
						if (cells[j][i].getCode() != 0
								&& (cellFilled[j][i] || cells[j][i].animMode != 0
										|| cells[j][i].jumping)) {
							drawSprite(g, cells[j][i].posX >> 16,
									cells[j][i].posY >> 16,
									cells[j][i].valueCode, cells[j][i].cycle,
									cells[j][i].animMode);
						}
						// The target marker uses the same colour column as the HUD bonusMeter icon. It
						// is only drawn while the board is on, bonusMeter remains and fewer than two
						// balls are in play.
						if (cells[j][i].active && board.isOn() && bonusMeter > 0 && aimMode < 2) {
							int k = (cells[j][i].posX >> 16) - 5;
							int k10 = (cells[j][i].posY >> 16) - 5;
							int ul = 10
									+ (extractBits(board.parent.getCode(), 0x78) - 1) * 10;
							Assets.tilesSheet.drawClipped(g, ul, 121, k, k10, 10, 10);
						}
					}
				}
				// bonusCount picks the per-ball effect. Values 0 and 1 draw the three extra
				// balls, and 3 draws a vertical beam. Any other value draws nothing.
				if (aimMode == 1) {
					switch (bonusCount) {
						default:
							break;

						case 1:
						case 0:
							drawSprite(g, ballA.posX >> 16, ballA.posY >> 16, ballA.valueCode,
									0, 0);
							drawSprite(g, ballB.posX >> 16, ballB.posY >> 16, ballB.valueCode,
									0, 0);
							drawSprite(g, ballC.posX >> 16, ballC.posY >> 16, ballC.valueCode,
									0, 0);
							break;
						case 3:
							g.setColor(11993858);
							// The beam runs from the centre cell cells[7][7] down to countdown. A
							// countdown above that cell gives a negative height.
							g.fillRect((anchorX >> 16) - 2,
									cells[7][7].posY >> 16,
									4,
									(countdown >> 16)
											- (cells[7][7].posY >> 16));
							break;
					}
				}

				// The clip is widened to 120 px tall so landed or active pieces can overhang the
				// bottom edge. It is narrowed again just after.
				g.setClip(baseX, baseRow, 116, 120);
				for (int i = 2; i < 14; i++) {
					for (int j = 2; j < 13; j++) {
						if (cells[j][i].landed || cells[j][i].active) {
							drawSprite(g, cells[j][i].posX >> 16,
									cells[j][i].posY >> 16,
									cells[j][i].valueCode, cells[j][i].cycle,
									cells[j][i].animMode);
						}
					}
				}

				g.setClip(baseX, baseRow, 116, 106);

				if (flyerMoving) {
					drawSprite(g, flightX >> 16, flightY >> 16, cursor.valueCode, 0, 0);
				}

				if (hasPreview) {
					int x = pathPointX >> 16;
					int y = pathPointY >> 16;
					Assets.tilesSheet.drawClipped(g, 96, 119, x - 7, y - 6, 14, 13);
					if (cursor.valueCode != 0) {
						drawSprite(g, x, y, cursor.valueCode, 0, 0);
					}
				}
			}

			// A non-negative bonusCount draws the centre cell with a 3-frame animation.
			// aimTicks / 3 % 3 steps the frame every 3 ticks.
			if (bonusCount >= 0) {
				drawSprite(g, cells[7][7].posX >> 16, cells[7][7].posY >> 16,
						cells[7][7].valueCode, (byte) (aimTicks / 3 % 3), 0);
			}

			if (animating) {
				Assets.tilesSheet.drawClipped(g, 80 + hitFrame / 3 * 10, 1, (hitX >> 16) - 5, (hitY >> 16) - 5,
						10,
						10);
				// The frame counter runs from 0 to 8 and the drawn frame is counter / 3, so each
				// of the three frames shows for three ticks.
				hitFrame = (byte) ((hitFrame + 1) % 9);
				// The hit effect falls 5 px per frame (327680 = 5.0) until it passes
				// animationThreshold.
				hitY += 327680;
				if (hitY > animationThreshold) {
					animating = false;
				}

			}

			if (shotFlying) {
				if (aimMode >= 2) {
					g.setColor(11993858);
					g.fillRect((anchorX >> 16) - 2,
							cells[7][7].posY >> 16,
							4,
							(countdown >> 16)
									- (cells[7][7].posY >> 16));
				}
				int heldPx = pathPointX >> 16;
				int heldPy = pathPointY >> 16;

				if (extractBits(cursor.valueCode, 0x380) == 5 && extractBits(cursor.valueCode, 0x7000) == 0) {
					Assets.tilesSheet.drawClipped(g, 96, 119, heldPx - 7, heldPy - 6, 14, 13);
				} else {
					drawSprite(g, heldPx, heldPy, cursor.valueCode, cursor.cycle, 0);

				}
			}

			// 458752 is 7.0, so the short aim stub runs from 14 to 28 px along the aim direction.
			// It is drawn 3 px wide: a light line on each side and a dark line in the middle.
			if (!shotFlying) {
				int aimDx = fixedMul(458752,
						fixedSin(board.scrollY + 102943));
				int aimDy = fixedMul(458752, fixedSin(board.scrollY));

				if (path[0] != null && board.isOn() && aimMode < 2) {
					// A piece with any 0x7000 bit set uses colour slot 0. Otherwise the slot is
					// its 0x78 value, which must be a valid index into colorLight and colorDark.
					int i = (extractBits(board.parent.getCode(), 0x7000) != 0
							? 0
							: extractBits(board.parent.getCode(), 0x78));

					g.setColor(colorLight[i]);
					int pathIndex = 0;

					// With no bonusMeter, only the aim stub and the bounce markers are drawn. Path
					// entries from 1 onward are walked until a null entry or one whose originX
					// equals endMarker.
					if (bonusMeter <= 0) {
						// aiming guide and the markers along the predicted path
						PuzzleGame waypoint = path[1];
						g.setClip(0, 0, 128, 128);
						g.setColor(colorLight[i]);
						g.drawLine(
								(board.frameIndex + (aimDx << 1) >> 16) + 1,
								board.selectedLevel + (aimDy << 1) >> 16,
								(board.frameIndex + (aimDx << 2) >> 16) + 1,
								board.selectedLevel + (aimDy << 2) >> 16);
						g
								.drawLine(
										(board.frameIndex + (aimDx << 1) >> 16) - 1,
										board.selectedLevel + (aimDy << 1) >> 16,
										(board.frameIndex + (aimDx << 2) >> 16) - 1,
										board.selectedLevel + (aimDy << 2) >> 16);
						g.setColor(colorDark[i]);
						g
								.drawLine(
										board.frameIndex + (aimDx << 1) >> 16,
										board.selectedLevel + (aimDy << 1) >> 16,
										board.frameIndex + (aimDx << 2) >> 16,
										board.selectedLevel + (aimDy << 2) >> 16);
						int absDx = Math.abs(aimDx);
						int absDy = Math.abs(aimDy);
						g.setClip(baseX - 2, baseRow - 2, 120, 110);
						for (; waypoint != null &&
								waypoint.originX != endMarker; waypoint = path[pathIndex + 1]) {
							// tier 3 and tier 0 are side-wall bounces and draw a bar with a
							// chevron facing the other way. tier 6 is a top bounce and draws a
							// horizontal bar with the chevron pointing down.
							if (waypoint.tier == 3) {
								g.setColor(colorLight[i]);
								g.fillRect((waypoint.posX >> 16) + 1,
										(waypoint.posY >> 16) - 4, 3, 8);

								g
										.drawLine(
												(waypoint.posX >> 16) - 1,
												waypoint.posY >> 16,
												(waypoint.posX - absDx >> 16)
														- 1,
												waypoint.posY - absDy >> 16);
								g
										.drawLine(
												(waypoint.posX >> 16) - 1,
												waypoint.posY >> 16,
												(waypoint.posX - absDx >> 16)
														- 1,
												waypoint.posY + absDy >> 16);
								g
										.drawLine(
												waypoint.posX >> 16,
												waypoint.posY >> 16,
												waypoint.posX - absDx >> 16,
												waypoint.posY - absDy >> 16);

								g
										.drawLine(
												waypoint.posX >> 16,
												waypoint.posY >> 16,
												waypoint.posX - absDx >> 16,
												waypoint.posY + absDy >> 16);
							}
							if (waypoint.tier == 0) {
								g.setColor(colorLight[i]);
								g.fillRect((waypoint.posX >> 16) - 3,
										(waypoint.posY >> 16) - 4, 3, 8);

								g
										.drawLine(
												(waypoint.posX >> 16) - 1,
												waypoint.posY >> 16,
												(waypoint.posX + absDx >> 16)
														- 1,
												waypoint.posY - absDy >> 16);
								g
										.drawLine(
												(waypoint.posX >> 16) - 1,
												waypoint.posY >> 16,
												(waypoint.posX + absDx >> 16)
														- 1,
												waypoint.posY + absDy >> 16);
								g
										.drawLine(
												waypoint.posX >> 16,
												waypoint.posY >> 16,
												waypoint.posX + absDx >> 16,
												waypoint.posY - absDy >> 16);

								g
										.drawLine(
												waypoint.posX >> 16,
												waypoint.posY >> 16,
												waypoint.posX + absDx >> 16,
												waypoint.posY + absDy >> 16);
							}
							if (waypoint.tier == 6) {
								g.setColor(colorLight[i]);
								g.fillRect((waypoint.posX >> 16) - 4,
										(waypoint.posY >> 16) - 1, 8, 3);
								g
										.drawLine(
												(waypoint.posX >> 16) - 1,
												waypoint.posY >> 16,
												(waypoint.posX + absDx >> 16)
														- 1,
												waypoint.posY + absDy >> 16);
								g
										.drawLine(
												(waypoint.posX >> 16) - 1,
												waypoint.posY >> 16,
												(waypoint.posX - absDx >> 16)
														- 1,
												waypoint.posY + absDy >> 16);
								g
										.drawLine(
												waypoint.posX >> 16,
												waypoint.posY >> 16,
												waypoint.posX + absDx >> 16,
												waypoint.posY + absDy >> 16);

								g
										.drawLine(
												waypoint.posX >> 16,
												waypoint.posY >> 16,
												waypoint.posX - absDx >> 16,
												waypoint.posY + absDy >> 16);
							}
							pathIndex++;
						}

						g.setClip(baseX, baseRow, 116, 120);
					} else {
						// full path line while bonusMeter is left
						g.setClip(baseX - 2, baseRow - 2, 120, 113);

						PuzzleGame waypoint = path[0];
						PuzzleGame next = path[1];

						// With bonusMeter, consecutive path points are joined by a 3-px line. The path
						// array must end in a null entry, otherwise path[pathIndex + 1] runs past
						// the end.
						for (; waypoint != null && next != null; waypoint = path[pathIndex],
								next = path[pathIndex + 1]) {
							pathIndex++;

							g
									.drawLine((waypoint.posX >> 16) - 1,
											waypoint.posY >> 16,
											(next.posX >> 16) - 1,
											next.posY >> 16);

							// Unlike colour slot i, this index ignores the 0x7000 bits, so special
							// pieces can pick a different dark colour.
							g
									.setColor(colorDark[extractBits(
											board.parent.getCode(), 0x78)]);
							g.drawLine(waypoint.posX >> 16,
									waypoint.posY >> 16,
									next.posX >> 16,
									next.posY >> 16);

							g.setColor(colorLight[i]);
							g.drawLine((waypoint.posX >> 16) + 1,
									waypoint.posY >> 16,
									(next.posX >> 16) + 1,
									next.posY >> 16);
						}

						g.setClip(baseX - 2, baseRow - 2, 120, 110);
					}
				} else if (aimMode >= 2) {
					g.setColor(11993858);
					g.fillRect((anchorX >> 16) - 2,
							cells[7][7].posY >> 16,
							4,
							(countdown >> 16)
									- (cells[7][7].posY >> 16));

					int i = (extractBits(board.parent.getCode(), 0x7000) != 0
							? 0
							: extractBits(board.parent.getCode(), 0x78));

					g.setColor(colorLight[i]);
					g.drawLine(
							(board.frameIndex + (aimDx << 1) >> 16) + 1,
							board.selectedLevel + (aimDy << 1) >> 16,
							(board.frameIndex + (aimDx << 2) >> 16) + 1,
							board.selectedLevel + (aimDy << 2) >> 16);
					g
							.drawLine(
									(board.frameIndex + (aimDx << 1) >> 16) - 1,
									board.selectedLevel + (aimDy << 1) >> 16,
									(board.frameIndex + (aimDx << 2) >> 16) - 1,
									board.selectedLevel + (aimDy << 2) >> 16);
					g.setColor(colorDark[i]);
					g.drawLine(board.frameIndex + (aimDx << 1) >> 16,
							board.selectedLevel + (aimDy << 1) >> 16,
							board.frameIndex + (aimDx << 2) >> 16,
							board.selectedLevel + (aimDy << 2) >> 16);

				}
			}

			// short-lived popup text
			if (popupText != null) {
				// The popup stays for 49 frames and is then released by nulling popupText.
				popupTicks++;

				if (popupTicks < 50) {
					textFont.setFrame(3, textFont.scrollY);
					textFont.drawText(g, popupText, 64, popupY, 33);

				} else {
					popupText = null;
				}
			}
			if (dialogLines != null && !tipShown) {
				textFont.setFrame(2, 0);
				int top;
				// For more than one line, the block is lifted by half the lines times the frame
				// height. For a single line it is lifted by a full frame height. Either way the
				// box is always two lines tall.
				if (dialogLines.length != 1) {
					top = alignY - ((dialogLines.length >> 1) * textFont.getFrameHeight()
							+ (textFont.frameWidths[2] >> 1));
				} else {
					top = alignY - (textFont.getFrameHeight() + (textFont.frameWidths[2] >> 1));
				}
				int widest = textFont.measureText(dialogLines[0]);
				for (int k = 0; k < dialogLines.length; k++) {
					if (textFont.measureText(dialogLines[k]) > widest) {
						widest = textFont.measureText(dialogLines[k]);
					}

				}

				// The box is the widest line plus five glyph widths of code 54. It is centred
				// horizontally and drawn as a 1 px border around a black fill.
				int boxW = widest + 5 * textFont.getGlyphWidth(54);
				int boxLeft = 128 - boxW >> 1;
				g.setColor(9734786);
				g
						.fillRect(boxLeft, top,
								boxW,
								2
										* textFont.getFrameHeight()
										+ textFont.frameWidths[2]);
				g.setColor(0);
				g
						.fillRect(
								boxLeft + 1,
								top + 1,
								boxW - 2,
								2
										* textFont.getFrameHeight()
										+ textFont.frameWidths[2] - 2);
				textFont.drawLines(g, dialogLines, 64, alignY
						- (textFont.frameBits[2] >> 1),
						Graphics.HCENTER | Graphics.VCENTER,
						0);

				if (state != 13 && state != 11) {
					short barTop = (short) (128 - SpriteTable.bandHeights[2]);
					textFont.setFrame(1, 0);
					leftKeyText = textFont.getLine(95);
					int leftX = textFont.getGlyphWidth(54);
					textFont.drawText(g, leftKeyText, leftX, barTop + (SpriteTable.bandHeights[2] >> 1), Graphics.LEFT
							| Graphics.VCENTER);
				}
			}

			if (tipShown) {
				short barTop = (short) (128 - SpriteTable.bandHeights[2]);
				textFont.setFrame(1, 0);
				leftKeyText = textFont.getLine(95);
				int leftX = textFont.getGlyphWidth(54);
				textFont.drawText(g, leftKeyText, leftX, barTop + (SpriteTable.bandHeights[2]
						>> 1), 6);
				// tipTop and tipHeight are the message box top and height in pixels. The
				// contents start a quarter line below the top.
				int y = tipTop + (textFont.frameHeights[1] >> 2);

				g.setColor(7554061);
				g.fillRoundRect(7, tipTop - 1, 114, tipHeight + 2, 10, 10);

				g.setColor(8781709);
				g.fillRoundRect(8, tipTop, 112, tipHeight, 10, 10);

				if (tipTitle != null) {
					textFont.setFrame(1, 0);
					textFont.drawText(g, tipTitle, 64,
							y, 17);
					y += textFont.frameHeights[1];
				}
				// cell index on the 15-wide grid, or 500 for the three-coin icon
				if (tipIcon != -1) {
					// tipIcon selects the icon: -1 means no icon, 500 means three overlapped
					// coins 5 px apart, and any other value is a cell index decoded as x = n % 15,
					// y = n / 15.
					if (tipIcon != 500) {
						drawSprite(g, 64, y + 1 +
								(tipIconGap >> 1),
								cells[tipIcon % 15][tipIcon / 15].valueCode,
								cells[tipIcon % 15][tipIcon / 15].cycle,
								cells[tipIcon % 15][tipIcon / 15].animMode);
					} else {
						Assets.tilesSheet.drawClipped(g, 160, 84, 54, y + 1, 10, 12);
						Assets.tilesSheet.drawClipped(g, 160, 84, 59, y + 1, 10, 12);
						Assets.tilesSheet.drawClipped(g, 160, 84, 64, y + 1, 10, 12);
					}
					y += tipIconGap + 2;
				}

				textFont.setFrame(1, 0);
				textFont.drawText(g,
						PuzzleGame.stringToBytes("x"), 120 - textFont.getGlyphWidth(54),
						tipTop
								+ tipHeight
								- (textFont.getFrameHeight() >> 1),
						3);
				textFont.setFrame(2, 1);
				textFont.drawLines(g, tipLines, 64,
						y, Graphics.HCENTER | Graphics.TOP, 0);

			}

		} else if (state >= 1 && state <= 6) {
			g.setColor(740239);
			g.setClip(0, 0, 128, 128);
			g.fillRect(0, 0, 128, 128);
			short barTop = (short) (128 - SpriteTable.bandHeights[2]);
			g.setColor(16776960);
			g.drawRect(0, 0, 127, barTop - 1);
			g.drawRect(1, 1, 125, barTop - 3);
			g.setColor(5185794);
			g.fillRect(0, barTop, 130, SpriteTable.bandHeights[2]);
			g.setColor(15499275);
			if (textLines != null) {
				textFont.setFrame(0, 0);
				textFont.drawLines(g, textLines, textX, textY, textAnchor, 0);
			}
			if (Assets.listActive) {
				Assets.drawList(g);
			}
			short softKeyTop = (short) (128 - SpriteTable.bandHeights[2]);
			textFont.setFrame(1, 0);
			int leftX = textFont.getGlyphWidth(54);
			if (leftKeyText != null) {
				textFont.drawText(g, leftKeyText, leftX, softKeyTop + (SpriteTable.bandHeights[2] >> 1), 6);
			}
			if (rightKeyText != null) {
				int rightX = 128 - textFont.getGlyphWidth(54);
				textFont.drawText(g, rightKeyText, rightX, softKeyTop + (SpriteTable.bandHeights[2] >> 1), 10);
			}
		}
		if (state == 23) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(GameScreen.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			leftKeyText = textFont.getLine(95);
			rightKeyText = null;
			Assets.drawFooter(g, textFont.getLine(116), leftKeyText, rightKeyText);
			textFont.setFrame(1, 0);
			textFont.wrapText(textFont.getLine(119), 105, 1);
			byte[][] byteLines =
					textFont.wrapText(textFont.getLine(119), 121, 1);
			textFont.drawLines(g, byteLines, 64,
					SpriteTable.bandHeights[0], Graphics.HCENTER | Graphics.TOP, -3);

			// The shift applies to the whole expression. The result is half of (128 - margin +
			// text height), which places the extra line below the wrapped text.
			int y = 128 - SpriteTable.textGap + textFont.getFrameHeight() * byteLines.length >> 1;
			textFont.setFrame(0, 0);

			textFont.drawText(g, textFont.getLine(115), 64
					- (textFont.measureText(textFont.getLine(115)) >> 1), y,
					Graphics.TOP | Graphics.LEFT);
		}
		// level summary with the bonus breakdown
		if (state == 20) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(GameScreen.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			leftKeyText = textFont.getLine(95);
			rightKeyText = null;
			Assets.drawFooter(g, textFont.getLine(45), leftKeyText, rightKeyText);

			// The summary rows are, in order: coins x50, bonus rows x500*layoutType, gems
			// x200, ended charges x400, and a flat 5000 for a finished bonus. Only rows with a count
			// above 0 take up space.
			int counts[] = new int[5];
			counts[0] = coinCount;
			counts[1] = bonusRows;
			counts[2] = gemCount;
			counts[3] = chargesEnded;
			counts[4] = bonusCount >= 0 ? 1 : 0;
			int score = this.score;
			textFont.setFrame(1, 0);
			int i = 0;
			// i ends up as the index of the first levelThresholds entry that is not below
			// currentLevel - 1. Level 31 forces the last entry. The table must hold such an entry,
			// or the loop overruns it.
			while (currentLevel - 1 > levelThresholds[i]) {
				i++;
				if (currentLevel == 31) {
					i = levelThresholds.length - 1;
					break;
				}
			}
			byte label[] = textFont.getLine(97);
			int j = 128 - textFont.measureText(label);
			int k = (128 - (2 * textFont.measureText(label)) -
					SpriteTable.iconW[i]) / 4;
			int l = ((128 - SpriteTable.textGap -
					SpriteTable.pads[3]) +
					SpriteTable.bandHeights[0]) -
					((20 + (SpriteTable.rowHeights[i] >> 1)) +
							(5 * textFont.getFrameHeight()));
			// This is the spacing between rows: the free height divided into 9 parts, plus 1.
			l = (l / 9) + 1;
			int y = SpriteTable.bandHeights[0] + (l >> 1);
			StringBuffer times = new StringBuffer("x ");
			textFont.drawText(g, label, j, y, 3);
			for (int row = 0; row < counts.length; row++) {
				if (counts[row] > 0) {
					y += row < 4 ? 5 + l : l + (SpriteTable.iconH[i] >> 1)
							+ (l >> 1);

					switch (row) {
						case 0:
							Assets.tilesSheet.drawClipped(g, 80, 84, 2, y - 5, 10, 10);
							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[row]).append(times.toString()).append(50)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[row] * 50).toString()), j, y, 3);

							break;
						case 1:
							Assets.tilesSheet.drawClipped(g, 155, 74, 3, y - 3, 3, 7);

							Assets.tilesSheet.drawClipped(g, 155, 74, 6,
									y - 3, 3, 7);
							Assets.tilesSheet.drawClipped(g, 155, 74, 9,
									y - 3, 3, 7);

							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[row]).append(times.toString()).append(500 * layoutType)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[row] * 500 * layoutType).toString()), j, y, 3);

							break;
						case 2:
							Assets.tilesSheet.drawClipped(g, 80, 96, 2, y - 5, 10, 10);

							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[row]).append(times.toString()).append(200)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[row] * 200).toString()), j, y, 3);

							break;
						case 3:
							Assets.tilesSheet.drawClipped(g, 80, 0, 2, y - 5, 10, 10);
							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									counts[row]).append(times.toString()).append(400)
									.toString()), 7 + (k * 3 + 10), y, 3);
							textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
									"").append(counts[row] * 400).toString()), j, y, 3);
							break;

						case 4:
							Assets.tilesSheet.drawClipped(g, 0, 110, 1, y - 8 - 3, 12, 7);

							Assets.tilesSheet.drawClipped(g, SpriteTable.iconSrcX[i], SpriteTable.iconSrcY[i],
									7 - SpriteTable.iconW[i] / 2, y - SpriteTable.iconH[i] / 2, SpriteTable.iconW[i],
									SpriteTable.iconH[i]);

							textFont.drawText(g, PuzzleGame.stringToBytes("5000"), j, y, 3);
							break;
						default:
							break;
					}
				}
			}

			label = textFont.getLine(30);
			textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
					PuzzleGame.bytesToString(label)).append(" ").append(levelScore).toString()), 64, 128 - (SpriteTable.bandHeights[
					2] + SpriteTable.pads[1]) - textFont.getFrameHeight() - 1, Graphics.HCENTER | Graphics.VCENTER);

			if (unlockedLevel == currentLevel &&

					(mode == 0
					|| mode == 1)) {
				byte totalLabel[] = textFont.getLine(31);
				textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append(
						PuzzleGame.bytesToString(totalLabel)).append(" ").append(score).toString()), 64, 128 - (SpriteTable.bandHeights[
						2] + SpriteTable.pads[1]) - (textFont.getFrameHeight() >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
				if (mode == 0) {
					byte levelsLeftText[];
					// This gives the levels left until the next levelThresholds boundary. When it
					// is exactly 1, a different line is used. When it is 0, the level sits on a
					// boundary, so the following entry is used and i + 1 must exist.
					int levelsLeft = levelThresholds[i] + 1 - currentLevel;
					if (levelsLeft == 1) {
						levelsLeftText = textFont.getLine(98);

					} else {
						if (levelsLeft == 0) {
							levelsLeft = levelThresholds[i + 1] + 1 - currentLevel;

						}
						levelsLeftText = textFont.replaceBytes(textFont.getLine(32), PuzzleGame.stringToBytes("%"), PuzzleGame.stringToBytes(new StringBuffer().append("").append(levelsLeft).toString()));
					}

					textFont.drawText(g, levelsLeftText,
							64, 128 - (SpriteTable.pads[1] >> 1) - SpriteTable.bandHeights[2], Graphics.HCENTER | Graphics.VCENTER);
				}

			}
		}

		if (state == 21) {
			g.drawImage(GameScreen.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

			// The current score entry toggles every 10 frames, since blinkTick counts paints.
			if (blinkTick == 10) {
				blinkOn = !blinkOn;
				blinkTick = 0;

			}

			blinkTick++;

			PuzzleGame settings = ObrBT.instance.loader;

			textFont.setFrame(0, 0);

			int i = SpriteTable.listTop - 2 * textFont.getFrameHeight();

			// the entry for the current score blinks
			if (unlockedLevel == currentLevel && mode != 3) {
				for (int j = 0; j < 5; j++) {
					// Only the entry at the index returned by settings.indexOfScore(totalScore)
					// blinks. A result outside 0 to 4 leaves every row steady.
					if (j != settings.indexOfScore(totalScore)) {

						textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append("").append(
								highScores[j]).toString()), 64, i, Graphics.HCENTER | Graphics.VCENTER);
					} else if (blinkOn) {
						textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append("").append(
								highScores[j]).toString()), 64, i, Graphics.HCENTER | Graphics.VCENTER);

					}
					i += textFont.getFrameHeight();
				}

			} else {
				for (int j = 0; j < 5; j++) {
					textFont.drawText(g, PuzzleGame.stringToBytes(new StringBuffer().append("").append(
							highScores[j]).toString()), 64, i, Graphics.HCENTER | Graphics.VCENTER);

					i += textFont.getFrameHeight();
				}
			}

		}

	}

    private boolean trySpawn(PuzzleGame cell) {
        // charges counts down. A cell at 1 or below cannot pass a charge on, and the failure is
        // counted in chargesEnded.
        if (cell.charges <= 1) {
            chargesEnded++;
            return false;
        }

        // Collect the interior cells (2..12, 2..12) other than cell that have a color
        // and type and kind 0.
        int count = 0;
        // There are 225 slots for all 15x15 cells. The interior scan visits only 11x11 = 121
        // cells, so the array cannot overflow.
        PuzzleGame[] located = new PuzzleGame[225];
        for (int col = 2; col < 13; col++) {
            for (int row = 2; row < 13; row++) {
                int type = PuzzleGame.extractBits(cells[row][col].valueCode, 0x380);
                int color = PuzzleGame.extractBits(cells[row][col].valueCode, 0x78);
                int kind = PuzzleGame.extractBits(cells[row][col].valueCode, 0x07);
                if (cells[row][col] != cell && color != 0 && kind == 0 && type == 0) {
                    located[count] = cells[row][col];
                    count++;
                }
            }
        }

        // No free cell available, increment chargesEnded and fail
        if (count == 0) {
            chargesEnded++;
            return false;
        }

        PuzzleGame[] slice = new PuzzleGame[count];
        System.arraycopy(located, 0, slice, 0, slice.length);

        // slice is exactly count long, so the random index always lands on a collected candidate.
        int pick = nextRandomBelow(slice.length);
        // The chosen target inherits one less than the source's charges, so repeated spawns run out
        // after a finite number of steps.
        slice[pick].charges = (byte) (cell.charges - 1);
        // Clear the kind and set kind 3
        slice[pick].valueCode = slice[pick].valueCode & 0xFFFFFFF8;
        slice[pick].valueCode = slice[pick].valueCode | 0x3;
        // Subtraction binds tighter than the shift, so this computes (color - 1) << 23. For
        // example, color 4 stores 3 at bit 23.
        int newColor = PuzzleGame.extractBits(slice[pick].valueCode, 0x78) - 1 << 23;
        // Store the color, less one, from bit 23 up
        slice[pick].valueCode = slice[pick].valueCode | newColor;

        setState(3, slice[pick]);
        return true;
    }

    // Marks and gathers the neighbouring cells that match src, recursively;
    // returns how many cells were added.
    private int countChain(PuzzleGame src) {
        int total = 0;
        PuzzleGame[] located = neighborsOf(src.spawnX, src.spawnY);
        // The source is marked before recursing. Because every neighbour visited is also marked,
        // the recursion reaches each cell at most once and ends.
        src.tutorial = true;
        for (int idx = 0; idx < located.length; idx++) {
            if (located[idx] == null || located[idx].valueCode == 0) continue;
            int treasure = PuzzleGame.extractBits(located[idx].valueCode, 0xC00);
            int type = PuzzleGame.extractBits(located[idx].valueCode, 0x380);
            int color = PuzzleGame.extractBits(located[idx].valueCode, 0x78);
            int shell = PuzzleGame.extractBits(located[idx].valueCode, 0x7000);
            int kind = PuzzleGame.extractBits(located[idx].valueCode, 0x07);
            if (shell != 0 || located[idx].landed
                    || located[idx].tutorial
                    || (kind != 0 && kind != 4))
                continue;
            if ((PuzzleGame.extractBits(src.valueCode, 0x78) == color && color != 0
                    || treasure == PuzzleGame.extractBits(src.valueCode, 0xC00) && treasure >= 1 && treasure <= 2
                    || PuzzleGame.extractBits(src.valueCode, 0x380) == 6
                    && (color == wildColor && treasure != 1 && treasure != 2
                    || wildColor == 0 && (treasure == 0 || treasure == 3))
                    || type == 6 && PuzzleGame.extractBits(src.valueCode, 0x78) != 0
                    || type == PuzzleGame.extractBits(src.valueCode, 0x380) && type == 6)
                    && located[idx].visible
                    && (layoutType != 2 || located[idx].spawnX != 7
                    || located[idx].spawnY != 7)) {
                if (type == 6 && PuzzleGame.extractBits(src.valueCode, 0x78) != 0) {
                    // A wildcard neighbour (value 6 in the 0x380 field) sets wildColor to the
                    // source's 0x78 value. Later matches against a wildcard source compare with
                    // this value.
                    wildColor = PuzzleGame.extractBits(src.valueCode, 0x78);
                }
                located[idx].tutorial = true;
                if (type == 2) {
                    bombInChain = true;
                }
                // Each matched cell is appended to chain at chainLength. The array must be large
                // enough for the longest possible chain.
                chain[chainLength] = located[idx];
                chainLength++;
                // The return value counts this neighbour plus everything reached from it.
                total += countChain(located[idx]) + 1;
            } else if (located[idx] != null) {
                located[idx].visible = true;
                located[idx].tutorial = true;
            }
        }
        return total;
    }

    private boolean canDrop(PuzzleGame cell) {
        boolean result = false;
        PuzzleGame[] located = neighborsOf(cell.spawnX, cell.spawnY);
        for (int idx = 0; idx < located.length; idx++) {
            if (located[idx] == null) continue;
            int shell = PuzzleGame.extractBits(located[idx].valueCode, 0x7000);
            if (shell == 1 || shell == 2) {
                // -28673 is ~0x7000, so this clears the shell field of the neighbour.
                located[idx].valueCode &= -28673;
                located[idx].cycle = 0;
                if (shell != 2) {
                    normalizeFlags(located[idx]);
                    // The effect and bonusAwarded apply only when the 0x380 field is not 2.
                    if (PuzzleGame.extractBits(located[idx].getCode(), 0x380) != 2) {
                        visited[located[idx].spawnX][located[idx].spawnY] = true;
                        applyEffect(located[idx], 1);
                        bonusAwarded = true;
                    }
                    result = true;
                } else {
                    // A neighbour with shell value 2 is stepped down to shell 1. The two 4-bit
                    // fields at bit 15 and bit 19 are cleared and then set to 1 each.
                    located[idx].valueCode = located[idx].valueCode | 0x1000;
                    located[idx].valueCode = located[idx].valueCode & 0xFFF87FFF;
                    located[idx].valueCode = located[idx].valueCode & 0xFF87FFFF;
                    located[idx].valueCode = located[idx].valueCode | 0x40000;
                    located[idx].valueCode = located[idx].valueCode | 0x200000;
                }
                continue;
            }
            if (located[idx] == null) continue;
            int kind = PuzzleGame.extractBits(located[idx].valueCode, 0x07);
            if (kind == 5) {
                score += 50;
                dirtyFlags |= 0x10;
                setState(4, located[idx]);
            }
            if (PuzzleGame.extractBits(cell.valueCode, 0x78) != PuzzleGame.extractBits(located[idx].valueCode, 0x78)
                    && kind != 4 && kind != 3) {
                continue;
            }
            if (kind == 0) continue;
            cellFilled[located[idx].spawnX][located[idx].spawnY] = true;
            // trySpawn runs only when normalizeFlags reports true. If the spawn fails, a hit
            // animation starts at the neighbour's position.
            if (normalizeFlags(located[idx]) && !trySpawn(located[idx])) {
                animating = true;
                hitX = located[idx].posX;
                hitY = located[idx].posY;
                hitFrame = 0;
            }
            located[idx].cycle = 0;
            // For value 4 the filled mark is undone and the cell is redrawn, and no further rules
            // are applied to it.
            if (kind == 4) {
                cellFilled[located[idx].spawnX][located[idx].spawnY] = false;
                drawCell(located[idx]);
                setState(5, located[idx]);
                continue;
            }
            setState(0, located[idx]);
            if (kind == 3) {
                located[idx].visible = false;
                continue;
            }
            // Same-colored neighbours are hidden unless the source is a wildcard that also carries
            // bonus bits.
            if ((PuzzleGame.extractBits(cell.valueCode, 0x380) != 6 || PuzzleGame.extractBits(cell.valueCode, 0x7000) == 0)
                    && PuzzleGame.extractBits(cell.valueCode, 0x78) == PuzzleGame.extractBits(located[idx].valueCode, 0x78)) {
                located[idx].visible = false;
            }
        }
        return result;
    }

    /**
     * Returns 3 for a shell cell, 1 for the 0x380 value 3, 2 for value 4, 4 for value 5, and 0
     * otherwise.
     */
    private int handleMatch(PuzzleGame cell) {
        int color = PuzzleGame.extractBits(cell.getCode(), 0x78);
        int shell = PuzzleGame.extractBits(cell.getCode(), 0x7000);
        if (shell == 1 || shell == 2) {
            cell.cycle = 0;
            normalizeFlags(cell);
            if (shell == 1) {
                // Only shell 1 is cleared here. A cell with shell 2 keeps it, though it is still
                // normalized.
                cell.valueCode &= 0xFFFF8FFF;
                if (PuzzleGame.extractBits(cell.getCode(), 0x380) != 2) {
                    visited[cell.spawnX][cell.spawnY] = true;
                    applyEffect(cell, 1);
                    bonusAwarded = true;
                }
            }
            return 3;
        }
        if (PuzzleGame.extractBits(cell.getCode(), 0x380) == 3) {
            PuzzleGame[] located = neighborsOf(cell.spawnX, cell.spawnY);
            for (int idx = 0; idx < located.length; idx++) {
                if (located[idx] == null || PuzzleGame.extractBits(located[idx].getCode(), 0x78) == 0)
                    continue;
                int treasure = PuzzleGame.extractBits(located[idx].getCode(), 0xC00);
                int type = PuzzleGame.extractBits(located[idx].getCode(), 0x380);
                int kind = PuzzleGame.extractBits(located[idx].getCode(), 0x07);
                int neighborShell = PuzzleGame.extractBits(located[idx].getCode(), 0x7000);
                // Plain neighbours are re-encoded with this cell's 0x78 value times ten. The count
                // is decremented before and incremented after, so the per-value totals stay
                // consistent.
                if (treasure == 0 && type == 0 && kind != 3 && neighborShell == 0) {
                    decrementCount(located[idx]);
                    located[idx].encodeFrame(color * 10);
                    incrementCount(located[idx]);
                    setState(7, located[idx]);
                } else {
                    if (kind == 3) {
                        normalizeFlags(located[idx]);
                        if (!trySpawn(located[idx])) {
                            animating = true;
                            hitX = located[idx].posX;
                            hitY = located[idx].posY;
                            hitFrame = 0;
                        }
                    }
                    if (neighborShell == 1 || neighborShell == 2) {
                        located[idx].cycle = 0;
                        normalizeFlags(located[idx]);
                        if (neighborShell == 1 && PuzzleGame.extractBits(located[idx].getCode(), 0x380) != 2) {
                            visited[located[idx].spawnX][located[idx].spawnY] = true;
                            applyEffect(located[idx], 1);
                            bonusAwarded = true;
                        }
                    }
                }
            }
            setState(4, cell);
            return 1;
        }
        if (PuzzleGame.extractBits(cell.getCode(), 0x380) == 4) {
            setState(4, cell);
            flyerMoving = true;
            return 2;
        }
        if (PuzzleGame.extractBits(cell.getCode(), 0x380) == 5) {
            // flightX and flightY are 16.16 fixed-point coordinates, and >> 16 gives whole
            // pixels.
            int fromIdx = pixelToCell(flightX >> 16, flightY >> 16);
            flightX += flightVelX;
            flightY += flightVelY;
            int toIdx = pixelToCell(flightX >> 16, flightY >> 16);
            // Keep stepping along the direction until the point enters a different cell than the
            // starting one. flightVelX and flightVelY must not both be zero, or the loop never ends.
            while (toIdx % 15 == fromIdx % 15 && toIdx / 15 == fromIdx / 15) {
                flightX += flightVelX;
                flightY += flightVelY;
                toIdx = pixelToCell(flightX >> 16, flightY >> 16);
            }
            // In mode 2 the centre cell (7,7) is never taken, and the cursor is emptied instead.
            if (layoutType == 2 && toIdx % 15 == 7 && toIdx / 15 == 7) {
                cursor.valueCode = 0;
            } else {
                // The target cell's value moves into the cursor and the cell is cleared. The count
                // is decremented first, while the cell still holds its value.
                decrementCount(cells[toIdx % 15][toIdx / 15]);
                cursor.valueCode = cells[toIdx % 15][toIdx / 15].valueCode;
                cursor.charges = cells[toIdx % 15][toIdx / 15].charges;
                cells[toIdx % 15][toIdx / 15].valueCode = 0;
                cells[toIdx % 15][toIdx / 15].reset();
            }
            if (PuzzleGame.extractBits(cursor.valueCode, 0x07) != 0 && normalizeFlags(cursor) && !trySpawn(cursor)) {
                animating = true;
                hitX = cursor.posX;
                hitY = cursor.posY;
                hitFrame = 0;
            }
            // The moving cell leaves its own square empty. hasPreview marks that the cursor holds
            // the picked-up value.
            cells[cell.spawnX][cell.spawnY].valueCode = 0;
            hasPreview = true;
            return 4;
        }
        return 0;
    }

    private boolean checkEnd() {
        boolean found = false;
        for (int row = 0; row < 14; row++) {
            for (int col = 0; col < 14; col++) {
                // Only occupied cells that have not landed, are not in animMode 4 or 6, and do not
                // have lastIndex -1 are activated.
                if (cells[col][row].valueCode != 0
                        && !cells[col][row].landed
                        && cells[col][row].animMode != 4
                        && cells[col][row].animMode != 6
                        && cells[col][row].lastIndex != -1) {
                    // Cells without shell bits that have a color or are wildcards become the
                    // anchor. Each match overwrites anchor, so the last match in the scan wins.
                    if (PuzzleGame.extractBits(cells[col][row].valueCode, 0x7000) == 0
                            && (PuzzleGame.extractBits(cells[col][row].valueCode, 0x78) != 0
                            || PuzzleGame.extractBits(cells[col][row].valueCode, 0x380) == 6)) {
                        state = 9;
                        anchor = cells[col][row];
                        cells[col][row].encodeFrame(1000);
                        visited[col][row] = true;
                        dirtyFlags |= 2;
                        found = true;
                        setState(5, cells[col][row]);
                    } else {
                        visited[col][row] = true;
                        bonusAwarded = true;
                        applyEffect(cells[col][row], 0);
                    }
                }
            }
        }
        // In mode 2, when cyclesLeft is 2, state 9 is entered even when no cell was activated.
        if (!found && layoutType == 2 && cyclesLeft == 2) {
            found = true;
            state = 9;
        }
        // stateTicks and anchorAnimated are reset only when something was activated.
        if (found) {
            stateTicks = 0;
            anchorAnimated = false;
        }
        return found;
    }

    // Picks a random color among those present in the board's interior
    // (the per-color counts are rebuilt only while activeCount is 0).
    // Returns the color times ten, or 30 when no color is present.
    public final int nextCode() {
        // The counts and activeCount are rebuilt only when activeCount is 0, so they are reused on
        // later calls until activeCount is reset.
        if (activeCount == 0) {
            for (int idx = 0; idx < colorCounts.length; idx++) {
                colorCounts[idx] = 0;
            }
            for (int col = 2; col < 13; col++) {
                for (int row = 2; row < 13; row++) {
                    if (cells[row][col] == null || cells[row][col].valueCode == 0)
                        continue;
                    int color = PuzzleGame.extractBits(cells[row][col].valueCode, 0x78);
                    // Only colors 1 to 8 are counted, which matches the eight entries in
                    // colorCounts.
                    if (color >= 1 && color <= 8) {
                        colorCounts[color - 1]++;
                    }
                }
            }
            for (int i = 0; i < colorCounts.length; i++) {
                if (colorCounts[i] != 0) {
                    activeCount++;
                }
            }
        }
        int pick = 0;
        if (activeCount != 0) {
            pick = nextRandomBelow(activeCount);
        }
        int idx = 0;
        // counter starts at -1, so the loop stops on the (pick+1)-th non-zero count. idx is
        // advanced once more after that match, so idx ends one past the array index, which equals
        // the 1-based color. For example, with counts only for colors 2 and 5 and pick 1, the loop
        // stops after index 4 and 50 is returned.
        for (int counter = -1; counter < pick; idx++) {
            // With no colors counted, the first pass exits here with idx 3, so the result is 30.
            if (activeCount == 0) {
                idx = 3;
                break;
            }
            if (colorCounts[idx] != 0) {
                counter++;
            }
        }
        return idx * 10;
    }

    private void resetLevel() {
        this.hitSoundPlayed = false;
        this.winMusicPending = false;
        // The background image is reloaded only when the level's background index differs from the
        // one cached in backdropIndex. Consecutive levels that share an index therefore keep the
        // already loaded image.
        if (PuzzleGame.levelIndex(currentLevel) != this.backdropIndex) {
            try {
                // The old image is dropped and System.gc() is called before createImage, so that
                // two full-screen images never have to be held in memory at once.
                Assets.backdropImage = null;
                System.gc();
                Assets.backdropImage = Image.createImage(new StringBuffer().append("/scb")
                        .append(String.valueOf(PuzzleGame.levelIndex(currentLevel))).append(".png").toString());
            } catch (IOException ioexception) {
                // the image stays unset when it cannot be loaded
            }
        }
        this.meterBlink = false;
        this.idleTicks = 0;
        this.popupText = null;
        // backdropIndex is updated after the reload attempt, so a failed load is not retried until the
        // background index changes again.
        this.backdropIndex = PuzzleGame.levelIndex(currentLevel);
        this.animating = false;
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
        this.coinCount = 0;
        this.gemCount = 0;
        this.chargesEnded = 0;
        this.turnStep = 13725;
        this.autoFire = false;
        this.cycles = 1;
        this.cyclesLeft = 7;
        this.resolving = false;
        this.bonusAwarded = false;
        this.turning = false;
        this.shotFlying = false;
        this.flyerMoving = false;
        this.hasPreview = false;
        this.dialogOpen = false;
        this.clearTicks = 0;
        this.ghostMode = false;
        baseOffset = -6;
        this.level = 0;
        // baseY is a 16.16 fixed-point value, and its integer part is shifted by one row (-7
        // + 8).
        hudTextY = (this.baseY >> 16) - 7 + 8;
        byte[] layout = PuzzleGame.loadPack();
        // layoutTypes is indexed by level number minus one, so currentLevel must be in
        // 1..layoutTypes.length.
        layoutType = this.layoutTypes[currentLevel - 1];
        int offset;
        if (layoutType != 1) {
            offset = 0;
        } else {
            offset = 2;
        }
        menuOffset = -11 + offset;
        for (int k = 0; k < this.colorCounts.length; k++) {
            this.colorCounts[k] = 0;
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
                this.cellFilled[col][row] = true;
                // This maps the inner cell to a row-major index into the 11x11 layout. For
                // example, col 4 and row 3 give 2 + 11*1 = 13, and the last cell (12,12) gives
                // 120.
                int index = col - 2 + 11 * (row - 2);
                this.cells[col][row].encodeFrame(cellValues[layout[index]]);
                this.cells[col][row].angle = this.cellAngles[col - 2][row - 2];
                // The tens digit of the cell code is used as the color. For example, a code of
                // 3650 gives color 5. Only colors 1..8 are counted, one flag per color in
                // colorCounts.
                int color = cellValues[layout[index]] / 10 % 10;
                if ((color >= 1) && (color <= 8)) {
                    this.colorCounts[color - 1]++;
                }
            }
        }

        // The layout snapshot holds 121 cell entries followed by the per-type weights, so the
        // weights start at offset 121. typeEnabled is only ever set to true here and never
        // cleared between levels.
        System.arraycopy(layout, 121, this.typeWeights, 0, this.typeWeights.length);
        for (int k = 0; k < this.typeWeights.length; k++) {
            if (this.typeWeights[k] != 0) {
                this.typeEnabled[k] = true;
            }
        }

        // activeCount is the number of distinct colors actually present on the board.
        this.activeCount = 0;
        for (int k = 0; k < this.colorCounts.length; k++) {
            if (this.colorCounts[k] != 0) {
                this.activeCount++;
            }
        }

        for (int row = 2; row < 13; row++) {
            for (int col = 2; col < 13; col++) {
                // The mask 120 (0x78) reads bits 3..6 as the color, and the mask 896 (0x380) reads
                // bits 7..9 as the type. A color of 9 or a type of 7 marks a cell whose value is
                // randomized at load.
                int color = PuzzleGame.extractBits(this.cells[col][row].valueCode, 120);
                int type = PuzzleGame.extractBits(this.cells[col][row].valueCode, 896);
                if ((color != 9) && (type != 7)) {
                    continue;
                }
                if (color == 9) {
                    color = this.nextCode() / 10;
                }
                if (type == 7) {
                    // pick a random enabled type, weighted by the level's type weights
                    int total = 0;
                    for (int k = 0; k < this.typeEnabled.length; k++) {
                        if (this.typeEnabled[k]) {
                            total += this.typeWeights[k];
                        }
                    }

                    // This is a weighted pick. With enabled weights of 2 and 3, total is 5, and a
                    // roll in 0..1 gives type 1 while a roll in 2..4 gives type 2. sum starts at
                    // -1 so that the comparison >= lands on the correct bucket. If total is 0, the
                    // result depends on how nextRandomBelow handles zero.
                    type = nextRandomBelow(total);
                    int sum = -1;
                    for (int k = 0; k < this.typeEnabled.length; k++) {
                        if (this.typeEnabled[k]) {
                            sum += this.typeWeights[k];
                            if (sum >= type) {
                                type = k + 1;
                                break;
                            }
                        }
                    }
                }
                // This clears the color field (bits 3..6), the type field (bits 7..9), and the
                // two derived fields at bits 23..26 and 27..30 before they are rewritten.
                this.cells[col][row].valueCode &= 0xf87fffff;
                this.cells[col][row].valueCode &= 0x87ffffff;
                this.cells[col][row].valueCode &= 0xffffff87;
                this.cells[col][row].valueCode &= 0xfffffc7f;
                this.cells[col][row].valueCode |= type << 7;
                // Type 6 cells always store a color of 0, and their derived fields are fixed at
                // color 8 and type 6.
                if (type == 6) {
                    color = 0;
                }
                this.cells[col][row].valueCode |= color << 3;
                if (type != 6) {
                    color--;
                } else {
                    type = 6;
                    color = 8;
                }
                // The bits 23..26 field holds the color minus one for ordinary types. A color of
                // 0 would give -1 here and spill into the upper bits.
                this.cells[col][row].valueCode |= color << 23;
                this.cells[col][row].valueCode |= type << 27;
            }
        }

        int startRow;
        if (layoutType == 1) {
            // For layout type 1, the focus row is taken from the integer part of cell (0,1)'s
            // fixed-point posY, plus 3 and the current row shift.
            startRow = (this.cells[0][1].posY >> 16) + 3 + this.clearTicks;
        } else {
            startRow = baseRow;
        }
        focusRow = startRow;
        focusPos = startRow << 16;
        // Level 30 marks random plain cells as markedTargets. A plain cell has a color, kind 0 and
        // type 0. At most markedTargets.length cells are marked, and never more than the
        // number found.
        if (currentLevel == 30) {
            int found = 0;
            PuzzleGame candidates[] = new PuzzleGame[225];
            for (int row = 2; row < 13; row++) {
                for (int col = 2; col < 13; col++) {
                    int type = PuzzleGame.extractBits(this.cells[col][row].valueCode, 896);
                    int color = PuzzleGame.extractBits(this.cells[col][row].valueCode, 120);
                    int kind = PuzzleGame.extractBits(this.cells[col][row].valueCode, 7);
                    if ((color != 0) && (kind == 0) && (type == 0)) {
                        candidates[found] = this.cells[col][row];
                        found++;
                    }
                }
            }

            for (int k = 0; k < (this.markedTargets.length > found ? found : this.markedTargets.length); k++) {
                int pick = nextRandomBelow(found);
                // Entries already chosen are set to null, so this loop rerolls until it hits an
                // unused one. It always terminates because k never reaches found.
                for (; candidates[pick] == null; pick = nextRandomBelow(found)) {
                    ;
                }
                // This rewrites the fields at bits 15..18 and 19..22 of the chosen target, setting
                // the first to color - 1 and the second to 7. Bits 23..26 are ORed with color - 1
                // without being cleared first.
                candidates[pick].valueCode &= 0xfff87fff;
                candidates[pick].valueCode &= 0xff87ffff;
                int color = PuzzleGame.extractBits(candidates[pick].valueCode, 120);
                candidates[pick].valueCode |= (color - 1) << 15;
                candidates[pick].valueCode |= 7 << 19;
                candidates[pick].valueCode |= color - 1 << 23;
                candidates[pick].valueCode |= 2;
                this.setState(2, candidates[pick]);
                candidates[pick] = null;
            }
        }
        this.tipIndex = 0;
        for (int k = 0; k < this.pendingTips.length; k++) {
            this.pendingTips[k] = -1;
        }

        boolean hasTips = false;
        int index;
        // If no entry matches, index ends equal to tipLevels.length and hasTips stays false, so
        // levelTips is never read with that index.
        for (index = 0; index < tipLevels.length; index++) {
            if (tipLevels[index] == currentLevel) {
                hasTips = true;
                break;
            }
        }

        if (hasTips) {
            // A level with several tips has them copied into pendingTips, which has room for only
            // 4 entries. The last tip is shown first, and tipIndex is then counted down in
            // onCommand to show the earlier ones in turn.
            if (levelTips[index].length > 1) {
                for (int k = 0; k < levelTips[index].length; k++) {
                    this.pendingTips[k] = levelTips[index][k];
                }

                this.tipIndex = (byte) (levelTips[index].length - 1);
                showTip(this.pendingTips[levelTips[index].length - 1]);
            } else {
                showTip(levelTips[index][0]);
            }
        }
        this.dirtyFlags = 22;
        // When the streak flag is set on a later background index, the state is saved and the
        // screen switches to state 12 instead of play state 0.
        if ((PuzzleGame.streak == 1) && (PuzzleGame.levelIndex(currentLevel) > 1)) {
            PuzzleGame.streak = 0;
            ObrBT.instance.loader.saveState();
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
            case 1:
                this.bonusSlots[0] = 'a';
                this.bonusSlots[1] = 'b';
                break;

            case 2:
            case 3:
                this.bonusSlots[0] = 'o';
                this.bonusSlots[1] = '\177';
                this.bonusSlots[2] = '\200';
                this.bonusSlots[3] = 'q';
                break;

            default:
                break;
        }
        this.centreMeter = 0;
        this.idleTicks = 0;
        this.cycleIndex = 0;
        if (this.bonusCount != 3) {
            this.bonusEnabled = false;
        } else {
            this.bonusEnabled = true;
        }
        // Chain references are cleared up to the old length before the count is reset, so that no
        // stale pieces remain reachable.
        for (int k = 0; k < this.chainLength; k++) {
            this.chain[k] = null;
        }

        this.chainLength = 0;
        // Hand sizes are indexed by level number minus one, the same as layoutTypes.
        this.handPiece.selectedLevel = PuzzleGame.handSizes[currentLevel - 1];
        this.handPiece.refillHand();
        int next = this.handPiece.nextValue();
        this.cursor.valueCode = next;
        // The order matters here. The first piece of the hand sequence is placed in the cursor and
        // shown on the board, and only after that are the path and route computed.
        this.board.setValue(this.cursor.getCode());
        this.planPath();
        this.buildRoute();
        this.alignY = tileToFixed(11) >> 16;
        this.popupY = (tileToFixed(12) >> 16) - 2;
        loadScreen(0);
    }

    /**
     * Key codes are MIDP values. -6 and -7 are the left and right soft keys, and 35 and 48..57 are
     * '#' and the digits '0'..'9'. Game actions are 2 for up/left, 5 for right/down and 8 for
     * fire.
     */
    protected final void onCommand(int key) {
        int action = GameScreen.lastGameAction;
        int current = this.state;
        // In the end and message states (8..11 and 13), the right soft key opens the menu (state
        // 1). The current state is remembered in nextState so the menu can return to it.
        if ((current >= 8 && current <= 11 || current == 13) && key == -7) {
            this.nextState = current;
            this.setState(1, 0);
        } else if (current < 9 || current > 11) {
            if (current != 12) {
                this.animFrame = 0;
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
                                case 0:
                                    cheatsActive = !cheatsActive;
                                    System.out.println("Cheat code: activation");
                                    break;

                                case 1:
                                    showFps = !showFps;
                                    System.out.println("Cheat code: fps");
                                    break;

                                case 2:
                                    showHeap = !showHeap;
                                    System.out.println("Cheat code: heap");
                                    break;

                                case 3:
                                    System.out.println("Cheat code: win level");
                                    updateScore();
                                    break;

                                case 4:
                                    this.state = 9;
                                    System.out.println("Cheat code: lose level");
                                    break;

                                case 5:
                                    // Case 5 jumps to level 31 and then falls through to also add
                                    // 3 sure shots.
                                    this.state = 13;
                                    currentLevel = 31;
                                    unlockedLevel = 31;
                                    // falls through to case 6
                                case 6:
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

                    // The debug digit keys only work while cheatsActive has been toggled on by cheat 0.
                    if (cheatsActive) {
                        if (key == GameScreen.KEY_NUM7) {
                            this.score += 10000;
                            this.dirtyFlags |= 0x10;
                            return;
                        }
                        if (key == GameScreen.KEY_NUM0) {
                            this.handPiece.addChild(null);
                            this.dirtyFlags |= 4;
                            return;
                        }
                        if (key == GameScreen.KEY_NUM1) {
                            this.board.parent.encodeFrame(nextCode());
                            this.dirtyFlags |= 0x10;
                            return;
                        }
                        if (key == GameScreen.KEY_NUM3) {
                            // This keeps the color and moves the current piece to the next type,
                            // wrapping modulo 6. For example, color 2 with type 5 gives 20 +
                            // 3000 + 0 = 3020.
                            int value = PuzzleGame.extractBits(this.board.parent.valueCode, 120) * 10
                                    + (3000 + (PuzzleGame.extractBits(this.board.parent.valueCode, 896) + 1) % 6 * 100);
                            this.board.parent.encodeFrame(value);
                            this.planPath();
                            return;
                        }
                        if (key == GameScreen.KEY_NUM9) {
                            this.board.parent.encodeFrame(3600);
                            this.planPath();
                            return;
                        }
                    }
                    // Any fire or direction key first commits pending moves and forgets the
                    // nearest cell.
                    if ((action == GameScreen.FIRE) || (action == GameScreen.LEFT) || (action == GameScreen.RIGHT)) {
                        commitMoves(true);
                        this.nearestCell = null;
                    }
                    if (key == -7) {
                        this.setState(1, 0);
                        return;
                    }
                    // An open dialog swallows fire and direction keys. Fire or the left soft key
                    // closes it and recalculates the path.
                    if (!this.tipShown && (this.dialogLines != null)
                            && ((key == -6) || (action == GameScreen.FIRE) || (action == GameScreen.LEFT) || (action == GameScreen.RIGHT))) {
                        if ((key == -6) || (action == GameScreen.FIRE)) {
                            this.animFrame = 0;
                            this.planPath();
                            this.dialogLines = null;
                            this.dirtyFlags |= 0x10;
                            return;
                        }
                        if ((action == GameScreen.FIRE) || (action == GameScreen.LEFT) || (action == GameScreen.RIGHT)) {
                            return;
                        }
                    }
                    // Tips step back through pendingTips, one entry per confirm, until index 0. A
                    // final confirm then closes the tip.
                    if (this.tipShown) {
                        if (this.tipIndex != 0) {
                            if ((key != -6) && (action != GameScreen.FIRE)) {
                                return;
                            }
                            this.tipIndex--;
                            showTip(this.pendingTips[this.tipIndex]);
                            return;
                        }
                        if ((key != -6) && (action != GameScreen.FIRE)) {
                            return;
                        }
                        this.animFrame = 0;
                        this.planPath();
                        this.tipShown = false;
                        this.tipLines = null;
                        return;
                    }
                    if (!this.flyerMoving && !this.shotFlying && !this.bonusAwarded && !this.resolving && !this.turning
                            && this.aimMode == 0) {
                        switch (action) {
                            case GameScreen.LEFT:
                            case GameScreen.RIGHT:
                                if (action == GameScreen.LEFT) {
                                    this.holdTicks = 0;
                                    this.heldKey = -3;
                                    this.stateTicks = 0;
                                    // Because stateTicks was just set to 0, the scroll step here is
                                    // always 2287 * 1. heldKey selects the direction, -3 for up and
                                    // -4 for down.
                                    this.board.adjustScroll(2287 * (this.stateTicks / 5 + 1), this.heldKey);
                                    this.planPath();
                                    break;
                                }
                                this.holdTicks = 0;
                                this.heldKey = -4;
                                this.stateTicks = 0;
                                this.board.adjustScroll(2287 * (this.stateTicks / 5 + 1), this.heldKey);
                                this.planPath();
                                break;

                            default:
                                break;
                        }
                        if (action == GameScreen.FIRE) {
                            this.hitSoundPlayed = false;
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
                                PuzzleGame waypoint = this.path[k];
                                this.pathX[k] = waypoint.originX;
                                this.pathY[k] = waypoint.scrollY;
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

                            this.pathTravel = 0;
                            this.comboTimer = 0;
                            int type;
                            // The board's type is read only when its bits 12..14 are zero.
                            // Otherwise the type is treated as 0.
                            if (PuzzleGame.extractBits(this.board.parent.valueCode, 28672) == 0) {
                                type = PuzzleGame.extractBits(this.board.parent.getCode(), 896);
                            } else {
                                type = 0;
                            }
                            this.cursor.valueCode = this.board.pollValue();
                            // A type 5 piece does not consume the next piece from the hand.
                            if (type != 5) {
                                int next = this.handPiece.nextValue();
                                this.board.setValue(next);
                            }
                            this.shotFlying = true;
                            this.dirtyFlags |= 4;
                        }
                    } else if (this.aimMode == 0 && !this.flyerMoving) {
                        switch (action) {
                            case GameScreen.LEFT:
                            case GameScreen.RIGHT:
                                if (action == GameScreen.LEFT) {
                                    this.holdTicks = 0;
                                    this.heldKey = -3;
                                    this.stateTicks = 0;
                                    this.board.adjustScroll(2287 * (this.stateTicks / 5 + 1), this.heldKey);
                                    break;
                                }
                                this.holdTicks = 0;
                                this.heldKey = -4;
                                this.stateTicks = 0;
                                this.board.adjustScroll(2287 * (this.stateTicks / 5 + 1), this.heldKey);
                                break;

                            default:
                                break;
                        }
                    }
                } else if ((this.state >= 1) && (this.state <= 6)) {
                    int selected = Assets.selectedIndex(action);
                    switch (this.state) {
                        case 1:
                            if (key != -7) {
                                if ((action != GameScreen.FIRE) && (key != -6)) {
                                    break;
                                }
                                // Menu items map to target states from 2 upward. Item 0 resumes
                                // play, item 2 toggles music, and items 1 and 4 save the selection
                                // in bit slot 0 so that the Back key can restore it.
                                int target = 2 + selected;
                                switch (target) {
                                    case 2:
                                        if (this.nextState == 0) {
                                            this.setState(0, 0);
                                        } else {
                                            this.setState(this.nextState, 0);
                                        }
                                        this.nextState = 0;
                                        break;

                                    case 3:
                                    case 6:
                                        this.setBits(0, selected);
                                        this.setState(target, 0);
                                        this.menuDirty = false;
                                        break;

                                    case 4:
                                        if (!host.music.active) {
                                            host.music.enableTracks();
                                            host.music.playTrack(3, false);
                                        } else {
                                            host.music.disableTracks();
                                        }
                                        Assets.setMusicChecked(host.music.active);
                                        break;

                                    case 5:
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

                        case 3:
                            if ((key != -6) && (action != GameScreen.FIRE)) {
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

                        case 5:
                            if (key == -7) {
                                this.setState(1, this.getBits(0));
                            }
                            break;

                        case 6:
                            if ((key != -6) && (action != GameScreen.FIRE)) {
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
                            host.music.playTrack(0, true);
                            break;

                        default:
                            break;
                    }
                }
                if (this.state == 22 && ((key == -6) || (action == GameScreen.FIRE))) {
                    this.setState(0, 0);
                    return;
                }
                // In state 20, confirming in mode 1 switches to mode 2 and shows state 23.
                // Otherwise it goes to state 21.
                if (this.state != 20) {
                    if (this.state == 23 && ((key == -6) || (action == GameScreen.FIRE))) {
                        this.setState(21, 0);
                        return;
                    }
                    if (this.state == 21) {
                        // From state 21, mode 2 moves on to mode 3 and global state 1, and any
                        // other mode goes to global state 4.
                        if (((key == -6) || (action == GameScreen.FIRE)) && (PuzzleGame.mode == 2)) {
                            PuzzleGame.mode = 3;
                            GameScreen.pendingState = 1;
                            host.music.playTrack(0, true);
                            return;
                        }
                        if ((key == -6) || (action == GameScreen.FIRE)) {
                            GameScreen.pendingState = 4;
                            return;
                        }
                    }
                } else if ((key == -6) || (action == GameScreen.FIRE)) {
                    if (PuzzleGame.mode == 1) {
                        PuzzleGame.mode = 2;
                        this.setState(23, 0);
                        return;
                    }
                    this.setState(21, 0);
                    return;
                }
            } else if ((key == -6) || (action == GameScreen.FIRE)) {
                System.gc();
                this.dirtyFlags = 28;
                this.state = 0;
                return;
            }
        }
    }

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
                    // bonusCount, centreMeter of at least 5 and state 0.
                    if ((bonusCount >= 0) && (centreMeter >= 5) && (state == 0)) {
                        idleTicks++;
                        if (idleTicks >= 3) {
                            idleTicks = 0;
                            meterBlink = !meterBlink;
                        }

                    }

                    // The idle counter runs only while nothing else is in progress. Any pending
                    // effect, resolution, rotation or aim phase resets it, so commitMoves and the
                    // hint below fire only after uninterrupted idle ticks.
                    if ((state != 0) || (bonusAwarded) || (resolving) || (turning) || (aimMode != 0)) {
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
                            int shell = PuzzleGame.extractBits(nearestCell.getCode(), 28672);
                            int treasure = PuzzleGame.extractBits(nearestCell.getCode(), 3072);
                            int kind = PuzzleGame.extractBits(nearestCell.getCode(), 7);
                            if ((shell == 0) && (treasure == 0) && (kind == 0)) {
                                visited[nearestCell.spawnX][nearestCell.spawnY] = true;
                                nearestCell.jumping = true;
                            }

                            for (i = 0; i < neighbors.length; i++) {
                                if (neighbors[i] != null) {
                                    shell = PuzzleGame.extractBits(neighbors[i].getCode(), 28672);
                                    treasure = PuzzleGame.extractBits(neighbors[i].getCode(), 3072);
                                    kind = PuzzleGame.extractBits(neighbors[i].getCode(), 7);
                                    // Neighbours get the same zero-field test, and must also be
                                    // inactive and hold a non-zero valueCode. neighborsOf may
                                    // return null entries, so each one is checked first.
                                    if ((!neighbors[i].active) && (neighbors[i].valueCode != 0) && (shell == 0) && (treasure == 0) && (kind == 0)) {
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
                            // aimTicks counts ticks of the aim phase. In cases 0 and 1 it paces
                            // the launch: one step every 3 ticks, for up to routeA.length * 3
                            // ticks.
                            aimTicks++;

                            switch (bonusCount) {
                                case 0:
                                case 1: {
                                    boolean abort = false;
                                    int itr = 0;
                                    // Each table entry packs a grid cell as col + 15 * row. For
                                    // example 97 gives column 97 % 15 = 7 and row 97 / 15 = 6. The
                                    // shift waits until no ball and no table cell still has a
                                    // pendingMove.
                                    for (itr = 0; itr < routeA.length; itr++) {
                                        int i1 = routeA[itr] % 15;
                                        int j1 = routeA[itr] / 15;
                                        int i2 = routeB[itr] % 15;
                                        int j2 = routeB[itr] / 15;
                                        int k2 = routeC[itr] % 15;
                                        int l2 = routeC[itr] / 15;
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
                                        aimTicks = 0;
                                        routeADone = false;
                                        routeBDone = false;
                                        routeCDone = false;
                                        i = routeA[0] % 15;
                                        j = routeA[0] / 15;
                                        // Before a cell is overwritten, its current position and
                                        // state are copied to posX/posY and the spare fields. The
                                        // next cell in the chain reads from those copies, so this
                                        // copy must come before the valueCode assignment.
                                        cells[i][j].posX = cells[i][j].selectedLevel;
                                        cells[i][j].posY = cells[i][j].frameIndex;
                                        cells[i][j].savedCode = cells[i][j].valueCode;
                                        cells[i][j].savedMode = cells[i][j].animMode;
                                        cells[i][j].savedCycle = cells[i][j].cycle;
                                        cells[i][j].savedTick = cells[i][j].animTick;
                                        cells[i][j].valueCode = ballA.valueCode;
                                        cells[i][j].animMode = 0;
                                        // If the head cell was empty, the ball simply fills it and
                                        // nothing further is pushed.
                                        if (cells[i][j].savedCode != 0) {
                                            for (int k = 1; k < routeA.length; k++) {
                                                i = routeA[k] % 15;
                                                j = routeA[k] / 15;
                                                int k1 = routeA[(k - 1)] % 15;
                                                int l1 = routeA[(k - 1)] / 15;
                                                cells[i][j].posX = cells[i][j].selectedLevel;
                                                cells[i][j].posY = cells[i][j].frameIndex;
                                                cells[i][j].savedCode = cells[i][j].valueCode;
                                                cells[i][j].savedMode = cells[i][j].animMode;
                                                cells[i][j].savedCycle = cells[i][j].cycle;
                                                cells[i][j].savedTick = cells[i][j].animTick;
                                                // The value comes from the predecessor's spare copy,
                                                // not its live field, because the predecessor has
                                                // already been overwritten in this pass.
                                                cells[i][j].valueCode = cells[k1][l1].savedCode;
                                                cells[i][j].animMode = cells[k1][l1].savedMode;
                                                cells[i][j].cycle = cells[k1][l1].savedCycle;
                                                cells[i][j].animTick = cells[k1][l1].savedTick;
                                                // Breaks after filling a cell that was previously
                                                // empty. Cells further along the table keep their
                                                // contents.
                                                if (cells[i][j].savedCode == 0)
                                                    break;
                                            }
                                        }
                                        i = routeB[0] % 15;
                                        j = routeB[0] / 15;
                                        cells[i][j].posX = cells[i][j].selectedLevel;
                                        cells[i][j].posY = cells[i][j].frameIndex;
                                        cells[i][j].savedCode = cells[i][j].valueCode;
                                        cells[i][j].savedMode = cells[i][j].animMode;
                                        cells[i][j].savedCycle = cells[i][j].cycle;
                                        cells[i][j].savedTick = cells[i][j].animTick;
                                        cells[i][j].valueCode = ballB.valueCode;
                                        cells[i][j].animMode = 0;
                                        if (cells[i][j].savedCode != 0) {
                                            for (int k = 1; k < routeB.length; k++) {
                                                i = routeB[k] % 15;
                                                j = routeB[k] / 15;
                                                int k1 = routeB[(k - 1)] % 15;
                                                int l1 = routeB[(k - 1)] / 15;
                                                cells[i][j].posX = cells[i][j].selectedLevel;
                                                cells[i][j].posY = cells[i][j].frameIndex;
                                                cells[i][j].savedCode = cells[i][j].valueCode;
                                                cells[i][j].savedMode = cells[i][j].animMode;
                                                cells[i][j].savedCycle = cells[i][j].cycle;
                                                cells[i][j].savedTick = cells[i][j].animTick;
                                                cells[i][j].valueCode = cells[k1][l1].savedCode;
                                                cells[i][j].animMode = cells[k1][l1].savedMode;
                                                cells[i][j].cycle = cells[k1][l1].savedCycle;
                                                cells[i][j].animTick = cells[k1][l1].savedTick;
                                                if (cells[i][j].savedCode == 0)
                                                    break;
                                            }
                                        }
                                        i = routeC[0] % 15;
                                        j = routeC[0] / 15;
                                        cells[i][j].posX = cells[i][j].selectedLevel;
                                        cells[i][j].posY = cells[i][j].frameIndex;
                                        cells[i][j].savedCode = cells[i][j].valueCode;
                                        cells[i][j].savedMode = cells[i][j].animMode;
                                        cells[i][j].savedCycle = cells[i][j].cycle;
                                        cells[i][j].savedTick = cells[i][j].animTick;
                                        cells[i][j].valueCode = ballC.valueCode;
                                        cells[i][j].animMode = 0;
                                        if (cells[i][j].savedCode != 0) {
                                            for (int k = 1; k < routeC.length; k++) {
                                                i = routeC[k] % 15;
                                                j = routeC[k] / 15;
                                                int k1 = routeC[(k - 1)] % 15;
                                                int l1 = routeC[(k - 1)] / 15;
                                                cells[i][j].posX = cells[i][j].selectedLevel;
                                                cells[i][j].posY = cells[i][j].frameIndex;
                                                cells[i][j].savedCode = cells[i][j].valueCode;
                                                cells[i][j].savedMode = cells[i][j].animMode;
                                                cells[i][j].savedCycle = cells[i][j].cycle;
                                                cells[i][j].savedTick = cells[i][j].animTick;
                                                cells[i][j].valueCode = cells[k1][l1].savedCode;
                                                cells[i][j].animMode = cells[k1][l1].savedMode;
                                                cells[i][j].cycle = cells[k1][l1].savedCycle;
                                                cells[i][j].animTick = cells[k1][l1].savedTick;
                                                if (cells[i][j].savedCode == 0)
                                                    break;
                                            }
                                        }
                                        // Bit 2 of dirtyFlags is set after a bulk change of cell
                                        // contents. The aim phase then ends. planPath runs only if
                                        // checkEnd reports the game is not over; otherwise the
                                        // tick returns at once.
                                        dirtyFlags |= 2;
                                        centreMeter = 0;
                                        aimMode = 0;
                                        if (!checkEnd()) {
                                            planPath();
                                        } else
                                            return;
                                    } else if ((aimTicks % 3 == 0) && (aimTicks < routeA.length * 3)) {
                                        itr = aimTicks / 3;
                                        i = routeA[itr] % 15;
                                        j = routeA[itr] / 15;
                                        int i1 = routeB[itr] % 15;
                                        int j1 = routeB[itr] / 15;
                                        int k1 = routeC[itr] % 15;
                                        int l1 = routeC[itr] / 15;
                                        // Once a table reaches an empty cell, its latch
                                        // (routeADone, routeBDone or routeCDone) is set, and no
                                        // later cell in that table gets a launch velocity this
                                        // round.
                                        if ((!routeADone) && (cells[i][j].valueCode != 0)) {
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
                                            routeADone = true;
                                        if ((!routeBDone) && (cells[i1][j1].valueCode != 0)) {
                                            cells[i1][j1].timer = 0;
                                            if (itr % 2 != 0) {
                                                cells[i1][j1].velocityX = leftFrameB;
                                                cells[i1][j1].velocityY = leftFrameD;
                                            } else {
                                                cells[i1][j1].velocityX = leftFrameA;
                                                cells[i1][j1].velocityY = leftFrameC;
                                            }
                                        } else
                                            routeBDone = true;
                                        if ((!routeCDone) && (cells[k1][l1].valueCode != 0)) {
                                            cells[k1][l1].timer = 0;
                                            if (itr % 2 == 0) {
                                                cells[k1][l1].velocityX = rightFrameA;
                                                cells[k1][l1].velocityY = rightFrameC;
                                            } else {
                                                cells[k1][l1].velocityX = rightFrameB;
                                                cells[k1][l1].velocityY = 0;
                                            }
                                        } else {
                                            routeCDone = true;
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    // In case 2 aimTicks ends the phase at exactly 63 ticks. At
                                    // tick 9 the chosen actors are switched to state 8, a while
                                    // before they are re-encoded and released.
                                    if (aimTicks == 63) {
                                        for (i = 0; i < markedTargets.length; i++) {
                                            if (markedTargets[i] != null) {
                                                // Three bit groups of valueCode are cleared first. The
                                                // OR below then cannot mix with old contents.
                                                markedTargets[i].valueCode &= ~0x78000;
                                                markedTargets[i].valueCode &= ~0x780000;
                                                markedTargets[i].valueCode &= ~0x7800000;
                                                int color = PuzzleGame.extractBits(markedTargets[i].valueCode, 120);
                                                // Shift binds looser than minus, so this is (color -
                                                // 1) << 15. With color = 3 the field gets 2.
                                                markedTargets[i].valueCode |= (color - 1 << 15);
                                                markedTargets[i].valueCode |= (7 << 19);
                                                markedTargets[i].valueCode |= (color - 1 << 23);
                                                markedTargets[i].valueCode |= 2;
                                                setState(2, markedTargets[i]);
                                                // Each slot is nulled after release, so the array is
                                                // empty for the next selection in case 2.
                                                markedTargets[i] = null;
                                            }
                                        }

                                        aimTicks = 0;
                                        dirtyFlags |= 2;
                                        centreMeter = 0;
                                        aimMode = 0;
                                        planPath();
                                    } else if (aimTicks == 9) {
                                        for (i = 0; i < markedTargets.length; i++)
                                            if (markedTargets[i] != null)
                                                setState(8, markedTargets[i]);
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
                                // The path arrays are sized from pathLength as planPath left it,
                                // and pathDist[0] stays 0. For i > 0, pathDist[i] adds the scaled
                                // step length to pathDist[i - 1], so the last entry is the total
                                // length.
                                pathX = new int[pathLength];
                                pathY = new int[pathLength];
                                pathDist = new int[pathLength];
                                for (; i < pathLength; i++) {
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

                                pathTravel = 0;
                                comboTimer = 0;
                                // The cursor takes the board's pending value and the board is
                                // refilled from handPiece. The order matters because pollValue
                                // reads the value before setValue replaces it.
                                cursor.valueCode = board.pollValue();
                                int c = handPiece.nextValue();
                                board.setValue(c);
                                dirtyFlags |= 4;
                                shotFlying = true;
                            } else {
                                // Scrolling direction is chosen by which side of the target
                                // scrollY lies on. -3 and -4 are the same codes adjustScroll
                                // receives from heldKey.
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
                                centreMeter = 0;
                                dirtyFlags |= 2;
                                turnStep = 13725;
                                aimMode = 0;
                                aimCenter = 1;
                            }
                        }
                    }

                    if (!ghostMode) {
                        if (flyerMoving) {
                            // Cell indices from pixelToCell use the same col + 15 * row packing. A
                            // moving piece that leaves columns 2 to 13 or rows below 2 stops and
                            // starts resolution.
                            int c = pixelToCell(flightX >> 16, flightY >> 16);
                            if ((c % 15 > 13) || (c % 15 < 2) || (c / 15 < 2)) {
                                flyerMoving = false;
                                shooting = true;
                                resolving = true;
                            } else {
                                int q1 = pixelToCell(flightX >> 16, flightY >> 16);
                                flightX += flightVelX;
                                flightY += flightVelY;

                                // The position is stepped until it enters a different cell from
                                // q1. A whole cell may be crossed only if one step is larger than
                                // a cell.
                                for (c = pixelToCell(flightX >> 16, flightY >> 16);
                                     (c % 15 == q1 % 15) && (c / 15 == q1 / 15); c = pixelToCell(flightX >> 16, flightY >> 16)) {
                                    flightX += flightVelX;
                                    flightY += flightVelY;
                                }

                                // In layout type 2 the centre cell at (7, 7) is never hit. Any other
                                // non-empty cell inside the band is marked, finished and given an
                                // effect.
                                if (((layoutType != 2) || (c % 15 != 7) || (c / 15 != 7)) && (c % 15 <= 13) && (c % 15 >= 2) && (c / 15 >= 2) && (cells[(c % 15)][(c / 15)].getCode() != 0)) {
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
                            pathTravel -= 3276800;
                            comboTimer = pathTravel;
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
                                    showPopup(1);
                                    dirtyFlags |= 4;
                                } else if (cursor.valueCode != 0) {
                                    board.setValue(cursor.valueCode);
                                } else {
                                    board.setValue(2756264);
                                }
                                hasPreview = false;
                                dialogOpen = true;
                                resolving = true;
                                shooting = true;
                            } else {
                                interpolate(pathTravel);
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
                                                    showPopup(q1);
                                                    if (q1 != 1) {
                                                        PuzzleGame h = handPiece;
                                                        PuzzleGame parent = board.parent;
                                                        if (parent.getCode() != 0) {
                                                            // Walks handPiece.children from frameIndex - 2 down
                                                            // to 0. Each non-empty child moves one slot up,
                                                            // which frees slot 0 for the parent's old code. The
                                                            // walk runs high to low so no entry is overwritten
                                                            // before it is moved.
                                                            for (int rem = h.frameIndex - 2; rem >= 0; rem--) {
                                                                int code = PuzzleGame.extractBits(h.children[rem].getCode(), 896);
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

                        // After three ticks, a non-zero heldKey scrolls the board faster as
                        // stateTicks grows. For example stateTicks 10 gives a step of 4574 * 3.
                        if ((heldKey == -3) || (heldKey == -4)) {
                            holdTicks++;
                            if (holdTicks >= 3) {
                                board.adjustScroll(4574 * (stateTicks / 5 + 1), heldKey);
                                stateTicks++;
                                if ((!flyerMoving) && (!shotFlying) && (!bonusAwarded) && (!resolving) &&
                                        (!turning) && (aimMode == 0)) {
                                    life = true;
                                }
                            }
                        }

                        // A path is rebuilt only outside the active aim phases 2 to 4.
                        if (((life) || (aimCenter != 0)) &&
                                (aimMode < 2)) {
                            planPath();
                        }

                        if (resolving) {
                            boolean f = true;

                            // Resolution waits until every queued chain entry is empty. The queue
                            // is then cleared.
                            for (i1 = 0; i1 < chainLength; i1++) {
                                if (chain[i1].getCode() != 0) {
                                    f = false;
                                    break;
                                }
                            }
                            if (f) {
                                for (i1 = 0; i1 < chainLength; i1++) {
                                    chain[i1] = null;
                                }
                                if (shooting) {
                                    clearMarks();
                                    // Reachability is seeded from row 2 in normal modes and from
                                    // the centre cell in layout type 2. Every non-empty cell left
                                    // unmarked is then dropped.
                                    if (layoutType != 2) {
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
                                                            chargesEnded++;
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
                                chainLength = 0;
                                if (!bonusAwarded) {
                                    resolving = false;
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
                                            handPiece.refillHand();
                                            board.setValue(handPiece.nextValue());
                                            dirtyFlags |= 20;
                                            if (layoutType != 2) {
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
                                            if ((layoutType == 2) && (bonusAwarded)) {
                                                resolving = true;
                                                return;
                                            }
                                        }
                                        q1 = PuzzleGame.extractBits(board.parent.valueCode, 896);
                                        if ((!dialogOpen) && (PuzzleGame.extractBits(board.parent.valueCode, 120) != 0) &&
                                                (PuzzleGame.extractBits(board.parent.valueCode, 896) != 5) &&
                                                (colorCounts[PuzzleGame.extractBits(board.parent.valueCode, 120) - 1] == 0)) {
                                            int typeCode = q1 * 100;
                                            int hasToken = (q1 == 0 ? 0 : 1);
                                            board.parent.encodeFrame(typeCode + hasToken * 3000 + nextCode());
                                        }
                                        if ((!dialogOpen) && (handPiece.frameIndex > 0) &&
                                                (PuzzleGame.extractBits(handPiece.getFirstCode(), 120) != 0) &&
                                                (PuzzleGame.extractBits(handPiece.getFirstCode(), 896) != 5) &&
                                                (colorCounts[(PuzzleGame.extractBits(handPiece.getFirstCode(), 120) - 1)] == 0)) {
                                            handPiece.children[0].encodeFrame(nextCode());
                                            dirtyFlags |= 4;
                                        }

                                        // Mode 2 picks a rotation direction and the number of turns.
                                        // turns is always 1 or 2, because it indexes
                                        // turnDelays[turns - 1] below.
                                        if (layoutType == 2) {
                                            turns = 1;
                                            turnStep = 13725;
                                            dirtyFlags = 28;
                                            if (bonusCount >= 0) {
                                                // Direction is random, ±13725 per tick. bonusCount
                                                // cases 0, 2 and 3 weight turns toward 2 or 1.
                                                int turn = nextRandomBelow(2) == 0 ? 13725 : -13725;
                                                turnStep = turn;
                                                switch (bonusCount) {
                                                    case 0:
                                                        turns = 2;
                                                        break;
                                                    case 2:
                                                        turns = (nextRandomBelow(3) == 2 ? 2 : 1);
                                                        break;
                                                    case 3:
                                                        turns = (nextRandomBelow(3) == 2 ? 1 : 2);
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
                                                turning = true;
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
                                // Skips empty, landed and state-4/6 entries to find the next chain entry
                                // to process, one per tick.
                                while ((i1 < chainLength) &&
                                        ((chain[i1].getCode() == 0) || (chain[i1].landed) || (chain[i1].animMode == 4) || (chain[i1].animMode == 6)))
                                    i1++;
                                if (i1 != chainLength) {
                                    PuzzleGame piece = chain[i1];
                                    int q1x = PuzzleGame.extractBits(piece.getCode(), 896);
                                    if ((q1x != 0) && (PuzzleGame.extractBits(piece.getCode(), 896) != 6)) {
                                        if (PuzzleGame.extractBits(piece.getCode(), 896) == 2) {
                                            int q2;
                                            if (bonusCount == 0) {
                                                q2 = piece.spawnX + 15 * piece.spawnY;
                                                // Hitting any of these packed cells in bonusCount 0
                                                // counts toward continues. Three or more hits jump
                                                // straight to 6.
                                                if ((q2 == 97) || (q2 == 98) || (q2 == 113) || (q2 == 128) || (q2 == 127) || (q2 == 111)) {
                                                    centreMeter = 0;
                                                    continues++;
                                                    if (!hitSoundPlayed) {
                                                        host.music.playTrack(3, false);
                                                        hitSoundPlayed = true;
                                                    }
                                                }
                                                continues = (continues >= 3 ? 6 : continues);
                                            }
                                            PuzzleGame[] neighborCells = neighborsOf(piece.spawnX, piece.spawnY);
                                            for (int ni = 0; ni < neighborCells.length; ni++) {
                                                if (neighborCells[ni].getCode() != 0) {
                                                    PuzzleGame neighbor = neighborCells[ni];
                                                    int itr;
                                                    // The empty loop searches the queue. q2 is 1 when
                                                    // the neighbour is already queued, so it is not
                                                    // queued twice.
                                                    for (itr = 0; (itr < chainLength) &&
                                                            (neighbor != chain[itr]); itr++) {
                                                    }
                                                    if (itr !=
                                                            chainLength)
                                                        q2 = 1;
                                                    else {
                                                        q2 = 0;
                                                    }
                                                    if ((q2 == 0) && ((neighborCells[ni].spawnX != 7) || (neighborCells[ni].spawnY != 7))) {
                                                        if ((PuzzleGame.extractBits(neighborCells[ni].getCode(), 896) != 0) && (PuzzleGame.extractBits(neighborCells[ni].getCode(), 896) != 2)) {
                                                            visited[neighborCells[ni].spawnX][neighborCells[ni].spawnY] = true;
                                                            setState(4, neighborCells[ni]);
                                                        } else {
                                                            addScore(neighborCells[ni], 1);
                                                            // A neighbour is appended to chain without a bound
                                                            // check here. The queue holds 30 entries, as the
                                                            // clearing loop below shows.
                                                            chain[chainLength] = neighborCells[ni];
                                                            chainLength++;
                                                        }
                                                    }
                                                }
                                            }
                                            setState(6, piece);
                                        } else {
                                            visited[piece.spawnX][piece.spawnY] = true;
                                            applyEffect(piece, 1);
                                            bonusAwarded = true;
                                        }
                                        dirtyFlags |= 1;
                                    } else {
                                        visited[piece.spawnX][piece.spawnY] = true;
                                        setState(4, piece);
                                        dirtyFlags |= 1;
                                    }
                                }
                            }
                        }

                        int k1x;
                        if (turning) {
                            // The rotation waits turnDelays[turns - 1] ticks. All cells are first
                            // copied to spare fields, and then written to their rotated targets in
                            // a second pass, so no source is overwritten before it is read.
                            if (rotationTicks++ > turnDelays[(turns - 1)]) {
                                rotationTicks = 0;
                                turning = false;
                                for (i1 = 2; i1 < 13; i1++) {
                                    for (i1x = 2; i1x < 13; i1x++) {
                                        if (turnStep > 0)
                                            cells[i1x][i1].turnTarget = tileAt(i1x, i1, turns - 1);
                                        else
                                            cells[i1x][i1].turnTarget = tileAt(i1x, i1, 7 - turns - 2);
                                        cells[i1x][i1].savedCode = cells[i1x][i1].valueCode;
                                        cells[i1x][i1].savedMode = cells[i1x][i1].animMode;
                                        cells[i1x][i1].savedCycle = cells[i1x][i1].cycle;
                                        cells[i1x][i1].savedTick = cells[i1x][i1].animTick;
                                        cells[i1x][i1].savedCharges = cells[i1x][i1].charges;
                                    }
                                }

                                for (i1 = 2; i1 < 13; i1++)
                                    for (i1x = 2; i1x < 13; i1x++) {
                                        k1x = cells[i1x][i1].turnTarget;
                                        int k2 = k1x % 15;
                                        int l2 = k1x / 15;
                                        cells[k2][l2].valueCode = cells[i1x][i1].savedCode;
                                        cells[k2][l2].animMode = cells[i1x][i1].savedMode;
                                        cells[k2][l2].cycle = cells[i1x][i1].savedCycle;
                                        cells[k2][l2].animTick = cells[i1x][i1].savedTick;
                                        cells[k2][l2].charges = cells[i1x][i1].savedCharges;
                                    }

                                dirtyFlags |= 2;
                                planPath();
                                if (bonusCount >= 0) {
                                    if (aimMode == 3) {
                                        aimMode = 2;
                                    } else if ((centreMeter >= 5) && ((state < 8) || (state > 11))) {
                                        switch (bonusCount) {
                                            case 0:
                                                routeADone = false;
                                                routeBDone = false;
                                                routeCDone = false;
                                                aimTicks = -1;
                                                ballA.encodeFrame(nextCode());
                                                incrementCount(ballA);
                                                ballB.encodeFrame(nextCode());
                                                incrementCount(ballB);
                                                ballC.encodeFrame(nextCode());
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
                                                routeADone = false;
                                                routeBDone = false;
                                                routeCDone = false;
                                                aimTicks = -1;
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
                                                // Picks up to markedTargets.length distinct candidates
                                                // at random. A picked slot is nulled, so the retry
                                                // loop finds an unused one. This loop never ends if
                                                // l is 0.
                                                for (k1x = 0; k1x < (markedTargets.length <= l ?
                                                        markedTargets.length : l); k1x++) {
                                                    int h1;
                                                    for (h1 = nextRandomBelow(l); arr[h1] == null; h1 = nextRandomBelow(l)) {
                                                    }
                                                    markedTargets[k1x] = arr[h1];
                                                    arr[h1] = null;
                                                }
                                                aimTicks = -1;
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

                                        heldKey = 0;
                                        aimMode = 1;
                                        dirtyFlags |= 1;
                                    }
                                }
                            }

                            for (i1 = 2; i1 < 13; i1++) {
                                for (i1x = 2; i1x < 13; i1x++) {
                                    if ((i1x != 7) || (i1 != 7)) {
                                        if (cells[i1x][i1].getCode() != 0) {
                                            int angle = cells[i1x][i1].angle + turnStep;
                                            // Each non-centre cell sits on a circle of radius
                                            // distance around CELL_SIZE and BOARD_OFFSET. Its
                                            // angle is its stored angle plus the running turnStep.
                                            cells[i1x][i1].originX = PuzzleGame.fixedMul(cells[i1x][i1].distance, PuzzleGame.fixedSin(angle + 102943)) + CELL_SIZE;
                                            cells[i1x][i1].scrollY = PuzzleGame.fixedMul(cells[i1x][i1].distance, PuzzleGame.fixedSin(angle)) + BOARD_OFFSET;
                                        }
                                    }
                                }
                            }
                            // turnStep grows away from zero in the direction it already has.
                            turnStep += (turnStep >= 0 ? 6862 : -6862);
                        }

                        if (shotFlying) {
                            comboTimer = pathTravel;
                            pathTravel += 3276800;
                            if (interpolate(pathTravel)) {
                                i1 = 0;
                                shotFlying = false;
                                pathLength = 0;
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
                                            host.music.playTrack(3, false);
                                            hitSoundPlayed = true;
                                            centreMeter = -1;
                                            idleTicks = 0;
                                            continues++;
                                            break;
                                        }
                                    }
                                }
                                chainLength = 0;
                                // Clears all 30 queue slots, matching the queue's capacity.
                                for (i1 = 29; i1 >= 0; i1--) {
                                    chain[i1] = null;
                                }
                                // cycleIndex wraps at 16. Values 10 to 15 set centreMeter to 1 to
                                // 6, and reaching 15 disables the bonus cycle.
                                cycleIndex = (cycleIndex + 1) % 16;
                                if ((bonusEnabled) && (shotType != 5)) {
                                    if (cycleIndex > 9) {
                                        centreMeter = (cycleIndex - 9);
                                        if (cycleIndex == 15) {
                                            bonusEnabled = false;
                                        }
                                    } else {
                                        centreMeter = 0;
                                        idleTicks = 0;
                                    }
                                } else if (shotType != 5) {
                                    centreMeter++;
                                    centreMeter = (centreMeter <= 5 ? centreMeter : 5);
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
                                        int matchResult;
                                        // This condition reduces to shotType == 5 with no flag
                                        // bits. That case matches on the cursor itself because its
                                        // value was not placed into the grid.
                                        if ((shotType == 5) &&
                                                ((shotType != 5) || (PuzzleGame.extractBits(cursor.valueCode, 28672) == 0)))
                                            matchResult = handleMatch(cursor);
                                        else {
                                            matchResult = handleMatch(cells[q1][i2]);
                                        }
                                        dirtyFlags |= 1;
                                        // Match results 1 and 3 start resolution. Any non-zero
                                        // result ends the tick.
                                        if ((matchResult == 1) || (matchResult == 3)) {
                                            if (matchResult == 3)
                                                canDrop(cells[q1][i2]);
                                            shooting = true;
                                            resolving = true;
                                        }
                                        if (matchResult != 0)
                                            return;
                                    }
                                    boolean dropped = canDrop(cells[q1][i2]);
                                    i1x = 0;
                                    wildColor = -1;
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
                                            wildColor = PuzzleGame.extractBits(cArr[k1x].valueCode, 120);
                                            chainTotal = i1x
                                                    + countChain(cells[q1][i2]);
                                            // A chain adding exactly one cell removes the last
                                            // queued entry, so a single link does not count as a
                                            // match.
                                            if (chainTotal - i1x == 1) {
                                                chain[(chainLength - 1)] = null;
                                                chainLength--;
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
                                    // doubled bounces - 1 times; for example bounces 3 gives 300.
                                    if (i1x >= 2) {
                                        if ((bombInChain) || (shotType == 2)) {
                                            if ((shotType == 2) && (!hitSoundPlayed)) {
                                                host.music.playTrack(3, false);

                                                hitSoundPlayed = true;
                                            }
                                        } else {
                                            host.music.playTrack(4, false);
                                        }
                                        bombInChain = false;
                                        hitStreak++;
                                        i1 = score;
                                        int i4;
                                        if (hitStreak >= 3) {
                                            i4 = 100 + 50 * (hitStreak - 3);
                                        } else
                                            i4 = 0;
                                        score = (i1 + i4);
                                        i1 = 75;
                                        for (int i5 = 1; i5 < bounces; i5++)
                                            i1 <<= 1;
                                        score += (bounces == 0 ? 0 : i1);
                                        dirtyFlags |= 16;
                                        addScore(cells[q1][i2], i1x + 1);
                                        chain[chainLength] = cells[q1][i2];
                                        chainLength++;
                                    } else {
                                        // A miss resets the streak and unmarks every queued cell
                                        // before the queue is cleared.
                                        hitStreak = 0;
                                        for (i1 = 0; i1 < chainLength; i1++) {
                                            visited[chain[i1].spawnX][chain[i1].spawnY] = false;
                                            chain[i1] = null;
                                        }
                                        chainLength = 0;
                                        if (dropped)
                                            dirtyFlags |= 1;
                                        else {
                                            dirtyFlags |= 2;
                                        }
                                    }
                                    shooting = true;
                                    resolving = true;
                                } else {
                                    resolving = true;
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
                        stateTicks++;
                        // Every 18 ticks the ending advances: state 9 encodes and marks all cells,
                        // state 10 applies their effects and loads the next screen, and state 11
                        // sets music after 30 ticks.
                        if (stateTicks >= 18) {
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
                            stateTicks = 0;
                            state = 10;
                        }
                    } else {
                        if (state == 10) {
                            stateTicks++;
                            if (stateTicks >= 18) {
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
                                stateTicks = 0;
                                state = 11;
                            }

                        } else {
                            stateTicks++;
                            if (stateTicks >= 30) {
                                GameScreen.pendingState = 4;
                            }
                        }
                    }
                }
            } else {
                stateTicks++;
                // Toggles anchorAnimated every fourth tick, when stateTicks crosses a multiple of 4.
                if (((stateTicks + 1) / 4 != stateTicks / 4)) {
                    anchorAnimated = (!anchorAnimated);
                }

                if (stateTicks >= 30) {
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
                    stateTicks = 0;
                    state = 9;
                }
            }
        } else {
            if (winMusicPending) {
                if (host.music.allPlayersIdle()) {
                    host.music.playTrack(2, false);
                    winMusicPending = false;
                }
            }
            stateTicks++;
            // After 40 ticks the image is loaded. A failure is ignored and drawing still proceeds
            // before state 20 is set.
            if (stateTicks >= 40) {
                try {
                    Assets.graphicsSheet = new PuzzleGame("/graphics3.png");
                } catch (Exception ex) {
                }
                Assets.drawBackdrop(GameScreen.buffer.getGraphics());
                state = 20;
            }
        }
    }
}
