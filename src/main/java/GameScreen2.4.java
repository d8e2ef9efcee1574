import javax.microedition.lcdui.Image;

// 游戏场景：守卫路线、弹道路径规划、过关结算与提示文字
final class GameScreen2 extends PuzzleGame {
    public static final int BOARD_OFFSET;
    private static int topPy;
    private static int rightA;
    private static int mode2;
    private static int guardSpeed;
    private static int leftPx;
    private static int focusPos;
    private static int bottomPx;
    private static int endMarker;
    public static int activeSlot;
    public static boolean soundOn;
    public static Image background;
    static int bossKillHit;
    private int score;
    // 路径上的反弹次数（最多计 3 次）
    private int bounceCount;
    private int coinCount;
    private int gemCount;
    private int bronzeCount;
    private int counter;
    private boolean silent;
    private boolean finished;
    private int alignY;
    private byte[][] dialogLines;
    private byte[] data;
    private int levelBonus;
    private int bonusCount;
    private int state;
    private GameScreen host2;
    private int flag;
    private int pathCursor;
    private int stopX;
    private int stopY;
    private int stopVelX;
    private int stopVelY;
    private int level;
    private boolean autoFire;
    private PuzzleGame[][] cells;
    private boolean[][] visited;
    private PuzzleGame ballA;
    private PuzzleGame ballB;
    private PuzzleGame ballC;
    private PuzzleGame board3;
    private int shotSpeed;
    private PuzzleGame[] path;
    private int pathCount;
    private PuzzleGame nearestCell;
    private PuzzleGame board;
    private int[] indexTable;
    private int[] route1;
    private int[] route2;
    private int[] route3;
    private int cellX;
    private int cellY;
    private int cycles;
    private int cyclesLeft;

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
        // ballA and ballC leave with the same horizontal speed but opposite vertical speeds (topPy
        // and -topPy), while ballB moves only horizontally.
        ballA.velocityX = -rightA;
        ballA.velocityY = topPy;
        ballA.pendingMove = true;
        ballA.moveTimer = 0;
        ballB.velocityX = -guardSpeed;
        ballB.pendingMove = true;
        ballB.moveTimer = 0;
        ballC.velocityX = -rightA;
        ballC.velocityY = -topPy;
        ballC.pendingMove = true;
        ballC.moveTimer = 0;
        for (int i = 0; i < route1.length; i++) {
            // For example, index 37 gives column 37 % 15 = 7 and row 37 / 15 = 2.
            int col = route1[i] % 15;
            int row = route1[i] / 15;
            if (cells[col][row].valueCode == 0) {
                break;
            }
            visited[col][row] = true;
            cells[col][row].spareH = 1;

            cells[col][row].pendingMove = true;
        }

        for (int i = 0; i < route2.length; i++) {
            int col2 = route2[i] % 15;
            int row2 = route2[i] / 15;

            if (cells[col2][row2].valueCode == 0) {
                break;
            }

            visited[col2][row2] = true;
            cells[col2][row2].spareH = 1;
            cells[col2][row2].pendingMove = true;
        }

        for (int i = 0; i < route3.length; i++) {
            int col3 = route3[i] % 15;
            int row3 = route3[i] / 15;
            if (cells[col3][row3].valueCode == 0) {
                break;
            }
            visited[col3][row3] = true;
            cells[col3][row3].spareH = 1;
            cells[col3][row3].pendingMove = true;
        }
    }

    /**
     * Non-guard sprites on the route have their cell's position set to the next route cell's
     * selectedLevel/frameIndex. A guard is instead placed at the first cell of its own route.
     */
    final void placeOnRoute(PuzzleGame sprGC, int pathId) {

        int x = 0;
        int y = 0;
        if (sprGC != ballA && sprGC != ballB && sprGC != ballC) {
            drawCell(sprGC);
            // The loop bound and the next-cell lookup always use route1, whatever pathId is given,
            // so route2 and route3 must be at least as long as route1. A pathId other than 1 to 3
            // leaves x and y at 0.
            for (int i = 0; i < route1.length; i++) {
                switch (pathId) {
                    case 1:
                        x = route1[i] % 15;
                        y = route1[i] / 15;
                        break;
                    case 2:
                        x = route2[i] % 15;
                        y = route2[i] / 15;
                        break;
                    case 3:
                        x = route3[i] % 15;
                        y = route3[i] / 15;
                        break;
                    default:
                        break;
                }

                if (x == sprGC.gridX && y == sprGC.gridY) {
                    // The last route cell has no successor, so its position is left unchanged.
                    if (i != route1.length - 1) {
                        int nextX = route1[i + 1] % 15;
                        int nextY = route1[i + 1] / 15;
                        cells[x][y].posX = cells[nextX][nextY].selectedLevel;
                        cells[x][y].posY = cells[nextX][nextY].frameIndex;
                    }
                    return;
                }
            }
            return;
        }

        if (sprGC == ballA) {
            x = route1[0] % 15;
            y = route1[0] / 15;
        }
        if (sprGC == ballB) {
            x = route2[0] % 15;
            y = route2[0] / 15;
        }
        if (sprGC == ballC) {
            x = route3[0] % 15;
            y = route3[0] / 15;
        }

        sprGC.posX = cells[x][y].selectedLevel;
        sprGC.posY = cells[x][y].frameIndex;
    }

    /**
     * Writes a direction code into each cell's lastIndex. In mode2 2 this traces one loop: up,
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
        // Only columns and rows 0 to 13 are cleared, so the last row and column keep their old
        // lastIndex.
        for (int k = 0; k < 14; k++) {
            for (int l = 0; l < 14; l++) {
                cells[l][k].lastIndex = -1;
            }
        }

        if (mode2 == 2) {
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
        bounceCount = 0;
        int spawnX = board.frameIndex;
        int spawnY = board.selectedLevel;
        int beltAngle = board.scrollY;
        int physicsType;
        if (PuzzleGame.extractBits(board.parent.valueCode, 28672) == 0) {
            physicsType = PuzzleGame.extractBits(board.parent.getFlags(), 896);
        } else {
            physicsType = 0;
        }
        // Physics type 4 means the shot does not bounce. At a wall it jumps 64 steps further and
        // stops instead.
        int moved = physicsType == 4 ? 1 : 0;
        int index = 0;
        pathCursor = 0;
        nearestCell = null;
        pathCount = 0;
        // Recycles the waypoints from the last plan. This relies on path ending with a null entry.
        for (PuzzleGame k = path[0]; k != null; k = path[index]) {
            resetActor(k);
            path[index] = null;
            index++;
        }

        // Adding 102943 (about pi/2 in 16.16) to the angle turns sin into cos, so velX and velY
        // are the cos and sin parts of shotSpeed.
        int velX = fixedMul(shotSpeed, fixedSin(beltAngle + 102943));
        int velY = fixedMul(shotSpeed, fixedSin(beltAngle));

        autoFire = false;
        if (board3 != null) {
            board3.active = false;
        }

        // Type 5 clears the highlight left on the cell hit by the last plan. The range check keeps
        // the index within the interior 2..12.
        if (physicsType == 5 && cellX >= 2 && cellX < 13 && cellY >= 2 && cellY < 13) {
            cells[cellX][cellY].active = false;
        }

        //开始坐标
        path[pathCount] = setDefaults();
        // The first waypoint starts 20 pixels along the aim direction: 655360 is 10.0 in 16.16,
        // and shifting left by 1 doubles it.
        path[pathCount].posX = path[pathCount].originX = spawnX + (fixedMul(655360, fixedSin(board.scrollY + 102943)) << 1);
        path[pathCount].posY = path[pathCount].scrollY = spawnY + (fixedMul(655360, fixedSin(board.scrollY)) << 1);

        pathCount++;
        board3 = null;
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
                // 反射格：沿原路退到格子范围外，按越过的边反向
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
                path[pathCount] = setDefaults();
                path[pathCount].originX = animX;
                path[pathCount].posX = animX;
                path[pathCount].scrollY = animY;
                path[pathCount].posY = animY;
                animX += velX;
                animY += velY;
                pathCount++;
                // 走出当前格子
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
                bounceCount++;

                path[pathCount] = setDefaults();
                path[pathCount].posX = animX;
                // 8388608 is 128.0, so the right-wall waypoint is pinned to that x. The left wall
                // uses 0.
                path[pathCount].originX = 8388608;
                path[pathCount].posY = path[pathCount].scrollY = animY;
                path[pathCount].bounceSide = 3;
                pathCount++;

                velX = -velX;
            } else if (animX + velX < leftPx) {
                if (moved == 1) {
                    animX += velX << 6;
                    animY += velY << 6;
                    break;
                }
                bounceCount++;

                path[pathCount] = setDefaults();
                path[pathCount].posX = animX;
                path[pathCount].originX = 0;
                path[pathCount].posY = path[pathCount].scrollY = animY;
                path[pathCount].bounceSide = 0;
                pathCount++;

                velX = -velX;
            }
            if (animY + velY > endMarker) {
                path[pathCount] = setDefaults();
                path[pathCount].originX = animX;
                path[pathCount].posX = animX;
                path[pathCount].posY = animY;
                path[pathCount].scrollY = endMarker;
                pathCount++;

                break;
            }

            if (animY + velY < focusPos) {
                if (moved == 1) {
                    animY += velY << 6;
                    animX += velX << 6;
                    break;
                }
                velY = -velY;
                bounceCount++;

                path[pathCount] = setDefaults();
                path[pathCount].originX = animX;
                path[pathCount].posX = animX;
                path[pathCount].posY = animY;
                path[pathCount].scrollY = focusPos;
                path[pathCount].bounceSide = 6;
                pathCount++;
            }

            // Rows may reach 13 here, while reflectors only go to row 12.
            if (cellIndex != -1 && cellX >= 2 && cellX < 13 && cellY >= 2 && cellY < 14) {
                if (cells[cellX][cellY].valueCode != 0 && cells[cellX][cellY].animMode != 4) {
                    if (moved == 1 || physicsType == 5) {
                        stopX = animX;
                        stopY = animY;
                        stopVelX = velX;
                        stopVelY = velY;
                    }
                    // board3 holds the last empty cell passed. If there is one, the shot snaps
                    // into it, otherwise it stops where it is.
                    nearestCell = cells[cellX][cellY];
                    if (board3 != null) {
                        // An edge cell with no flagged neighbours cannot hold the shot, so the
                        // cell above it is used instead. This assumes gridY is at least 1.
                        if (board3.gridX <= 2 || board3.gridX >= 12) {
                            boolean isolated = true;
                            PuzzleGame[] neighbors = neighborsOf(board3.gridX, board3.gridY);
                            for (int k = 0; k < neighbors.length; k++) {
                                if (neighbors[k] != null && neighbors[k].getFlags() != 0) {
                                    isolated = false;
                                    k = neighbors.length;
                                }
                            }
                            if (isolated) {
                                board3 = cells[board3.gridX][board3.gridY - 1];
                            }
                        }
                        path[pathCount] = setDefaults();
                        autoFire = true;
                        if (physicsType == 5) {
                            path[pathCount].originX = cells[cellX][cellY].posX;
                            path[pathCount].scrollY = cells[cellX][cellY].posY;
                            cells[cellX][cellY].active = true;
                        } else {
                            board3.active = true;
                            path[pathCount].originX = board3.posX;
                            path[pathCount].scrollY = board3.posY;
                        }
                        path[pathCount].posX = animX;
                        path[pathCount].posY = animY;
                        pathCount++;
                    } else {
                        path[pathCount] = setDefaults();
                        path[pathCount].originX = animX;
                        path[pathCount].posX = animX;
                        path[pathCount].scrollY = animY;
                        path[pathCount].posY = animY;
                        pathCount++;
                    }
                    addEndPoint = false;
                    break;
                }
                board3 = cells[cellX][cellY];
                autoFire = true;
            }
            animY += velY;
            animX += velX;
        }
        // Bounces are capped at 3 for scoring.
        bounceCount = 3 < bounceCount ? 3 : bounceCount;
        if (addEndPoint) {
            path[pathCount] = setDefaults();
            path[pathCount].originX = animX;
            path[pathCount].posX = animX;
            path[pathCount].scrollY = animY;
            path[pathCount].posY = animY;
            pathCount++;
        }
    }

    /**
     * Adds the level-end bonuses to score and moves to the result screen. The high-score table is
     * updated only when the newest unlocked level is cleared in mode 0.
     */
    private void updateScore() {
        PuzzleGame act = ObrBT.instance.save;
        // On the newest level outside mode 3, only the points earned since totalScore count as the
        // base.
        levelBonus = PuzzleGame.unlockedLevel == PuzzleGame.currentLevel && PuzzleGame.mode != 3 ? this.score - PuzzleGame.totalScore : this.score;
        int temp = levelBonus;
        int itemScore;
        if (bonusCount > 0) {
            itemScore = 5000;
            levelBonus += itemScore;
        }
        itemScore = coinCount * 50;
        levelBonus += itemScore;
        itemScore = gemCount * 200;
        levelBonus += itemScore;
        itemScore = counter * 400;
        levelBonus += itemScore;
        if (mode2 == 2) {
            // Bonus rows are worth 1000 each in mode2 2 (cyclesLeft - 2) and 500 each otherwise
            // (11 - level). For example, at level 4 that is 7 * 500 = 3500. The byte cast
            // truncates values outside -128..127.
            bronzeCount = (byte) (cyclesLeft - 2);
            itemScore = bronzeCount * 1000;
            levelBonus += itemScore;
        } else {
            bronzeCount = (byte) (11 - level);
            itemScore = bronzeCount * 500;
            levelBonus += itemScore;
        }
        // temp is added back, so score grows only by the bonuses.
        this.score += levelBonus - temp;
        if (PuzzleGame.unlockedLevel == PuzzleGame.currentLevel && PuzzleGame.mode == 0) {
            // Clearing level 31 in mode 0 switches mode to 1.
            if (PuzzleGame.mode == 0 && PuzzleGame.unlockedLevel == 31) {
                PuzzleGame.mode = 1;
            }
            PuzzleGame.totalScore = this.score;
            act.advanceLevel();
            if (!act.isUnlocked(this.score - levelBonus)) {
                loadScreen(3);
            } else {
                loadScreen(4);
            }
            // 更新最高分表
            int newScore = this.score;
            PuzzleGame records = ObrBT.instance.save;
            int previous = this.score - levelBonus;
            // bonusTimes is a five-entry table sorted from high to low. An existing entry moves up
            // by insertion, and a new score shifts lower entries down from slot 4.
            int oldRank = records.indexOfKey(previous);
            int newRank = records.indexOfKey(this.score);
            if (oldRank != -1) {
                if (newScore > previous) {
                    if (newScore > PuzzleGame.bonusTimes[oldRank]) {
                        PuzzleGame.bonusTimes[oldRank] = newScore;
                    }

                    if (oldRank != 0) {
                        int i = oldRank - 1;
                        // Stops once slot 0 has been shifted, so i never goes below -1.
                        while (newScore >= PuzzleGame.bonusTimes[i]) {
                            PuzzleGame.bonusTimes[i + 1] = PuzzleGame.bonusTimes[i];
                            i--;
                            if (i + 1 == 0) {
                                break;
                            }
                        }
                        PuzzleGame.bonusTimes[i + 1] = newScore;
                    }
                }
            } else if (newRank == -1) {
                int i = 4;
                do {
                    if (newScore <= PuzzleGame.bonusTimes[i]) {
                        break;
                    }
                    if (i != 4) {
                        PuzzleGame.bonusTimes[i + 1] = PuzzleGame.bonusTimes[i];
                        PuzzleGame.bonusTimes[i] = newScore;
                    } else {
                        PuzzleGame.bonusTimes[4] = newScore;
                    }
                } while (--i != -1);
            }
            act.saveState();
        } else {
            loadScreen(3);
        }
        flag = 0;
        finished = true;
        state = 13;
    }

    /**
     * 设置对象的动画状态
     */
    public final void setState(int state, PuzzleGame sprGC) {
        switch (state) {
            case 0:
                if (sprGC.animMode == 4 || sprGC.animMode == 6) {
                    sprGC.encodeFrame(0);
                }
                sprGC.cycle = 0;
                sprGC.animMode = 0;
                return;

            case 1:
                // Randomises the start tick in steps of 6, which keeps sprites from animating in
                // lockstep.
                sprGC.animTick = (byte) (nextRandomBelow(14) * 6);
                sprGC.animMode = 1;
                return;

            case 2:
                sprGC.animTick = (byte) (nextRandomBelow(2) * 6);
                sprGC.animMode = 2;
                return;

            case 3:
                sprGC.animTick = 0;
                sprGC.cycle = 0;
                sprGC.animMode = 3;
                return;

            case 4:
                decrementCount(sprGC);
                sprGC.animTick = 0;
                sprGC.cycle = 0;
                sprGC.animMode = 4;
                return;

            case 5:
                sprGC.cycle = 0;
                sprGC.animTick = 0;
                sprGC.animMode = 5;
                return;

            case 6:
                if (!silent) {
                    host2.hud.playTrack(3, false);
                }
                decrementCount(sprGC);
                sprGC.animTick = 0;
                sprGC.animMode = 6;
                return;

            case 7:
                sprGC.cycle = 0;
                sprGC.animTick = 0;
                sprGC.animMode = 7;
                return;

            case 8:
                sprGC.animTick = 0;
                sprGC.animMode = 8;
                return;
            default:
                return;
        }
    }

    // 按编号生成对话框文字
    private void loadScreen(int screenId) {
        PuzzleGame puzzle = ObrBT.instance.puzzle;
        byte[] buffer = null;
        switch (screenId) {
            case 0:
                buffer = puzzle.getLine(47);
                // Builds the level label as "<levelIndex>-<levelOffset>", then appends the text
                // line for that level group, 33 + index - 1.
                byte[] paraText = PuzzleGame.stringToBytes(PuzzleGame.levelIndex(PuzzleGame.currentLevel) + "" + "-" + PuzzleGame.levelOffset(PuzzleGame.currentLevel));
                paraText = puzzle.copyBytes(paraText, (byte) 70);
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
                buffer = puzzle.copyBytes(buffer, (byte) 70);
                buffer = puzzle.concat(buffer, puzzle.getLine(44));
                dialogLines = puzzle.wrapText(buffer, 128, 0);
                alignY -= 6;
                return;
            case 3:
                data = null;
                buffer = puzzle.getLine(45);
                dialogLines = puzzle.wrapText(buffer, 128, 0);
                return;
            case 4:
                // Case 4 falls through to default, which is harmless since default is empty.
                data = null;
                buffer = puzzle.getLine(45);
                buffer = puzzle.copyBytes(buffer, (byte) 70);
                buffer = puzzle.concat(buffer, puzzle.getLine(44));
                dialogLines = puzzle.wrapText(buffer, 128, 0);
            default:
        }
    }
}
