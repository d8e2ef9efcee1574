final class GameScreen2 extends PuzzleGame {
    public static int SCREEN_ID;
    private static int spacing = 6;
    private static int dividerY;
    private static long randomSeed;
    public static int baseValue;
    public static boolean enabled;
    static int borderAlpha;
    private int rowLimit;
    private boolean dirty;
    private int selectedIndex;
    private int[] bonusSlots;
    private PuzzleGame[] childActors;
    private int[] childOffsets;
    private int screenState;
    private GameScreen host2;
    private PuzzleGame[] levelActors;
    private int[] pathStack = new int[4];
    private int rowOffset;
    private boolean dirty2;
    private int counter;
    private int[] colorTable;
    private short[][] glyphRows;
    private int[][] segments;
    private PuzzleGame[][] cellActors;
    private boolean[][] cellFlags;
    private boolean[][] cellMarks;
    private PuzzleGame parent;
    private PuzzleGame actorA;
    private PuzzleGame actorB;
    private PuzzleGame actorC;
    private PuzzleGame actorD;
    private int scale;
    private PuzzleGame[] spareActors;
    private PuzzleGame[] effectActors;
    private byte[] buffer;
    private int scrollY;
    private PuzzleGame board;
    private PuzzleGame targetActor;
    private int[] alphaTable;
    private int[] offsetTable;
    private int[] colorLight;
    private int[] colorDark;
    private int[] angleTable;
    private boolean dirty3;
    private boolean dirty4;
    private boolean dirty5;
    private int timer;
    private int elapsed;
    private byte lastKey;
    private int step;
    private int speed;

    public GameScreen2(GameScreen host, int variant) {
        selectedIndex = -1;
        bonusSlots = new int[]{-1, -1, -1, -1, -1, -1};
        childActors = new PuzzleGame[]{null, null, null, null, null, null, null, null};
        childOffsets = new int[1];
        levelActors = new PuzzleGame[20];
        spareActors = new PuzzleGame[20];
        effectActors = new PuzzleGame[30];
        buffer = new byte[]{};
        board = new PuzzleGame(this);
        this.targetActor = new PuzzleGame(this, false);
        alphaTable = new int[]{};
        offsetTable = new int[]{};
        colorLight = decodeInts(240,
                "");
        colorDark = decodeInts(261,
                "");
        angleTable = decodeInts(297,
                "");
        dirty2 = false;
        counter = 0;
        colorTable = decodeInts(252,
                "");
        glyphRows = new short[][]{decodeShorts(192,
                ""),
                decodeShorts(176,
                ""),
                decodeShorts(80,
                ""),
                decodeShorts(0,
                ""),
                decodeShorts(144,
                ""),
                decodeShorts(64,
                ""),
                decodeShorts(224,
                ""),
                decodeShorts(128,
                ""),
                decodeShorts(160,
                ""),
                decodeShorts(48,
                ""),
                decodeShorts(96,
                ""),
                decodeShorts(112,
                ""),
                decodeShorts(16,
                ""),
                decodeShorts(208,
                ""),
                decodeShorts(32,
                "")};
        segments = new int[][]{};
        cellActors = new PuzzleGame[15][15];
        cellFlags = new boolean[15][15];
        cellMarks = new boolean[15][15];
        actorA = null;
        actorB = null;
        actorC = null;
        actorD = null;
        scale = 65536;
        dirty3 = false;
        dirty4 = false;
        dirty5 = false;
        timer = 13725;
        elapsed = 0;
        String[] labels = {"", "", "", "", "", ""};
        lastKey = -1;
        step = 1;
        int index = 0;
        speed = 7;
        for (; index < levelActors.length; index++) {
            levelActors[index] = new PuzzleGame(false, false);
            levelActors[index].idle = true;
        }
        baseValue = valueFor(12, 1);
        randomSeed = (System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;
        this.host2 = host;
        screenState = 0;
        this.scrollY = tileToFixed(15);
        this.scrollY = tileToFixed(15) - 196608 - 327680;
        spacing = 6;
        dividerY = (tileToFixed(1) >> 16) - 1 - 2;
        parent = new PuzzleGame(0, this);
        parent.setTarget(4194304, this.scrollY);
        // Place the target actor and move its anchor to the same position
        PuzzleGame target = this.targetActor;
        int y = this.scrollY;
        target.spriteId = 309974;
        target.targetX = 4194304;
        target.targetY = y;
        target.anchor.setTarget(target.targetX, target.targetY);
        borderAlpha = dividerY + 113 - 6 - 6 << 16;
        for (int i = 0; i < pathStack.length; i++) {
            pathStack[i] = -1;
        }
        actorA = new PuzzleGame(0, this);
        actorB = new PuzzleGame(0, this);
        actorC = new PuzzleGame(0, this);
        rowLimit = tileToFixed(13 - rowOffset) >> 16;
    }
}
