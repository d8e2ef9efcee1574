import javax.microedition.lcdui.Image;

/**
 * Board logic over a 15x15 grid of cells. Cell attributes are packed into valueCode and read with
 * extractBits using the masks 0x07, 0x78, 0x380, 0xC00 and 0x7000.
 */
final class GameScreen2 extends GameObject {

    public static final int CELL_SIZE;
    public static final int BOARD_OFFSET;

    private static int mode2;
    public static int activeSlot;
    public static boolean soundOn;
    public static boolean cheatHeap;
    public static Image background;

    static int animationThreshold;

    private int score;
    private GameObject anchor;
    private boolean dirty;
    private boolean animating;
    private int hitX, hitY;
    private int hitFrame;
    private int counter;
    private boolean dirty3;
    private boolean flipY;
    private int state;
    private int flag;
    private int endDelay;
    private int levelBonus, moveY;
    private int savedDx, beatCount;
    private boolean animating2;
    private boolean hasPreview;
    private int[] highScores; // hist
    private int activeCount;
    private GameObject[][] cells;
    private boolean[][] cellFilled;
    private boolean[][] visited;
    private GameObject cursor;
    private GameObject[] enemies;
    private int bulletCount;
    private int dirtyFlags;
    private boolean bonusAwarded;
    private int cyclesLeft;

    private boolean trySpawn(GameObject cell) {
        // spareG counts down. A cell at 1 or below cannot pass a charge on, and the failure is
        // counted in counter.
        if (cell.spareG <= 1) {
            counter++;
            return false;
        }

        // Collect the interior cells (2..12, 2..12) other than cell that have a color
        // and no special bits (terrain=0, enemy=0).
        int count = 0;
        // There are 225 slots for all 15x15 cells. The interior scan visits only 11x11 = 121
        // cells, so the array cannot overflow.
        GameObject[] located = new GameObject[225];
        for (int col = 2; col < 13; col++) {
            for (int row = 2; row < 13; row++) {
                int terrain = GameObject.extractBits(cells[row][col].valueCode, 0x380);
                int color = GameObject.extractBits(cells[row][col].valueCode, 0x78);
                int enemyBits = GameObject.extractBits(cells[row][col].valueCode, 0x07);
                if (cells[row][col] != cell && color != 0 && enemyBits == 0 && terrain == 0) {
                    located[count] = cells[row][col];
                    count++;
                }
            }
        }

        // No free cell available, increment counter and fail
        if (count == 0) {
            counter++;
            return false;
        }

        GameObject[] slice = new GameObject[count];
        System.arraycopy(located, 0, slice, 0, slice.length);

        // slice is exactly count long, so the random index always lands on a collected candidate.
        int pick = nextRandomBelow(slice.length);
        // The chosen target inherits one less than the source's spareG, so repeated spawns run out
        // after a finite number of steps.
        slice[pick].spareG = (byte) (cell.spareG - 1);
        // Clear enemy bits and set enemy=3
        slice[pick].valueCode = slice[pick].valueCode & 0xFFFFFFF8;
        slice[pick].valueCode = slice[pick].valueCode | 0x3;
        // Subtraction binds tighter than the shift, so this computes (color - 1) << 23. For
        // example, color 4 stores 3 at bit 23.
        int newColor = GameObject.extractBits(slice[pick].valueCode, 0x78) - 1 + 0 << 23;
        // Store the color, less one, from bit 23 up
        slice[pick].valueCode = slice[pick].valueCode | newColor;
        slice[pick].valueCode = slice[pick].valueCode;

        setState(3, slice[pick]);
        return true;
    }

    // Marks and gathers the neighbouring cells that match src, recursively;
    // returns how many cells were added.
    private int collectChain(GameObject src) {
        int total = 0;
        GameObject[] located = neighborsOf(src.spawnX, src.spawnY);
        // The source is marked before recursing. Because every neighbour visited is also marked,
        // the recursion reaches each cell at most once and ends.
        src.tutorial = true;
        for (int idx = 0; idx < located.length; idx++) {
            if (located[idx] == null || located[idx].valueCode == 0) continue;
            int lockData = GameObject.extractBits(located[idx].valueCode, 0xC00);
            int enemyBits = GameObject.extractBits(located[idx].valueCode, 0x380);
            int terrain = GameObject.extractBits(located[idx].valueCode, 0x78);
            int bonusBits = GameObject.extractBits(located[idx].valueCode, 0x7000);
            int color = GameObject.extractBits(located[idx].valueCode, 0x07);
            if (bonusBits != 0 || located[idx].landed
                    || located[idx].tutorial
                    || (color != 0 && color != 4))
                continue;
            if ((GameObject.extractBits(src.valueCode, 0x78) == terrain && terrain != 0
                    || lockData == GameObject.extractBits(src.valueCode, 0xC00) && lockData >= 1 && lockData <= 2
                    || GameObject.extractBits(src.valueCode, 0x380) == 6
                    && (terrain == endDelay && lockData != 1 && lockData != 2
                    || endDelay == 0 && (lockData == 0 || lockData == 3))
                    || enemyBits == 6 && GameObject.extractBits(src.valueCode, 0x78) != 0
                    || enemyBits == GameObject.extractBits(src.valueCode, 0x380) && enemyBits == 6)
                    && located[idx].visible
                    && (mode2 != 2 || ((GameObject) located[idx]).spawnX != 7
                    || ((GameObject) located[idx]).spawnY != 7)) {
                if (enemyBits == 6 && GameObject.extractBits(src.valueCode, 0x78) != 0) {
                    // A wildcard neighbour (value 6 in the 0x380 field) sets endDelay to the
                    // source's 0x78 value. Later matches against a wildcard source compare with
                    // this value.
                    endDelay = GameObject.extractBits(src.valueCode, 0x78);
                }
                located[idx].tutorial = true;
                if (enemyBits == 2) {
                    flipY = true;
                }
                // Each matched cell is appended to enemies at bulletCount. The array must be large
                // enough for the longest possible chain.
                enemies[bulletCount] = located[idx];
                bulletCount++;
                // The return value counts this neighbour plus everything reached from it.
                total += collectChain(located[idx]) + 1;
            } else if (located[idx] != null) {
                located[idx].visible = true;
                located[idx].tutorial = true;
            }
        }
        return total;
    }

    private boolean applyCellRules(GameObject cell) {
        boolean result = false;
        GameObject[] located = neighborsOf(cell.spawnX, cell.spawnY);
        for (int idx = 0; idx < located.length; idx++) {
            if (located[idx] == null) continue;
            int terrain = GameObject.extractBits(located[idx].valueCode, 0x7000);
            if (terrain == 1 || terrain == 2) {
                // -28673 is ~0x7000, so this clears the bonus field of the neighbour.
                located[idx].valueCode &= -28673;
                ((GameObject) located[idx]).cycle = 0;
                if (terrain != 2) {
                    normalizeFlags(located[idx]);
                    // The effect and bonusAwarded apply only when the 0x380 field is not 2.
                    if (GameObject.extractBits(located[idx].getCode(), 0x380) != 2) {
                        visited[((GameObject) located[idx]).spawnX][((GameObject) located[idx]).spawnY] = true;
                        applyEffect(located[idx], 1);
                        bonusAwarded = true;
                    }
                    result = true;
                } else {
                    // A neighbour with bonus value 2 is stepped down to bonus 1. The two 4-bit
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
            int color = GameObject.extractBits(located[idx].valueCode, 0x07);
            if (color == 5) {
                score += 50;
                dirtyFlags |= 0x10;
                setState(4, located[idx]);
            }
            if (GameObject.extractBits(cell.valueCode, 0x78) != GameObject.extractBits(located[idx].valueCode, 0x78)
                    && color != 4 && color != 3) {
                continue;
            }
            if (color == 0) continue;
            cellFilled[((GameObject) located[idx]).spawnX][((GameObject) located[idx]).spawnY] = true;
            // trySpawn runs only when normalizeFlags reports true. If the spawn fails, a hit
            // animation starts at the neighbour's position.
            if (normalizeFlags(located[idx]) && !trySpawn(located[idx])) {
                animating = true;
                hitX = ((GameObject) located[idx]).posX;
                hitY = ((GameObject) located[idx]).posY;
                hitFrame = 0;
            }
            ((GameObject) located[idx]).cycle = 0;
            // For value 4 the filled mark is undone and the cell is redrawn, and no further rules
            // are applied to it.
            if (color == 4) {
                cellFilled[((GameObject) located[idx]).spawnX][((GameObject) located[idx]).spawnY] = false;
                drawCell(located[idx]);
                setState(5, located[idx]);
                continue;
            }
            setState(0, located[idx]);
            if (color == 3) {
                located[idx].visible = false;
                continue;
            }
            // Same-colored neighbours are hidden unless the source is a wildcard that also carries
            // bonus bits.
            if ((GameObject.extractBits(cell.valueCode, 0x380) != 6 || GameObject.extractBits(cell.valueCode, 0x7000) == 0)
                    && GameObject.extractBits(cell.valueCode, 0x78) == GameObject.extractBits(located[idx].valueCode, 0x78)) {
                located[idx].visible = false;
            }
        }
        return result;
    }

    /**
     * Returns 3 for a bonus cell, 1 for the 0x380 value 3, 2 for value 4, 4 for value 5, and 0
     * otherwise.
     */
    private int updateCell(GameObject cell) {
        int terrain = GameObject.extractBits(cell.getCode(), 0x78);
        int bonusBits = GameObject.extractBits(cell.getCode(), 0x7000);
        if (bonusBits == 1 || bonusBits == 2) {
            cell.cycle = 0;
            normalizeFlags(cell);
            if (bonusBits == 1) {
                // Only bonus 1 is cleared here. A cell with bonus 2 keeps it, though it is still
                // normalized.
                cell.valueCode &= 0xFFFF8FFF;
                if (GameObject.extractBits(cell.getCode(), 0x380) != 2) {
                    visited[cell.spawnX][cell.spawnY] = true;
                    applyEffect(cell, 1);
                    bonusAwarded = true;
                }
            }
            return 3;
        }
        if (GameObject.extractBits(cell.getCode(), 0x380) == 3) {
            GameObject[] located = neighborsOf(cell.spawnX, cell.spawnY);
            for (int idx = 0; idx < located.length; idx++) {
                if (located[idx] == null || GameObject.extractBits(located[idx].getCode(), 0x78) == 0)
                    continue;
                int lockData = GameObject.extractBits(located[idx].getCode(), 0xC00);
                int enemyBits = GameObject.extractBits(located[idx].getCode(), 0x380);
                int color = GameObject.extractBits(located[idx].getCode(), 0x07);
                int bonusB = GameObject.extractBits(located[idx].getCode(), 0x7000);
                // Plain neighbours are re-encoded with this cell's 0x78 value times ten. The count
                // is decremented before and incremented after, so the per-value totals stay
                // consistent.
                if (lockData == 0 && enemyBits == 0 && color != 3 && bonusB == 0) {
                    decrementCount(located[idx]);
                    located[idx].encodeFrame(terrain * 10);
                    incrementCount(located[idx]);
                    setState(7, located[idx]);
                } else {
                    if (color == 3) {
                        normalizeFlags(located[idx]);
                        if (!trySpawn(located[idx])) {
                            animating = true;
                            hitX = ((GameObject) located[idx]).posX;
                            hitY = ((GameObject) located[idx]).posY;
                            hitFrame = 0;
                        }
                    }
                    if (bonusB == 1 || bonusB == 2) {
                        ((GameObject) located[idx]).cycle = 0;
                        normalizeFlags(located[idx]);
                        if (bonusB == 1 && GameObject.extractBits(located[idx].getCode(), 0x380) != 2) {
                            visited[((GameObject) located[idx]).spawnX][((GameObject) located[idx]).spawnY] = true;
                            applyEffect(located[idx], 1);
                            bonusAwarded = true;
                        }
                    }
                }
            }
            setState(4, cell);
            return 1;
        }
        if (GameObject.extractBits(cell.getCode(), 0x380) == 4) {
            setState(4, cell);
            animating2 = true;
            return 2;
        }
        if (GameObject.extractBits(cell.getCode(), 0x380) == 5) {
            // levelBonus and moveY are 16.16 fixed-point coordinates, and >> 16 gives whole
            // pixels.
            int fromIdx = pixelToCell(levelBonus >> 16, moveY >> 16);
            levelBonus += savedDx;
            moveY += beatCount;
            int toIdx = pixelToCell(levelBonus >> 16, moveY >> 16);
            // Keep stepping along the direction until the point enters a different cell than the
            // starting one. savedDx and beatCount must not both be zero, or the loop never ends.
            while (toIdx % 15 == fromIdx % 15 && toIdx / 15 == fromIdx / 15) {
                levelBonus += savedDx;
                moveY += beatCount;
                toIdx = pixelToCell(levelBonus >> 16, moveY >> 16);
            }
            // In mode 2 the centre cell (7,7) is never taken, and the cursor is emptied instead.
            if (mode2 == 2 && toIdx % 15 == 7 && toIdx / 15 == 7) {
                cursor.valueCode = 0;
            } else {
                // The target cell's value moves into the cursor and the cell is cleared. The count
                // is decremented first, while the cell still holds its value.
                decrementCount(cells[toIdx % 15][toIdx / 15]);
                cursor.valueCode = cells[toIdx % 15][toIdx / 15].valueCode;
                cursor.spareG = cells[toIdx % 15][toIdx / 15].spareG;
                cells[toIdx % 15][toIdx / 15].valueCode = 0;
                cells[toIdx % 15][toIdx / 15].reset();
            }
            if (GameObject.extractBits(cursor.valueCode, 0x07) != 0 && normalizeFlags(cursor) && !trySpawn(cursor)) {
                animating = true;
                hitX = ((GameObject) cursor).posX;
                hitY = ((GameObject) cursor).posY;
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

    private boolean activateAll() {
        boolean found = false;
        for (int row = 0; row < 14; row++) {
            for (int col = 0; col < 14; col++) {
                // Only occupied cells that have not landed, are not in animMode 4 or 6, and do not
                // have lastIndex -1 are activated.
                if (cells[col][row].valueCode != 0
                        && !cells[col][row].landed
                        && ((GameObject) cells[col][row]).animMode != 4
                        && ((GameObject) cells[col][row]).animMode != 6
                        && cells[col][row].lastIndex != -1) {
                    // Cells without bonus bits that have a color or are wildcards become the
                    // anchor. Each match overwrites anchor, so the last match in the scan wins.
                    if (GameObject.extractBits(cells[col][row].valueCode, 0x7000) == 0
                            && (GameObject.extractBits(cells[col][row].valueCode, 0x78) != 0
                            || GameObject.extractBits(cells[col][row].valueCode, 0x380) == 6)) {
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
        if (!found && mode2 == 2 && cyclesLeft == 2) {
            found = true;
            state = 9;
        }
        // flag and dirty are reset only when something was activated.
        if (found) {
            flag = 0;
            dirty = false;
        }
        return found;
    }

    // Picks a random color among those present in the board's interior
    // (the per-color counts are rebuilt only while activeCount is 0).
    // Returns the color times ten, or 30 when no color is present.
    public final int pickValue() {
        // The counts and activeCount are rebuilt only when activeCount is 0, so they are reused on
        // later calls until activeCount is reset.
        if (activeCount == 0) {
            for (int idx = 0; idx < highScores.length; idx++) {
                highScores[idx] = 0;
            }
            for (int col = 2; col < 13; col++) {
                for (int row = 2; row < 13; row++) {
                    if (cells[row][col] == null || cells[row][col].valueCode == 0)
                        continue;
                    int color = GameObject.extractBits(cells[row][col].valueCode, 0x78);
                    // Only colors 1 to 8 are counted, which matches the eight entries in
                    // highScores.
                    if (color >= 1 && color <= 8) {
                        highScores[color - 1]++;
                    }
                }
            }
            for (int i = 0; i < highScores.length; i++) {
                if (highScores[i] != 0) {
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
            if (highScores[idx] != 0) {
                counter++;
            }
        }
        return idx * 10;
    }
}
