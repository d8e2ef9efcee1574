/*
 * Drives the front-end screens of a 128 by 128 pixel display as a state machine. The screens are
 * the logo and splash timing, main menu, settings, language choice, music prompt, help pages,
 * story page, exit and new-game confirmation, and a catalog-link screen. setState configures each
 * screen by filling the title, soft-key label, text-block and list fields. paintScreen then draws
 * the buffered backdrop, the footer, per-state artwork, the text block and the list on top.
 * onCommand turns keys into selection moves and state changes, and onTimer advances the timed
 * splash states and fires the catalog request. List layout and selection live in static fields
 * shared by setList, selectedIndex and drawList, so setList must run for a new list before the
 * other two use it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets extends PuzzleGame
{
	 /**
	  * Sprite sheets and images are static so other code reads them through Assets; each stays
	  * null until loadGraphics or onShow creates it.
	  */
	 public static PuzzleGame coverSheet;
	    /**
	     * Current screen number; setState and setJumping write it, and paintScreen, onCommand and
	     * onTimer branch on it.
	     */
	    private int state;
	    private GameScreen canvas;
	    /**
	     * Time of the last timer tick seen in a timed splash state, or -1 when that state's count
	     * has not started; onTimer puts it back to -1 after each timeout so the next timed state
	     * starts its own count.
	     */
	    private long pressStart = -1;
	    public static PuzzleGame tilesSheet;
	    public static Image logoImage;
	    /**
	     * State that was current when the last key arrived, saved by onCommand before dispatch;
	     * state 16 restores it so toggling music stays on the settings screen.
	     */
	    private int previousState = -1;
	    public static PuzzleGame townSheet;
	    /**
	     * Wrapped lines of the current text block, drawn by paintScreen when non-null; every
	     * setState call clears it.
	     */
	    private byte[][] textLines;
	    private int textX;
	    private int textY;
	    private int textAnchor;
	    private int textLineSpace;
	    private int textFont;
	    private int textFontRow;
	    /**
	     * When true, the next paintScreen first copies the prebuilt backdrop from
	     * GameScreen.buffer; paintScreen clears it after drawing.
	     */
	    private boolean needsPaint;
	    public static Image splashImage;
	    /**
	     * Byte strings for the footer title and the two soft-key labels; drawFooter skips a label
	     * that is null.
	     */
	    private byte[] titleText;
	    private byte[] leftKeyText;
	    private byte[] rightKeyText;
	      
	    private PuzzleGame loader;
	    /**
	     * Screen the exit confirmation (state 6) goes back to when it is declined.
	     */
	    private int returnState;
	    public static PuzzleGame graphicsSheet;
	    public static PuzzleGame shipSheet;
	    public static Image menuImage;
	    public static Image backdropImage;
	    /**
	     * Initialized from ObrBT.instance.texts when the class loads, so that instance must exist
	     * before Assets is first used; list measuring and drawing share it, including its current
	     * frame setting.
	     */
	    private static PuzzleGame font = ObrBT.instance.texts;
	    /**
	     * Read from an application property in the constructor; hasCatalogUrl is true only for a
	     * non-null, non-empty value and decides whether the menu gets its extra entry and whether
	     * state 5 requests anything.
	     */
	    private String catalogUrl;
	    private boolean hasCatalogUrl;
	    /**
	     * pendingLaunch is set on a timer tick while state 5 is shown and consumed on the next
	     * tick; launched then blocks further attempts until setJumping(false) leaves state 5.
	     */
	    private boolean pendingLaunch;
	    private boolean launched;
	    private long elapsedMs;
	    public static PuzzleGame mapBackSheet;
	    /**
	     * Running key-sequence value, -1 while no sequence is being collected; cheatStep counts
	     * the keys folded in since the starting '#'.
	     */
	    private int cheatCode = -1;
	    private byte cheatStep;
	    /**
	     * Set at the start of each drawList pass so the highlight frame is drawn at most once per
	     * pass, at the selected row.
	     */
	    private static boolean redraw = true;
	    public static PuzzleGame sidesSheet;
	    public static PuzzleGame bottomSheet;
	    
	    /**
	     * The y that setList computed for the latest list and that drawList restores listY to
	     * after each pass.
	     */
	    public static int getListStartY() 
	    {
			return listStartY;
		}
	
	    /**
	     * Drops only the logo and splash images and asks for garbage collection; the sprite sheets
	     * stay loaded.
	     */
	    protected final void releaseMemory()
	    {
	    	Assets.logoImage = null;
	    	Assets.splashImage = null;
	    	System.gc();
	    }
	
	    /**
	     * Only releases whose last game action is UP or DOWN are forwarded to onCommand with the
	     * key code; falling into default afterwards just returns.
	     */
	    protected final void onKeyReleased(int keyCode)
	    {
	        switch (GameScreen.lastGameAction)
	        {
	            case GameScreen.UP:
	            case GameScreen.DOWN:
	                onCommand(keyCode);
	
	            default:
	                return;
	        }
	    }
	
	    public static void setMusicChecked(boolean musicOn)
	    {
	    	// Writes the flag byte drawList mode 2 reads: 2 draws the tick and 3 leaves the box
	    	// empty. It patches the selected entry of the current list in place, so the music
	    	// entry of the settings list must be the selected one.
	    	Assets.entries[Assets.selected][1] = ((byte)(musicOn ? 2 : 3));
	    }
	
	    /**
	     * Returns the widest of the first entryCount entries in the font's current frame;
	     * entries[0] is read unconditionally, so the list needs at least one entry.
	     */
	    private static int maxEntryWidth(int entryCount)
	    {
	        int maxWidth = font.measureText(Assets.entries[0]);
	        for (int i = 1; i < entryCount; i++)
	        {
	            int entryWidth = font.measureText(Assets.entries[i]);
	            if (entryWidth > maxWidth)
	            {
	                maxWidth = entryWidth;
	            }
	        }
	        return maxWidth;
	    }
	
	    /**
	     * Applies UP or DOWN to the shared selection, clamped to 0..itemCount-1, and returns it,
	     * or -1 when no list is active. Example: three entries, selected 2 and DOWN leaves it at
	     * 2. Any other action returns the selection unchanged, which is how confirm keys read it.
	     */
	    protected static int selectedIndex(int action)
	    {
	        int result = -1;
	        if (Assets.listActive)
	        {
	            if (action == GameScreen.UP && Assets.selected > 0)
	            {
	            	Assets.selected--;
	            }
	            else {
	                int itemCount = Assets.entries.length;
	                // Mode 3 pages are counted by wrapped groups; setList builds one group per
	                // entry, so both lengths match.
	                if (Assets.listMode == 3)
	                {
	                    itemCount = Assets.groups.length;
	                }
	                if (action == GameScreen.DOWN && Assets.selected < itemCount - 1)
	                {
	                	Assets.selected++;
	                }
	            }
	            result = Assets.selected;
	        }
	        return result;
	    }
	
	    /**
	     * Style 0 loads the start-up images plus the cover and tile sheets, 1 the tile, side and
	     * bottom sheets, 2 the map and town sheets, 4 the ship sheet; other values load nothing.
	     * The two images and the style 2 and 4 sheets are recreated on every call, the rest only
	     * while still null.
	     */
	    public static void loadGraphics(int style)
	    {
	        try
	        {
	            switch (style)
	            {
	                case 0:
	                	Assets.logoImage = Image.createImage("/oberon.png");
	                	Assets.splashImage = Image.createImage("/splash.png");
	                    if (Assets.coverSheet == null)
	                    {
	                    	Assets.coverSheet = new PuzzleGame("/gamecover.png");
	                    }
	                    if (Assets.tilesSheet == null)
	                    {
	                    	Assets.tilesSheet = new PuzzleGame("/tiles.png");
	                    }
	                    return;
	                case 1:
	                    if (Assets.tilesSheet == null)
	                    {
	                    	Assets.tilesSheet = new PuzzleGame("/tiles.png");
	                    }
	                    if (Assets.sidesSheet == null)
	                    {
	                    	Assets.sidesSheet = new PuzzleGame("/sides.png");
	                    }
	                    if (Assets.bottomSheet == null)
	                    {
	                    	Assets.bottomSheet = new PuzzleGame("/bottom.png");
	                    }
	                    return;
	                case 2:
	                    Assets.mapBackSheet = new PuzzleGame("/map-back.png");
	                    Assets.townSheet = new PuzzleGame("/town.png");
	                    return;
	                case 4:
	                    Assets.shipSheet = new PuzzleGame("/ship.png");
	                    return;
	            }
	        }
	        catch (Exception e)
	        {
	            // A failed load is printed, not rethrown; objects created before the failure stay
	            // set.
	            e.printStackTrace();
	        }
	    }
	
	    /**
	     * On return from a jump, it only clears the jump flag, which repaints and may leave the
	     * catalog screen. Otherwise it ensures the tile and graphics sheets exist, renders the
	     * backdrop, and rebuilds the given state.
	     */
	    protected final void onShow(int state)
	    {
	        if (this.jumping)
	        {
	            this.setJumping(false);
	            return;
	        }
	        // Load failures here are ignored, leaving the sheet null.
	        try
	        {
	            if (Assets.tilesSheet == null)
	            {
	            	Assets.tilesSheet = new PuzzleGame("/tiles.png");
	            }
	            if (Assets.graphicsSheet == null)
	            {
	            	Assets.graphicsSheet = new PuzzleGame("/graphics3.png");
	            }
	        }
	        catch (Exception ignored)
	        {
	        }
	        // The backdrop is rendered into the shared off-screen buffer here, not on each paint;
	        // needsPaint makes the next paintScreen copy it to the screen.
	        needsPaint = true;
	        drawBackdrop(GameScreen.buffer.getGraphics());
	        setState(state, 0);
	    }
	
	    /**
	     * Leaving state 5 through here sends the player to the main menu and clears launched, so a
	     * later visit to state 5 can request the catalog again.
	     */
	    public final void setJumping(boolean jumping)
	    {
	        super.setJumping(jumping);
	        if (!jumping)
	        {
	        	needsPaint = true;
	            if (state == 5)
	            {
	                setState(11, 0);
	                launched = false;
	            }
	        }
	    }
	
	    /**
	     * The unused parameters are ignored and the width is fixed at 121. Line spacing comes from
	     * the textLineSpace field, so outside state 8 it keeps whatever the previous setTextBlock
	     * stored.
	     */
	    private void showText(int textIndex, int x, int y, int unused4, int anchor, int unused6, int font, int unused8)
	    {
	        if (state == 8)
	        {
	        	textLineSpace = -3;
	        }
	        // showText sets the position, then replaces the lines with splitLines output for the
	        // numbered entry instead of wrapping raw text. In state 8 the line offset is forced to
	        // -3.
	        setTextBlock(null, x, y, 121, anchor, textLineSpace, font, 0);
	        textLines = ObrBT.instance.texts.splitLines(textIndex, 121, font);
	    }
	
	    /**
	     * Stores position, anchor, spacing and font for paintScreen. With null text the existing
	     * textLines are kept, which lets showText supply its own lines right after.
	     */
	    private void setTextBlock(byte[] text, int x, int y, int maxWidth, int anchor, int lineSpace, int font, int fontRow)
	    {
	        textX = x;
	        textY = y;
	        // textFont and textFontRow are passed to setFrame by paintScreen before drawing.
	        textAnchor = anchor;
	        textFont = font;
	        textFontRow = fontRow;
	        textLineSpace = lineSpace;
	        if (text != null)
	        {
	            textLines = ObrBT.instance.texts.wrapText(text, maxWidth, font);
	        }
	    }
	
	    /**
	     * Starts in state 9, the logo screen that onTimer ends after three seconds, and loads the
	     * start-up images at once.
	     */
	    Assets(GameScreen parent, int initialState)
	    {
	        loop = true;
	        canvas = parent;
	        state = 9;
	        loader = ObrBT.instance.loader;
	        loadGraphics(0);
	        // The catalog link comes from an application property; without a usable value the
	        // catalog entry and launch are left out.
	        catalogUrl = ObrBT.instance.getAppProperty("UNITYGAMECATALOGURL");
	        if (catalogUrl != null && !catalogUrl.equals(""))
	        {
	            hasCatalogUrl = true;
	            return;
	        }
	        hasCatalogUrl = false;
	    }
	
	    /**
	     * Paints the scenery that paintScreen later copies from the buffer: a fill colour, a tiled
	     * top band, alternating strips of two tiles, another tiled row, and the bottom panel.
	     * Example: bandHeights[2] = 20 with tileSpan 30, 20 and 10 gives gap 48 and topY 78.
	     */
	    public static void drawBackdrop(Graphics g)
	    {
	        PuzzleGame sheet = Assets.graphicsSheet;
	        int gap = 128 - SpriteTable.bandHeights[2] - SpriteTable.tileSpan[0] - SpriteTable.tileSpan[1] - SpriteTable.tileSpan[2];
	        int pad = gap;
	        // When the bands are taller than the screen, the top band is pinned at y 0 instead of
	        // starting above it.
	        if (pad < 0)
	        {
	            pad = 0;
	        }
	        g.setColor(13122314);
	        g.fillRect(0, 0, 128, 128);
	        GameScreen.drawTiledRect(g, sheet, SpriteTable.srcX[0], SpriteTable.srcY[0], 0, pad, 128, SpriteTable.tileSpan[0], SpriteTable.tileStep[0], SpriteTable.tileSpan[0], SpriteTable.tileStep[0]);
	        int topY = 128 - SpriteTable.bandHeights[2] - SpriteTable.tileSpan[2] - SpriteTable.tileSpan[1];
	        int x = 0;
	        // Each pass draws one strip of tile 2 and one of tile 3 side by side, repeating the
	        // pair until x passes the right edge.
	        while (x < 128)
	        {
	            GameScreen.drawTiledRect(g, sheet, SpriteTable.srcX[2], SpriteTable.srcY[2], x, topY, 128, SpriteTable.tileSpan[1] + 4, SpriteTable.tileStep[2], SpriteTable.tileSpan[1] + 4, SpriteTable.tileStep[2]);
	            GameScreen.drawTiledRect(g, sheet, SpriteTable.srcX[3], SpriteTable.srcY[3], x + SpriteTable.tileStep[2], topY, 128, SpriteTable.tileSpan[1] + 4, SpriteTable.tileStep[3], SpriteTable.tileSpan[1] + 4, SpriteTable.tileStep[3]);
	            x += SpriteTable.tileStep[2] + SpriteTable.tileStep[3];
	        }
	        GameScreen.drawTiledRect(g, sheet, SpriteTable.srcX[1], SpriteTable.srcY[1], 0, topY + SpriteTable.tileSpan[3], 128, SpriteTable.tileSpan[1], SpriteTable.tileStep[1], SpriteTable.tileSpan[1], SpriteTable.tileStep[1]);
	        short panelY = (short)(128 - SpriteTable.bandHeights[2]);
	        g.setColor(5185794);
	        // The panel is drawn from x -1 with width 130; drawRect also covers x + w and y + h,
	        // so the side and bottom edges fall off screen and only the top line shows.
	        g.fillRect(-1, panelY, 130, SpriteTable.bandHeights[2]);
	        g.setColor(13717776);
	        g.drawRect(-1, panelY, 130, SpriteTable.bandHeights[2]);
	    }
	
	    /**
	     * Redraws the title frame and bottom panel over earlier drawing; the fill starts one pixel
	     * below panelY so the backdrop's top border line survives. Labels use text frame 1, the
	     * left one LEFT|VCENTER and the right one RIGHT|VCENTER, each inset by the width of glyph
	     * 54.
	     */
	    public static void drawFooter(Graphics g, byte[] title, byte[] leftKey, byte[] rightKey)
	    {
	        GameScreen.drawLabeledFrame(g, Assets.coverSheet, 7, 0, 114, 0, 0, title);
	        PuzzleGame game = ObrBT.instance.texts;
	        short panelY = (short)(128 - SpriteTable.bandHeights[2]);
	        g.setColor(5185794);
	        g.fillRect(0, panelY + 1, 128, SpriteTable.bandHeights[2]);
	        game.setFrame(1, 0);
	        if (leftKey != null)
	        {
	            game.drawText(g, leftKey, game.getGlyphWidth(54), panelY + (SpriteTable.bandHeights[2] >> 1), 6);
	        }
	        if (rightKey != null)
	        {
	            game.drawText(g, rightKey, 128 - game.getGlyphWidth(54), panelY + (SpriteTable.bandHeights[2] >> 1), 10);
	        }
	    }
	
	    /**
	     * List state shared by setList, selectedIndex and drawList; because it is static, only one
	     * list exists at a time.
	     */
	    private static boolean withHeader;
	    private static int titleX;
	    /**
	     * Highlighted entry, or page in mode 3; setList overwrites it with the initial selection.
	     */
	    private static int selected = 1;
	    public static boolean listActive;
	    private static int listX;
	    private static int listY;
	    private static int listWidth;
	    /**
	     * Vertical centre passed to setList; listY is derived from it so the visible rows straddle
	     * it.
	     */
	    private static int centerY;
	    private static byte[][] entries;
	    /**
	     * 0 centred text, 1 left-aligned text, 2 text with optional checkbox, 3 paged wrapped text
	     * where groups holds one page per entry.
	     */
	    private static int listMode;
	    private static byte[][][] groups;
	    /**
	     * Computed by setList in mode 3: gapTotal is the height of the blank run on page 1 and
	     * groupY the y of the tile row drawn on page 2.
	     */
	    private static int gapTotal;
	    private static int groupY;
	    private static int listStartY;
	
	    
	    /**
	     * Draws at most three rows around the selection, with arrow sprites when more entries lie
	     * above or below, then restores listY so repeated paints start at the same y. Example:
	     * seven entries with selected 6 start at 5, clamped to 4, showing rows 4 to 6; selected 0
	     * shows rows 0 to 2.
	     */
	    public static void drawList(Graphics g)
	    {
	    	Assets.redraw = true;
	        int entryIndex = 0;
	        int scrollIndex = 0;
	        switch (Assets.listMode)
	        {
	            case 0:
	            case 1:
	            case 2:
	                if (Assets.withHeader)
	                {
	                	// The header adds one text row plus six pixels; the shift is undone when
	                	// listY is reset at the end.
	                	Assets.listY += font.getFrameHeight() + 4 + 2;
	                }
	                entryIndex = Assets.selected - 1;
	                if (entryIndex >= 0)
	                {
	                    if (entryIndex + 3 > Assets.entries.length)
	                    {
	                        entryIndex = Assets.entries.length - 3;
	                        if (entryIndex < 0)
	                        {
	                            entryIndex = 0;
	                        }
	                    }
	                }
	                else {
	                    entryIndex = 0;
	                }
	                // Last visible row; with two entries and selected 1 the start is -1, raised to
	                // 0, and this end is cut to 1.
	                scrollIndex = entryIndex + 3 - 1;
	                if (scrollIndex > Assets.entries.length - 1)
	                {
	                    scrollIndex = Assets.entries.length - 1;
	                }
	                if (Assets.selected > 0)
	                {
	                	Assets.coverSheet.drawClipped(g, 32, 0, Assets.listX - 3, Assets.listY - 3, 7, 5);
	                }
	                while (entryIndex <= scrollIndex)
	                {
	                    if (Assets.redraw && Assets.selected == entryIndex)
	                    {
	                        GameScreen.drawLabeledFrame(g, Assets.coverSheet, Assets.titleX, Assets.listY, Assets.listWidth, 0, 1, null);
	                        Assets.redraw = false;
	                    }
	                    switch (Assets.listMode)
	                    {
	                        case 0:
	                            font.drawText(g, Assets.entries[entryIndex], 64, Assets.listY + (SpriteTable.bandHeights[1] >> 1), 3);
	                            break;
	                        case 1:
	                            font.drawText(g, Assets.entries[entryIndex], Assets.titleX + font.getGlyphWidth(54), Assets.listY + (SpriteTable.bandHeights[1] >> 1), 6);
	                            break;
	                        case 2:
	                            font.drawText(g, Assets.entries[entryIndex], Assets.titleX + 8, Assets.listY + (SpriteTable.bandHeights[1] >> 1), 6);
	                            // An entry whose first byte is 1 gets a 13 pixel checkbox 8 pixels
	                            // right of the list width; a second byte of 2 adds the tick, drawn
	                            // in two pieces.
	                            if (Assets.entries[entryIndex][0] == 1)
	                            {
	                                int checkX = Assets.titleX + Assets.listWidth + 8;
	                                int checkY = Assets.listY + 2;
	                                GameScreen.drawLabeledFrame(g, Assets.coverSheet, checkX, checkY, 13, 0, 4, null);
	                                if (Assets.entries[entryIndex][1] == 2)
	                                {
	                                	Assets.coverSheet.drawClipped(g, 3, 14, checkX + 1, checkY - 2, 15, 7);
	                                    Assets.coverSheet.drawClipped(g, 3, 21, checkX + 1, checkY - 2 + 7, 10, 6);
	                                }
	                            }
	                            break;
	                    }
	                    entryIndex++;
	                    
	                    // Each row advances by the frame height plus two pixels of spacing.
	                    Assets.listY += font.getFrameHeight();
	                    Assets.listY += 2;
	                }
	                if (Assets.selected < Assets.entries.length - 1)
	                {
	                	Assets.coverSheet.drawClipped(g, 24, 0, Assets.listX - 3, Assets.listY + 3, 7, 5);
	                }
	                Assets.listY = Assets.listStartY;
	                break;
	            case 3:
	            	// Mode 3 shows one wrapped page at a time in frame 1 with line spacing -3,
	            	// left-aligned at x 3, with its arrows at x 61.
	            	Assets.font.setFrame(1, 0);
	            	Assets.font.drawLines(g, Assets.groups[Assets.selected], 3, Assets.centerY + 7 + 2, 6, -3);
	                if (Assets.selected < Assets.entries.length - 1)
	                {
	                	Assets.coverSheet.drawClipped(g, 24, 0, 61, Assets.centerY + (Assets.groups[Assets.selected].length * font.getFrameHeight() >> 1) + 4, 7, 5);
	                }
	                // Page 2 adds five tile pieces at groupY - 6: tile i comes from source (10i,
	                // 12 + 12i) and lands at x 3 + 27i, so the fifth sits at x 111. Below its text
	                // come three 10 pixel icons and three labels.
	                if (Assets.selected == 2)
	                {
	                    for (int i = 0; i < 5; i++)
	                    {
	                    	Assets.tilesSheet.drawClipped(g, 0 + (i * 5 << 1), 12 + i * 12, 3 + i * 27, Assets.groupY - 6, 10, 12);
	                    }
	                    int offsetX = 0;
	                    int offsetY = 2 + Assets.centerY + 7 - 2 + (Assets.groups[Assets.selected].length * (font.getFrameHeight() - 3) >> 1);
	                    // Icons and labels fill the 121 pixel width with the gap rounded up; 30
	                    // covers the three icons. Example: label widths 20, 20 and 20 give span
	                    // 90, 31 / 5 = 6 remainder 1, so spacing 7.
	                    int labelSpan = 30 + SpriteTable.labelWidths[0] + SpriteTable.labelWidths[1] + SpriteTable.labelWidths[2];
	                    int spacing = (121 - labelSpan) / 5;
	                    int remainder = (121 - labelSpan) % 5;
	                    if (remainder > 0)
	                    {
	                        spacing++;
	                    }
	                    for (int i = 0; i < 6; i++)
	                    {
	                        // Items 0 to 2 are icons and 3 to 5 labels; offsetX accumulates the
	                        // widths already drawn, so each item starts after the earlier ones
	                        // plus i times the spacing. All labels are centred on labelHeights[1].
	                        if (i >= 3)
	                        {
	                            int labelIndex = i - 3;
	                            coverSheet.drawClipped(g, SpriteTable.labelX[labelIndex], SpriteTable.labelY[labelIndex], 3 + i * spacing + offsetX, offsetY - 0 + 5 - (SpriteTable.labelHeights[1] >> 1), SpriteTable.labelWidths[labelIndex], SpriteTable.labelHeights[labelIndex]);
	                            offsetX += SpriteTable.labelWidths[labelIndex];
	                        }
	                        else {
	                        	tilesSheet.drawClipped(g, 80, SpriteTable.iconY[i], 3 + i * spacing + offsetX, offsetY, 10, 10);
	                            offsetX += 10;
	                        }
	                    }
	                }
	                if (Assets.selected > 0)
	                {
	                	Assets.coverSheet.drawClipped(g, 32, 0, 61, Assets.centerY - ((Assets.groups[Assets.selected].length + 1) * font.getFrameHeight() >> 1) + 20, 7, 5);
	                }
	                break;
	        }
	    }
	
	    /**
	     * Activates a list and lays it out from the frame 0 font height; at most three visible
	     * rows, plus a header row and 4 pixels when withHeader, are centred on y. Example: frame
	     * height 10, two entries with header gives listY = y - 17, kept in listStartY.
	     */
	    public static void setList(byte[][] items, int mode, int initialSelection, boolean withHeader, int x, int y)
	    {
	    	Assets.withHeader = withHeader;
	    	Assets.listActive = true;
	    	Assets.entries = items;
	    	Assets.listMode = mode;
	    	Assets.listX = x;
	    	Assets.centerY = y;
	        
	    		font.setFrame(0, 0);
	        int visibleRows = items.length;
	        if (visibleRows > 3)
	        {
	            visibleRows = 3;
	        }
	        if (!withHeader)
	        {
	        	Assets.listY = Assets.centerY - (visibleRows * font.getFrameHeight() + 0 >> 1);
	        }
	        else {
	        	Assets.listY = Assets.centerY - ((visibleRows + 1) * font.getFrameHeight() + 4 >> 1);
	        }
	        Assets.listStartY = Assets.listY;
	        selected = initialSelection;
	        
	        switch (Assets.listMode)
	        {
	            // Widths pad the widest entry; mode 2 also centres the 8 pixel gap and 13 pixel
	            // checkbox that drawList places right of the list, so titleX = x - (width + 21) /
	            // 2.
	            case 0:
	            	Assets.listWidth = maxEntryWidth(items.length) + 26;
	            	Assets.titleX = Assets.listX - (Assets.listWidth >> 1);
	                return;
	            case 1:
	            	Assets.listWidth = maxEntryWidth(items.length) + 16;
	            	Assets.titleX = Assets.listX - (Assets.listWidth >> 1);
	                return;
	            case 2:
	            	Assets.listWidth = maxEntryWidth(items.length) + 16;
	            	Assets.titleX = Assets.listX - (Assets.listWidth + 8 + 13 >> 1);
	                return;
	            // Only mode 3 goes on to the page setup below; the other modes return after
	            // sizing.
	            case 3:
	                break;
	            default:
	                return;
	        }
	        font.setFrame(1, 0);
	        // Each entry is wrapped to 121 pixels in frame 1, giving one page per entry; mode 3
	        // needs at least three entries because pages 1 and 2 are read below.
	        Assets.groups = new byte[items.length][][];
	        for (int i = 0; i < items.length; i++)
	        {
	        	Assets.groups[i] = font.wrapText(Assets.entries[i], 121, font.frameIndex);
	        }
	        // count the second entry's lines up to the first text after a blank run, and the blank height
	        int maxOffset = -1;
	        // Example: page 1 lines "a", "b", "", "c" give extraSpacing 2 and gapTotal one frame
	        // height, stopping at "c"; a page without blank lines counts all its lines and leaves
	        // gapTotal 0.
	        short extraSpacing = 0;
	        int j = 0;
	        gapTotal = 0;
	        for (; j < Assets.groups[1].length; j++)
	        {
	        	byte[] line = Assets.groups[1][j];
	            if (line.length != 0)
	            {
	                if (maxOffset == 0)
	                {
	                    break;
	                }
	                extraSpacing++;
	            }
	            else {
	            	gapTotal += font.getFrameHeight();
	                maxOffset = 0;
	            }
	        }
	        // groupY is derived from the page 2 line count at -3 line spacing, then pushed down by
	        // the counted page 1 lines, half the blank height and 6 more pixels.
	        Assets.groupY = Assets.centerY + 7 - 2 - (Assets.groups[2].length * (font.getFrameHeight() - 3) >> 1) + extraSpacing * (font.getFrameHeight() - 3) + (gapTotal >> 1) + 6;
	        // With several languages and language 3 stored, the tile row moves up 8 pixels.
	        if (font.loadLanguageNames().length > 1 && ObrBT.instance.loader.getLanguage() == 3)
	        {
	        	Assets.groupY -= 8;
	        }
	    }
	
	    /**
	     * Draws in a fixed order: backdrop copy only when needsPaint, footer, state-specific art,
	     * text block, then the list on top. Anchor 20 is TOP|LEFT.
	     */
	    protected final void paintScreen(Graphics g)
	    {
	        if (needsPaint)
	        {
	            g.drawImage(GameScreen.buffer, 0, 0, 20);
	        }
	        drawFooter(g, titleText, leftKeyText, rightKeyText);
	        PuzzleGame puzzle = ObrBT.instance.texts;
	        puzzle.setFrame(0, 0);
	        switch (state)
	        {
	            case 2:
	            case 11:
	                // States 2 and 11 draw a two-piece decoration at the right. If the top and
	                // bottom bands exceed 64 pixels, it starts below the top band and the lower
	                // piece shrinks to fit; otherwise a 64 pixel piece sits above the bottom band.
	                // Example: bands 30 and 20 put the pieces at y 37 and 44.
	                if (64 < SpriteTable.bandHeights[0] + SpriteTable.bandHeights[2])
	                {
	                	Assets.graphicsSheet.drawClipped(g, 8, 47, 111, SpriteTable.bandHeights[0], 14, 7);
	                	Assets.graphicsSheet.drawClipped(g, 50, 5, 103, SpriteTable.bandHeights[0] + 7, 25, 128 - (SpriteTable.bandHeights[0] + SpriteTable.bandHeights[2]) - 7);
	                }
	                else {
	                	Assets.graphicsSheet.drawClipped(g, 8, 47, 111, 128 - SpriteTable.bandHeights[2] - 64 - 7, 14, 7);
	                	Assets.graphicsSheet.drawClipped(g, 50, 5, 103, 128 - SpriteTable.bandHeights[2] - 64, 25, 64);
	                }
	                break;
	            case 5:
	                puzzle.setFrame(0, 0);
	                puzzle.drawText(g, puzzle.getLine(21), 64, SpriteTable.titleY, 3);
	                break;
	            case 9:
	                // The logo screen paints a white field under the logo every frame.
	                g.setColor(16777215);
	                g.fillRect(0, 0, 128, 128);
	                g.drawImage(Assets.logoImage, 10, 26, 20);
	                break;
	            case 10:
	                g.drawImage(Assets.splashImage, 0, 0, 20);
	                break;
	            case 24:
	                puzzle.setFrame(1, 0);
	                byte[][] storyLines = puzzle.wrapText(puzzle.getLine(119), 121, 1);
	                puzzle.drawLines(g, storyLines, 7, SpriteTable.bandHeights[0], 20, -3);
	                int messageY = 128 - SpriteTable.textGap + puzzle.getFrameHeight() * storyLines.length >> 1;
	                puzzle.setFrame(0, 0);
	                puzzle.drawText(g, puzzle.getLine(115), 64 - (puzzle.measureText(puzzle.getLine(115)) >> 1), messageY, 20);
	                break;
	        }
	        if (textLines != null)
	        {
	            // The saved font frame and row are reapplied here because the branches above may
	            // have changed the frame.
	            puzzle.setFrame(textFont, textFontRow);
	            puzzle.drawLines(g, textLines, textX, textY, textAnchor, textLineSpace);
	        }
	        if (listActive)
	        {
	            drawList(g);
	        }
	        needsPaint = false;
	    }
	
	    /**
	     * Takes the current time in milliseconds. In states 9 and 10 it accumulates time spent in
	     * the state and, past 3000 ms, moves on and drops that state's image; it also runs the
	     * catalog request that state 5 schedules.
	     */
	    protected final void onTimer(long ms)
	    {
	        if (state == 9 || state == 10)
	        {
	            // The first tick only records the start; elapsed time is added from the next tick
	            // on.
	            if (pressStart != -1)
	            {
	                elapsedMs += ms - pressStart;
	                pressStart = ms;
	                if (elapsedMs > 3000)
	                {
	                    PuzzleGame puzzle = ObrBT.instance.texts;
	                    // Clearing the start lets the next timed state count its own three seconds
	                    // from zero.
	                    pressStart = -1;
	                    if (state == 9)
	                    {
	                        // A language of -1 means none has been stored. When there are several
	                        // languages and none is chosen yet, the selection screen (12) is
	                        // shown; otherwise a language is selected here, defaulting to 0, before
	                        // state 13.
	                        if (puzzle.loadLanguageNames().length > 1 && loader.getLanguage() == -1)
	                        {
	                            setState(12, 0);
	                        }
	                        else {
	                            if (puzzle.loadLanguageNames().length != 1)
	                            {
	                                if (loader.getLanguage() == -1)
	                                {
	                                    ObrBT.instance.texts.selectLanguage(0);
	                                    loader.setLanguage((byte)0);
	                                }
	                                else {
	                                    ObrBT.instance.texts.selectLanguage(loader.getLanguage());
	                                }
	                            }
	                            else {
	                                ObrBT.instance.texts.selectLanguage(0);
	                                loader.setLanguage((byte)0);
	                            }
	                            setState(13, 0);
	                        }
	                        // The logo is released once the language or music screen takes over.
	                        Assets.logoImage = null;
	                        System.gc();
	                    }
	                    else if (state == 10)
	                    {
	                        // State 10 is the splash that follows the music prompt; after it comes
	                        // the main menu.
	                        setState(11, 0);
	                        Assets.splashImage = null;
	                    }
	                }
	            }
	            else {
	            	elapsedMs = 0;
	            	pressStart = ms;
	            }
	        }
	        // The request runs one tick after state 5 was seen and only with a catalog URL. Music
	        // is stopped first; if platformRequest reports that the application must exit before
	        // handling it, the application exits. An exception leaves requested false.
	        if (pendingLaunch)
	        {
	            if (hasCatalogUrl)
	            {
	                boolean requested = false;
	                try
	                {
	                	canvas.music.stopMusic(false);
	                    requested = ObrBT.instance.platformRequest(catalogUrl);
	                }
	                catch (Exception e)
	                {
	                }
	                if (requested)
	                {
	                	ObrBT.instance.exit();
	                }
	            }
	            // Whatever the outcome, launched blocks another attempt until setJumping(false)
	            // leaves state 5.
	            pendingLaunch = false;
	            launched = true;
	        }
	        if (state == 5 && !launched)
	        {
	        	pendingLaunch = true;
	        }
	    }
	
	    /**
	     * Handles every key: first the cheat sequence, then selection movement through
	     * selectedIndex, then confirm (key code -6 or FIRE), key code -7, and last the UP/DOWN
	     * language previews.
	     */
	    protected final void onCommand(int keyCode)
	    {
	        // a key sequence starting with '#' toggles the cheats
	        if (cheatCode == -1 && keyCode == GameScreen.KEY_POUND)
	        {
	        	cheatStep = 0;
	        	cheatCode = 0;
	        }
	        if (cheatCode != -1)
	        {
	        	// Each key shifts the value two bits left and ORs in the key code; cheatsActive
	        	// toggles only when exactly seven keys, counting the starting '#', give the
	        	// expected value. More than seven keys or a larger value abandons the sequence.
	        	cheatCode = cheatCode << 2 | keyCode;
	        	cheatStep++;
	            if (cheatStep == 7 && cheatCode == 180223)
	            {
	                GameScreen2.cheatsActive = !GameScreen2.cheatsActive;
	            }
	            if (cheatStep > 7 || cheatCode > 180223)
	            {
	            	cheatCode = -1;
	            	cheatStep = 0;
	            }
	        }
	        needsPaint = true;
	        
	        PuzzleGame game = ObrBT.instance.texts;
	        int action = GameScreen.lastGameAction;
	        // Runs for every key: UP and DOWN move the selection, other keys just read it, and -1
	        // comes back when no list is active.
	        int selectedIndex = Assets.selectedIndex(action);
	        previousState = state;
	        if (keyCode == -6 || action == GameScreen.FIRE)
	        {
	            switch (state)
	            {
	                case 2:
	                    // Settings indices above 1 are saved with setBits(1, ...) before the
	                    // switch.
	                    if (selectedIndex > 1)
	                    {
	                    	setBits(1, selectedIndex);
	                    }
	                    // Index 0 leads to the music toggle (16) and index 1 to the language list
	                    // (17).
	                    setState(16 + selectedIndex, 0);
	                    
	                    break;
	                case 8:
	                	// Resets the tips count and requests state 4 through
	                	// GameScreen.pendingState.
	                	PuzzleGame.tipsShown = 0;
	                	GameScreen.pendingState = 4;
	                	break;
	                case 11:
	                	// The index is saved with setBits(0, ...) so later getBits(0) returns
	                	// restore the highlight. Without progress the first entry is missing, so
	                	// the index shifts by one; without a URL 5 becomes 6. Example: neither,
	                	// index 4 becomes 5, then 6, the exit confirmation.
	                	setBits(0, selectedIndex);
	                    if (PuzzleGame.unlockedLevel == 1)
	                    {
	                        selectedIndex++;
	                    }
	                    if (!hasCatalogUrl && selectedIndex == 5)
	                    {
	                        selectedIndex++;
	                        // setState(6) runs twice here; both calls leave returnState at 11,
	                        // since the second sees state 6 already set.
	                        setState(6, 0);
	                    }
	                    setState(selectedIndex, 0);
	                    break;
	                case 13:
	                	// State 10 is entered before the choice is applied; index 0 enables music
	                	// and starts track 0, any other index disables it.
	                	setState(10, 0);
	                	if (selectedIndex == 0)
	                	{
	                		canvas.music.enableTracks();
	                		canvas.music.playTrack(0, true);
	                	}
	                	else
	                	{
	                		canvas.music.disableTracks();
	                	}
		                break;
	                case 6:
	                	// Index 0 exits the application; the other choice returns to returnState
	                	// with the menu highlight from slot 0.
	                	if (selectedIndex != 0)
	                	{
	                		setState(returnState, getBits(0));
	                	}
	                	else
	                	{
	                		ObrBT.instance.exit();
	                	}
		                break;
	                case 24:
	                	setState(11, getBits(0));
	                	break;
	                case 31:
	                	if (selectedIndex == 0)
	                	{
	                		// Confirming resets the saved progress fields, including mode 0,
	                		// persists them, then requests state 4; index 1 returns to the menu.
	                		PuzzleGame.unlockedLevel = 1;
	                		PuzzleGame.totalScore = 0;
	                		PuzzleGame.tipsShown = 0;
	                        PuzzleGame.mode = 0;
	                        PuzzleGame.musicOn = 1;
	                        PuzzleGame.currentLevel = 1;
	                        loader.saveState();
	                        PuzzleGame.tipsShown = 0;
	                        GameScreen.pendingState = 4;
	                	}
	                	else
	                	{
	                		setState(11, getBits(0));
	                	}
	                	break;
	                case 17:
	                	Assets.listActive = true;
	                	// The language is stored and applied, the settings list is rebuilt with
	                	// its slot 1 selection, and then everything is saved.
	                	loader.setLanguage((byte)selectedIndex);
			            game.selectLanguage(selectedIndex);
			            setState(2, getBits(1));
			            loader.saveState();
	                	break;
	                case 12:
			            // First-run language choice: applied and stored, then the music prompt,
			            // then saved.
			            loader.setLanguage((byte)selectedIndex);
			            game.selectLanguage(selectedIndex);
			            setState(13, 0);
			            loader.saveState();
	                	break;
	            }
	        }
	        // Key code -7 acts as back: most screens return to the menu or where they came from,
	        // while the menu and music prompt save the highlight and open the exit confirmation.
	        if (keyCode == -7)
	        {
	            switch (state)
	            {
	            	case 6:
		                setState(returnState, getBits(0));
	            		break;
	                case 4:
	                case 31:
	                case 3:
	                case 2:
	                	 // return to the menu
	                    setState(11, getBits(0));
	                	break;
	            	case 17:
	                    setState(2, getBits(1));
	                	break;
	                case 13:
	                	setBits(0, selectedIndex);
		                setState(6, 0);
	                	break;
	                case 11:
		                setBits(0, selectedIndex);
		                setState(6, 0);
		                
		                break;
	                case 12:
	                	// In the first-run language list, -7 still applies and stores the
	                	// highlighted language before switching to the exit confirmation.
	                	Assets.listActive = true;
			            loader.setLanguage((byte)selectedIndex);
			            game.selectLanguage(selectedIndex);
			            setBits(0, selectedIndex);
			            setState(6, 0);
	                	break;
	            }
	            
	        }
	        if (action == GameScreen.UP || action == GameScreen.DOWN)
	        {
	            switch (state)
	            {
	                // Moving the highlight in either language list reloads title, labels and
	                // description from that language's frame data; the right label uses column 1
	                // in state 12 and column 2 in state 17, matching setState.
	                case 12:
	                	Assets.listActive = true;
	                	titleText = game.getFrameData(selectedIndex, 3);
	                	leftKeyText = game.getFrameData(selectedIndex, 0);
	                	rightKeyText = game.getFrameData(selectedIndex, 1);
	                	textLines = game.wrapText(game.getFrameData(selectedIndex, 4), 121, 0);
		                return;
		            case 17:
		                Assets.listActive = true;
		                titleText = game.getFrameData(selectedIndex, 3);
		                leftKeyText = game.getFrameData(selectedIndex, 0);
		                rightKeyText = game.getFrameData(selectedIndex, 2);
		                textLines = game.wrapText(game.getFrameData(selectedIndex, 4), 121, 0);
	                	break;
	            }
	        }
	    }
	
	    /**
	     * Clears the text block and marks the backdrop for copying, then sets up newState. Some
	     * cases recurse or request a GameScreen state instead of building a screen. arg is the
	     * initial list selection where a case uses it.
	     */
	    private void setState(int newState, int arg)
	    {
	    	textLines = null;
	    	needsPaint = true;
	        PuzzleGame puzzleRef = ObrBT.instance.texts;
	        int oldState = state; 
	        state = newState;
	        
	        switch (state)
	        {
	        	case 0:
	        		// Mode 1 shows the story screen 24 first; any other mode starts play through
	        		// GameScreen.pendingState.
	        		if (PuzzleGame.mode == 1)
	        		{
	        			setState(24, 0);
	        			return;
	        		}
	        		GameScreen.pendingState = 4;
	        		return;
	            case 1:
	                listActive = false;
	                if (PuzzleGame.unlockedLevel != 1)
	                {
	                    state = 31;
	                    showText(20, 64, SpriteTable.titleY - (puzzleRef.getFrameHeight() << 1) + 9, 121, 3, -3, 0, 0);
	                    titleText = puzzleRef.getLine(3);
	                    rightKeyText = puzzleRef.getLine(94);
	                    byte[] line0 = puzzleRef.getLine(90);
	                    byte[] line1 = puzzleRef.getLine(91);
	                    setList(new byte[][] { line0, line1 }, 0, 0, true, 64, SpriteTable.titleY + 8);
	                    return;
	                }
	                PuzzleGame.tipsShown = 0;
	                GameScreen.pendingState = 4;
	                return;
	            case 2:
	            {
	                byte[][] strings;
	                if (puzzleRef.loadLanguageNames().length > 1 && state == 2)
	                {
	                	strings = new byte[2][];
	                    // The two-byte prefix marks the entry as a checkbox for drawList mode 2: 1
	                    // enables the box, 2 or 3 shows it ticked or empty from the current music
	                    // state.
	                    byte[] key = new byte[] { 1, canvas.music.active ? (byte)2 : (byte)3 };
	                    strings[0] = puzzleRef.concat(key, puzzleRef.getLine(15));
	                    // With several languages a second entry shows the stored language's name
	                    // from frame data column 5.
	                    strings[1] = puzzleRef.concat(puzzleRef.getLine(-1), puzzleRef.getFrameData(loader.getLanguage(), 5));
	                }
	                else {
	                	strings = new byte[1][];
	                	byte[] key = new byte[] { 1, canvas.music.active ? (byte)2 : (byte)3 };
	                	strings[0] = puzzleRef.concat(key, puzzleRef.getLine(15));
	                }
	                leftKeyText = puzzleRef.getLine(93);
	                titleText = puzzleRef.getLine(5);
                    rightKeyText = puzzleRef.getLine(94);
                    setList(strings, 2, arg, false, 51, SpriteTable.titleY);
	                return;
	            }
	            case 3:
	            {
	                listActive = false;
	                leftKeyText = null;
	                textLines = null;
	                // Help pages: each line gets byte 70 appended before wrapping, and the list
	                // centres in the space above the bottom panel at y (128 - bandHeights[2]) / 2.
	                byte[] l = puzzleRef.appendByte(puzzleRef.getLine(50), (byte)70);
	                byte[] l2 = puzzleRef.appendByte(puzzleRef.getLine(52), (byte)70);
	                byte[] l3 = puzzleRef.appendByte(puzzleRef.getLine(53), (byte)70);
	                setList(new byte[][] { l, l2, l3 }, 3, 0, false, 64, 128 - SpriteTable.bandHeights[2] >> 1);
	                titleText = puzzleRef.getLine(6);
	                rightKeyText = puzzleRef.getLine(94);
	                return;
	            }
	        	case 4:
	        	{
	        		byte[] text1 = puzzleRef.replaceBytes(puzzleRef.getLine(18), PuzzleGame.stringToBytes("%"), PuzzleGame.stringToBytes(ObrBT.instance.getAppProperty("MIDlet-Version")));
                    setTextBlock(text1, 64, SpriteTable.titleY, 121, 3, 0, 0, 0);
                    listActive = false;
                    titleText = puzzleRef.getLine(7);
                    rightKeyText = puzzleRef.getLine(94);
                    leftKeyText = null;
	                return;
	        	}
	            case 5:
	                // Both soft-key labels are cleared here; onTimer requests the URL on a later
	                // tick.
	                needsPaint = true;
	                listActive = false;
	                titleText = puzzleRef.getLine(8);
	                rightKeyText = null;
	                leftKeyText = null;
	                return;
	            case 6:
	                setList(new byte[][] { puzzleRef.getLine(90), puzzleRef.getLine(91) }, 0, 0, true, 64, SpriteTable.titleY);
	                showText(19, 64, SpriteTable.titleY - puzzleRef.getFrameHeight() - (puzzleRef.getFrameHeight() >> 1), 121, 3, 0, 0, 0);
	                titleText = puzzleRef.getLine(9);
	                rightKeyText = puzzleRef.getLine(94);
	                // Re-entering 6 from 6 would lose the origin, so the menu is used then.
	                if (oldState != 6)
	                {
	                    returnState = oldState;
	                }
	                else {
	                    returnState = 11;
	                }
	                return;
	            case 8:
	            	puzzleRef.setFrame(1, 0);
	                // Left-aligned text 23 at x 3 in frame 1; the showText state 8 case sets its
	                // spacing to -3.
	                showText(23, 3, SpriteTable.titleY, 121, 6, 0, 1, 0);
	                Assets.listActive = false;
	                titleText = puzzleRef.getLine(22);
	                leftKeyText = puzzleRef.getLine(92);
	                rightKeyText = null;
	                return;
	            case 10:
	                listActive = false;
	                break;
	            case 11:
	            {
	                PuzzleGame game = ObrBT.instance.texts;
	                if (hasCatalogUrl)
	                {
	                    if (PuzzleGame.unlockedLevel > 1 && PuzzleGame.mode == 3)
	                    {
	                        setList(new byte[][] { game.getLine(120), game.getLine(3), game.getLine(5), game.getLine(6), game.getLine(7), game.getLine(8), game.getLine(9) }, 1, arg, false, 51, SpriteTable.titleY);
	                    }
	                    else if (PuzzleGame.unlockedLevel > 1)
	                    {
	                        setList(new byte[][] { game.getLine(2), game.getLine(3), game.getLine(5), game.getLine(6), game.getLine(7), game.getLine(8), game.getLine(9) }, 1, arg, false, 51, SpriteTable.titleY);
	                    }
	                    else
	                    {
	                        setList(new byte[][] { game.getLine(3), game.getLine(5), game.getLine(6), game.getLine(7), game.getLine(8), game.getLine(9) }, 1, arg, false, 51, SpriteTable.titleY);
	                    }
	                }
	                else
	                {
	                    if (PuzzleGame.unlockedLevel > 1 && PuzzleGame.mode == 3)
	                    {
	                        setList(new byte[][] { game.getLine(120), game.getLine(3), game.getLine(5), game.getLine(6), game.getLine(7), game.getLine(9) }, 1, arg, false, 51, SpriteTable.titleY);
	                    }
	                    else if (PuzzleGame.unlockedLevel > 1)
	                    {
	                        setList(new byte[][] { game.getLine(2), game.getLine(3), game.getLine(5), game.getLine(6), game.getLine(7), game.getLine(9) }, 1, arg, false, 51, SpriteTable.titleY);
	                    }
	                    else
	                    {
	                        setList(new byte[][] { game.getLine(3), game.getLine(5), game.getLine(6), game.getLine(7), game.getLine(9) }, 1, arg, false, 49, SpriteTable.titleY);
	                    }
	                }
                    titleText = puzzleRef.getLine(4);
                    leftKeyText = puzzleRef.getLine(96);
                    rightKeyText = puzzleRef.getLine(9);
	                return;
	            }
	            case 12:
	            {
	                byte[][] lvlLines = puzzleRef.loadLanguageNames();
	                setList(lvlLines, 0, 0, true, 64, SpriteTable.titleY);
	                // The description hangs from listStartY with TOP|HCENTER, and language 0's
	                // frame data gives the first labels.
	                int textY = listStartY;
	                byte[] t = puzzleRef.getFrameData(0, 4);
	                setTextBlock(t, 64, textY, 121, 17, 0, 0, 0);
	                titleText = puzzleRef.getFrameData(0, 3);
	                leftKeyText = puzzleRef.getFrameData(0, 0);
	                rightKeyText = puzzleRef.getFrameData(0, 1);
	                return;
	            }
	        	case 13:
	        		// A language is always selected before the music prompt. Index 0 is used when
	        		// there is only one language or no stored language, and in both cases 0 is
	        		// also stored.
	        		if (puzzleRef.loadLanguageNames().length <= 1 || loader.getLanguage() != -1)
	                {
	        			if (puzzleRef.loadLanguageNames().length != 1)
	        	        {
	        	            if (loader.getLanguage() != -1)
	        	            {
	        	                ObrBT.instance.texts.selectLanguage(loader.getLanguage());
	        	            }
	        	            else {
	        	                ObrBT.instance.texts.selectLanguage(0);
	        	                loader.setLanguage((byte)0);
	        	            }
	        	        }
	        			else {
		                    ObrBT.instance.texts.selectLanguage(0);
		                    loader.setLanguage((byte)0);
		                }
	                }
	                setList(new byte[][] { puzzleRef.getLine(90), puzzleRef.getLine(91) }, 0, 0, true, 64, SpriteTable.titleY);
	                showText(1, 64, SpriteTable.titleY - puzzleRef.getFrameHeight() - (puzzleRef.getFrameHeight() >> 1), 121, 3, 0, 0, 0);
	                titleText = puzzleRef.getLine(15);
	                leftKeyText = puzzleRef.getLine(96);
	                rightKeyText = puzzleRef.getLine(9);
	        		return;
	            case 16:
		            // Music is toggled, the checkbox patched in place, and previousState, the
		            // settings screen, restored directly without rebuilding its list.
		            if (canvas.music.active)
		            {
		            	canvas.music.disableTracks();
		            	canvas.music.stopMusic(false);
		            }
		            else
		            {
		            	canvas.music.enableTracks();
		            	canvas.music.playTrack(0, true);
		            }
		            setMusicChecked(canvas.music.active);
		            state = previousState;
	                titleText = puzzleRef.getLine(5);
	                leftKeyText = puzzleRef.getLine(93);
	                rightKeyText = puzzleRef.getLine(94);
	            	return;
	            case 17:
	                // The stored language is preselected, and its frame data supplies the
	                // description and labels.
	                setList(puzzleRef.loadLanguageNames(), 0, loader.getLanguage(), true, 64, SpriteTable.titleY);
	                setTextBlock(puzzleRef.getFrameData(loader.getLanguage(), 4), 64, listStartY, 121, 17, 0, 0, 0);
	                titleText = puzzleRef.getFrameData(loader.getLanguage(), 3);
	                leftKeyText = puzzleRef.getFrameData(loader.getLanguage(), 0);
	                rightKeyText = puzzleRef.getFrameData(loader.getLanguage(), 2);
	                return;
	            case 24:
	                listActive = false;
	                leftKeyText = puzzleRef.getLine(95);
	                rightKeyText = null;
	                titleText = puzzleRef.getLine(116);
	                PuzzleGame.mode = 3;
	                loader.saveState();
	                return;
	            default:
	                break;
	        }
	    }
}
