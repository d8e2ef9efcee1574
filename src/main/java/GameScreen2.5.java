import javax.microedition.lcdui.Graphics;

final class GameScreen2 extends PuzzleGame
{
    private GameScreen host2;
    private int state;
    private int animFrame2;
    private byte[] bufferA, bufferB;
    public static boolean paused;
    private boolean blinkOn, dirty3;
    private boolean active2, ghostMode, blinkOn2;
    private int[] pathY;
    private byte[][] frameData2;
    private PuzzleGame[][] cells;
    private int baseY, dirtyFlags, clearTicks;
    private static int baseX = 6, originY;
    private int bonusCount, aimMode, dividerY;
    private static int gameMode;
    static int frameCount;
    public static int currentLevel;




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
            case 21: // '\025'
                blinkOn = true;
                bufferA = s.getLine(92);
                bufferB = null;
                Assets.drawMessage(GameScreen.buffer.getGraphics(), s.getLine(28), bufferA, bufferB);
                return;

            case 12: // '\f'
                // Clearing the dirty flags before the full repaint makes the next frame start with
                // nothing pending.
                dirtyFlags = 0;
                drawPanel( GameScreen.buffer.getGraphics(), true );
                break;

            case 1: // '\001'
                byte lines[][];
                lines = new byte[5][];

                lines[0] = s.getLine(12);
                lines[1] = s.getLine(13);
                // Prefixes line 15 with a two-byte header whose second byte is 2 when the HUD is
                // active and 3 otherwise, so the same text renders in two variants.
                lines[2] = s.concat(
                                (new byte[] {
                                            1, host2.hud.active ? (byte)2 : 3
                                        }),
                                s.getLine(15));

                lines[3] = s.getLine(6);
                lines[4] = s.getLine(88);
                // 128 minus the size-2 frame height, halved, centres the menu vertically; >> binds
                // looser than -, so the subtraction happens first.
                Assets.drawFrames(lines, 2, selected, true, 64, 128 - Res.sizes[2] >> 1);
                // The gap between the asset frame height and the text frame height is used as the
                // load area's vertical offset.
                int dy = (Assets.getFrameHeight() - s.getFrameHeight());
                setupLoad(11, 64, dy, 121, 17, 0, 0, 0);
                bufferA = s.getLine(96);
                bufferB = s.getLine(94);
                return;

            case 0: // '\0'
                // Clearing the ready flag forces the assets to be prepared again before they are
                // next used.
                Assets.ready = false;
                frameData2 = null;
                return;

            case 3: // '\003'
                    // Places the load area two text lines above the bottom edge, leaving room for
                    // the two lines drawn below it.
                    setupLoad( 17, 64, Res.screenHeight - 2 * s.getFrameHeight(), 121, 3, 0, 0, 0);
                Assets.ready = false;

                bufferB = s.getLine(94);
                Assets.drawFrames( new byte[][]{ s.getLine(90), s.getLine(91) }, 0, 0, true, 64, Res.screenHeight );
                return;

            case 6: // '\006'
                Assets.ready = false;
                setupLoad( 19, 64, Res.screenHeight - 2 * s.getFrameHeight(), 121, 3, 0, 0, 0);
                Assets.drawFrames(new byte[][]
                { s.getLine(90), s.getLine(91) }, 0, 0, true, 64, Res.screenHeight );
                bufferB = s.getLine(94);
                return;

            case 5: // '\005'
                state = 5;
                // Each entry is scaled to fit 70 pixels so all three fit side by side in one row.
                byte isoFrame[] = s.scaleFit( s.getLine(50), (byte)70 );
                byte scoreFrame[] = s.scaleFit( s.getLine(52), (byte)70 ) ;
                byte setBgFrame[] = s.scaleFit( s.getLine(53), (byte)70 );
                Assets.drawFrames(new byte[][]
                { isoFrame, scoreFrame, setBgFrame }, 3, 0, false, 64, Res.screenHeight - Res.sizes[2] );
                frameData2 = null;
                bufferA = null;
                bufferB = s.getLine(94);
                return;
        }
    }

    private void drawBoard( Graphics g )
    {


        PuzzleGame sp = Assets.spriteSheet;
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
                if(gameMode==1){
                    // Positions are 16.16 fixed point; >> 16 takes the whole pixel. The tile is 10
                    // by 12, so -5 and -6 centre it.
                    sp.drawClipped(g, tx, ty, (cells[col][row].posX >> 16) - (row %2==0 ?5:0), (cells[col][row].posY >> 16) - 6, 10, 12);
                }
                else {
                    sp.drawClipped(g, tx, ty, (cells[col][row].posX >> 16) - 5, (cells[col][row].posY >> 16) - 6, 10, 12);
                }
            }

        if(gameMode==1){
            // The column bottom follows row 1's y plus clearTicks, so it grows while the clear
            // counter runs.
            int _y = (cells[0][1].posY >> 16) + 2+clearTicks;
            for (int _by = originY; _by < _y; _by+=6) {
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
        PuzzleGame sp = Assets.spriteSheet;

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

            case 6: // '\006'
                sp.drawClipped(g,  Res.srcX5[f], Res.srcY5[f], x - ( Res.width5[f] >> 1), y - ( Res.height5[f] >> 1), Res.width5[f], Res.height5[f]);
                return;

            case 7: // '\007'
                if(active2||ghostMode)  sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                int wb = x - ( Res.width4[f] >> 1);
                int hb = y - ( Res.height4[f] >> 1);

                sp.drawClipped( g,  Res.srcX4[f], Res.srcY4[f], wb, hb, Res.width4[f], Res.height4[f]);
                return;

            case 5: // '\005'

                if(active2||ghostMode) sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                sp.drawClipped( g,  Res.srcX3[f], Res.srcY3[f], drawX, drawY, Res.width3[f], Res.height3[f] );
                return;

            case 0: // '\0'
                if( kind < 3 )
                {
                    sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                    return;
                }
                int frame;
                frame = 1;
                if( !blinkOn2 )
                    frame = animFrame2 <= 5 ? animFrame2: 5;

                sp.drawClipped( g, 0 + frame * 12, 110, x - 6, y - 8 - 3, 12, 7 );

                sp.drawClipped(g, Res.srcX6[bonusCount], Res.srcY6[bonusCount], x - ( Res.width6[bonusCount] >> 1), y - ( Res.height6[bonusCount] >> 1), Res.width6[bonusCount], Res.height6[bonusCount]);
                if(bonusCount==2&&aimMode==1) {
                    // The two side markers move apart by a third of the half width per step of f,
                    // mirrored around x.
                    sp.drawClipped( g,  150,30,  x - ( ( Res.width6[bonusCount] >> 1) /3 * f)-3, y -6, 6, 13);
                    sp.drawClipped( g,  156,30,  x + ( ( Res.width6[bonusCount] >> 1) /3 * f)-3, y -6, 6, 13);
                }
                return;

            case 1: // '\001'

                // Values of f from 5 up wrap to 0, so the animation loops over five frames.
                if( f >= 5 ) f = 0;

                sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );

                drawX = x - ( Res.width1[f] >> 1);
                drawY = y - ( Res.height1[f] >> 1);
                sp.drawClipped(g, Res.srcX1[f], Res.srcY1[f], drawX, drawY, Res.width1[f], Res.height1[f]);
                return;

            case 2: // '\002'
                sp.drawClipped( g, tileCol * 10, (tileRow+f) * 12, drawX, drawY, 10, 12 );
                return;
            case 3: // '\003'

                sp.drawClipped( g, tileCol * 10, tileRow * 12, drawX, drawY, 10, 12 );
                sp.drawClipped( g, 80+(f)*10, 1, x - 5, y - 5, 10, 10 );
                return;

            case 4: // '\004'

                drawX = x - ( Res.width2[f] >> 1);
                drawY = y - ( Res.height2[f] >> 1);
                sp.drawClipped(g, Res.srcX2[f], Res.srcY2[f], drawX, drawY, Res.width2[f], Res.height2[f]);
                return;

            case 8: // '\b'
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
            g.setColor( Res.bannerColors[0] );
            g.fillRect( 0, 0, 128, 128 );
            // The top of the tiled area is the banner centre plus 7; tiling only happens when that
            // row is still inside the 128-pixel screen.
            if( 128 - ( (baseY>>16) - 7 +  14) > 0 )
                 GameScreen.drawTiledRect(g, Assets.tiles, 0, 12, 0, (baseY>>16) - 7 + 14, 128, 128 - ( (baseY>>16) - 7 +  14), 2, 2, 2);
        }
        g.setColor( 0xd68502 );
        // Three nested rectangles, each 2 pixels smaller per side, draw the frame border in three
        // colours.
        g.fillRect( baseX - 6 - 1, originY - 6, 130, 125 );
        g.setColor( 0xffe203 );
        g.fillRect( baseX - 4, originY - 4, 124, 121 );
        g.setColor( 0xfa9d00 );
        g.fillRect( baseX - 2, originY - 2, 120, 117 );

        g.setColor( 0x5eb2b8 );
        g.fillRect( baseX, originY, 116, dividerY - originY );

        g.setColor( 0 );
        g.fillRect( baseX, dividerY, 116, (originY + 113 - dividerY ) );

        // The clip stops the backdrop spilling outside the board's width; it is reset to the full
        // screen right after.
        g.setClip( baseX, originY, 116, 128 );

        if( Assets.backdrop != null )
        {
            // Anchor 36 is TOP|LEFT, so the backdrop hangs from the divider line.
            g.drawImage( Assets.backdrop, baseX, dividerY, 36 );
        }
        g.setClip( 0, 0, 128, 128 );


        if( drawBackground )
            Assets.tiles.drawClipped( g, 0, 0, 0, (baseY>>16) - 7, 128, 14);
    }
}
