import java.util.Random;
import javax.microedition.lcdui.Image;

final class GameScreen2 extends PuzzleGame
{
    private static final int[] cellValues;
    public static final int CELL_SIZE;
    public static final int BOARD_OFFSET;
    private static int baseOffset = -6;
    private static int baseX = 6;
    private static int baseRow;
    private static int scrollX;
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
    private static int mode2;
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
    private static int[] menuItems;
    private static long randomSeed;
    private static int[] labelIds;
    private static int[][] levelPaths;
    public static int activeSlot;
    public static boolean soundOn;
    public static boolean paused;
    public static boolean cheatHeap;
    public static Image background;
    public static Image canonAltImage;
    static int animationThreshold;
    private int score;
    private int cursorY;
    private int coinCount;
    private int gemCount;
    private int bronzeCount;
    private PuzzleGame anchor;
    private boolean dirty;
    private boolean animating;
    private int hitX;
    private int hitY;
    private int hitFrame;
    private int counter;
    private int[] cheatBuffer = new int[5];
    private int cheatIndex;
    private int[] cheatStart = {35};
    private int[][] cellMap = {};
    private boolean dirty2;
    private byte[] messageText;
    private int packedPos;
    private int packedLength;
    private int delay;
    private int levelHeight;
    private int dividerY;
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
    private int nextState;
    private byte[][] frameData2;
    private byte[][] footerLines;
    private int headerX;
    private int headerY;
    private int headerStyle;
    private byte[] bufferA;
    private byte[] bufferB;
    private GameScreen host2;
    private PuzzleGame[] levelActors;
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
    private boolean[] buttonPressed = {false, false, false, false, false, false};
    private byte[] buttonTimers = new byte[6];
    private boolean autoFire;
    private int animFrame2;
    private int cycleIndex;
    private boolean bonusEnabled = true;
    private int aimMode;
    private int continues;
    private boolean needsRedraw2;
    private int carry;
    private int[] highScores;
    private int activeCount;
    private short[][] glyphRows;
    private int[][] cellIds;
    private PuzzleGame[][] cells;
    private boolean[][] cellFilled;
    private boolean[][] visited;
    private PuzzleGame cursor;
    private PuzzleGame ballA;
    private PuzzleGame ballB;
    private PuzzleGame ballC;
    private PuzzleGame extraPiece;
    private int hudIndex;
    private PuzzleGame[] path;
    private PuzzleGame[] enemies;
    private int bulletCount;
    private int enemyCount;
    private boolean shooting;
    private PuzzleGame nearestCell;
    private int dirtyFlags;
    private byte[] buffer;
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
    private int[] angleTable;
    private int[] colorTable;
    private int[] alphaTable;
    private boolean extraFlag;
    private boolean toggleFlag;
    private boolean bonusAwarded;
    private int bonusCount2;
    private int comboCount;
    private int comboTimer;
    private int multiplier;
    private int delay2;
    private int rotationTicks;
    private byte fadeMode;
    private int cellX;
    private int cellY;
    private int cycles;
    private int cyclesLeft;

    static {
        new Random();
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
        cellValues = decodeInts(309, "");
        GameScreen2.cellScale = PuzzleGame.fixedDiv(262144, 458752);
        GameScreen2.scrollXTile = tileToFixed(17) >> 16;
        GameScreen2.leftCol = GameScreen2.baseX;
        GameScreen2.focusRow = GameScreen2.baseRow;
        GameScreen2.bottomCol = GameScreen2.baseX + 107 + 9;
        GameScreen2.leftPx = GameScreen2.leftCol << 16;
        GameScreen2.focusPos = GameScreen2.focusRow << 16;
        GameScreen2.bottomPx = GameScreen2.bottomCol << 16;
        GameScreen2.endMarker = GameScreen2.scrollXTile << 16;
        int n2;
        if (GameScreen2.mode2 == 1) {
            n2 = 2;
        }
        else {
            n2 = 0;
        }
        GameScreen2.menuOffset = -11 + n2;
        CELL_SIZE = scaleFixed(7, 7);
        BOARD_OFFSET = tileToFixed(7);
        GameScreen2.menuItems = decodeInts(276, "");
        GameScreen2.background = null;
        GameScreen2.canonAltImage = null;
        GameScreen2.labelIds = decodeInts(279, "");
        GameScreen2.levelPaths = new int[][] {};
    }

    // Reads a length-prefixed run of chars starting at the given index as ints.
    public static int[] decodeInts(int n, final String s) {
        final char count = s.charAt(n);
        final int[] values = new int[count];
        int i = 0;
        n++;
        for (; i < count; i++) {
            values[i] = s.charAt(n);
            n++;
        }
        return values;
    }

    // Reads a length-prefixed run of chars starting at the given index as shorts.
    public static short[] loadShortTable(int n, final String s) {
        int i = 0;
        final char count = s.charAt(n);
        final short[] values = new short[count];
        n++;
        while (i < count) {
            values[i] = (short) s.charAt(n);
            i++;
            n++;
        }
        return values;
    }

    public static int tileToFixed(final int n) {
        return n * 9 + GameScreen2.baseOffset << 16;
    }

    // Linear congruential step with the same constants as java.util.Random.
    private static int nextRandomBits(final int n) {
        return (int)((GameScreen2.randomSeed = GameScreen2.randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL) >>> 17);
    }

    protected final void releaseImages() {
        GameScreen2.background = null;
        GameScreen2.canonAltImage = null;
        Scene.spriteSheet = null;
        Scene.boardTiles = null;
        Scene.fontSheet = null;
        System.gc();
    }

    private void setupLoad(final int n, final int n2, final int headerY, final int n3, final int headerStyle, final int n4, final int n5, final int n6) {
        this.headerX = 64;
        this.headerY = headerY;
        this.headerStyle = headerStyle;
        this.frameData2 = ObrBT.instance.scene.splitLines(n, 121, 0);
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

    protected final void onKeyPressed(final int n) {
        if (this.state != 13 && (this.state < 8 || this.state > 11)) {
            this.bannerCode = 0;
            this.flag = 0;
        }
    }

    public final void setJumping(final boolean b) {
        if (b) {
            final int state = this.state;
            if (state == 0 || state == 12 || state == 13 || (state >= 8 && state <= 11)) {
                this.nextState = state;
                this.setState(1, 0);
            }
        }
    }

    // Follows the glyph table n3 times, each entry pointing to the next row/column.
    private int tileAt(final int n, final int n2, final int n3) {
        final short n4 = this.glyphRows[n][n2];
        if (n3 != 0) {
            return this.tileAt(n4 % 15, n4 / 15, n3 - 1);
        }
        return n4;
    }

    public static int nextRandomBelow(final int n) {
        if ((n & -n) == n) {
            return (int)(n * (long)nextRandomBits(31) >> 31);
        }
        int i;
        int j;
        do {
            i = nextRandomBits(31);
            j = i % n;
        }
        while (i - j + (n - 1) < 0);
        return j;
    }

    public static int scaleFixed(final int n, final int n2) {
        if (n2 % 2 == 1) {
            return (n << 1) * 5 + 5 + GameScreen2.menuOffset << 16;
        }
        return (n << 1) * 5 + GameScreen2.menuOffset << 16;
    }
}
