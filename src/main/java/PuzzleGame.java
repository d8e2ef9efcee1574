import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PuzzleGame {
	
	private static final String[] musicFiles 	= {"/Music2_Scrubble_2.mid",
											       "/lose.mid","/level_complete.mid","/BombExplode.mid",
												   "/Match.mid",
												   "/crate.mid",
												   "/drop.mid","dangerbar.mid"};
	
	private static final boolean[] trackEnabled  = {true,true,true,true,true,true,true,true};
	
	// The tables read by decodeInts, each at its index: a length, then the values.
	private static final String TABLES = "\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0006\u0001\u0001\u0001\u0001\u0001\u0002\n\u0000\u0003\u0007\n\u000e\u0011\u0015\u0018\u001c\u001f\u001f\u0008\u0008\u0005\u0008\u0008\u0008\u0008\u0008\u0008\u0008\u0008\u0006\u0008\u0008\u0006\u0008\u0008\u0006\u0008\u0008\u0006\u0008\u0008\u0008\u0008\u0008\u0008\u0008\u0008\u0008\u0008";
	
	private static int[] pathWeights = decodeInts(32,TABLES);
	private static byte[] mapData;
	static int[] levelThresholds = decodeInts(39,TABLES);
	public static int musicOn = 1;
	public static int unlockedLevel = 1,currentLevel = 1;
	int originX;
	public int scrollY;
	public int frameIndex;
	private GameScreen host;
	private byte[] frameCounts;
	byte[] frameWidths;
	byte[] frameHeights;
	byte[] frameBits;
	private short[][] glyphOffsets;
	private byte[] saveData;
	public boolean loop;
	public  static int streak = 1;
	int selectedLevel;
	private int[] levelOrder;
	private StringBuffer charBuffer;
	private String languages;
	private byte[][] textLines;
	boolean finished;
	private Image[] images;
	public boolean active;
	boolean tutorial;
	private boolean needsRedraw;
	public static int[] highScores = new int[]{10000, 8000, 6000, 4000, 2000};
	public static int totalScore;
	private Player[] players;
	private MIDlet midlet;
	private RecordStore recordStore;
	private byte[][][] frameData;

	
	public static int[] handSizes = decodeInts(50,TABLES);
	public static short[] mapNodeX;
	public static short[] mapNodeY;

	public static int mode;
	public static int tipsShown;
	
	protected void onKeyPressed(int keyCode){}
	
	public static int[] decodeInts(int index,String s)
	{
		int count = 0;
		// read a char that specifies the number of ints to decode
		char length = s.charAt(index++);
		// create the array to return
		int[] values = new int[length];
		// until we have decoded all the specified number 
		while (count < length)
		{
			// each following char holds one value
			values[count] = s.charAt(index++);
			// increase index.
			count++;
		}
		return values;
	}
	
    public int getFrameHeight()
    {
    	return frameHeights[frameIndex];
    }
    
    public byte[] appendByte(byte[] data, byte value)
    {
        return concat(data, new byte[]{value});
    }
    
    public byte[][] wrapText(byte[] text,int width,int font)
    {
        int pos = 0;

        setFrame(font, scrollY);

        Vector lines = new Vector();
        for(int char_pos = 0; char_pos < text.length; char_pos = pos)
        {
            int startPos = char_pos;
            int lineWidth = 0;
            int lineEnd = -1;
            
            for(;lineWidth < width &&
            			 pos < text.length &&
            			 text[pos] != 70;
            			 pos++)
            {
                lineWidth += getGlyphWidth(text[pos]) + saveData[frameIndex];
                if(text[pos] == 5)
                    lineEnd = pos;
            }
            
            if(startPos == pos)
            {
                pos = char_pos + 1;
                lines.addElement(new byte[0]);
            } else
            {
                // break at the current position when the line fits, otherwise at the last space
                if(lineWidth < width ||
                		(lineWidth == width &&
                		 (pos > text.length - 1 || text[pos] == 5 || text[pos - 1] == 5)))
                    lineEnd = pos;
                else
                if(lineEnd < 0)
                    lineEnd = pos;
                
                byte lineBytes[] = new byte[lineEnd - startPos];
                System.arraycopy(text, startPos, lineBytes, 0, lineEnd - startPos);
                lines.addElement(lineBytes);
                
                if(lineEnd < text.length &&
        			       (text[lineEnd] == 70 ||
        			        text[lineEnd] == 5))
                {
                	pos = lineEnd + 1;
                }
                else
                    if(lineEnd < text.length - 1)
                    {
                        if(text[lineEnd + 1] == 70 ||
                        				   text[lineEnd + 1] == 5)
                        {
                        	pos = lineEnd + 2;
                        }
                        else
                        	pos = lineEnd;
                    }
                    else
                    	pos = lineEnd;
            }
        }
        byte result[][] = new byte[lines.size()][];
        for(int i = 0; i < result.length; i++)
            result[i] = (byte[]) lines.elementAt(i);
        return result;
    }
    
    public void drawText(Graphics graphics,byte[] text,int x,int y,int anchor)
    {
    	// remember the current clip
        int clipHeight	= graphics.getClipHeight();
        int clipWidth	= graphics.getClipWidth();
        int clipX	= graphics.getClipX();
        int clipY	= graphics.getClipY();
        // the next two if's determine the x and the y offset 
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= measureText(text);
        else
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= measureText(text) >> 1;
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= getFrameHeight() >> 1;
        else
        if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        	y -= getFrameHeight();
        // the next loop is for parsing the string
        for(int textPos = 0;textPos < text.length;textPos++)
        {
        	// if the current char is not empty or end of line
            if(text[textPos] >= 5)
            {
            	// get the width of the current glyph
                int glyphWidth = getGlyphWidth(text[textPos]);
                // row of the glyph strip selected by scrollY
                int glyphY = scrollY * frameHeights[frameIndex];
                // get the view rectangle which is the glyph we display
                graphics.setClip(x, y, glyphWidth, frameHeights[frameIndex]);
                // shift the glyph strip so the wanted glyph lands inside the clip
                graphics.drawImage(images[frameIndex],x - glyphOffsets[frameIndex][text[textPos] - 5],
                					 y - glyphY, 20);
                // move to next glyph
                x += glyphWidth + saveData[frameIndex];
            }
        }
        // return the global clip to it's previous state
        graphics.setClip(clipX, clipY,clipWidth, clipHeight);
    }
    
    public int drawLines(Graphics graphics,byte text[][], int x, int y, int anchor, int lineSpace)
    {
    	/*
    	 *  if the text is vertically centred, move up by half
    	 *  of the height of all lines together.
    	 */
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
        {
        	// remove the graphics center specified 
            anchor &= ~Graphics.VCENTER;
            // calculate center by number of lines and their height
            y -= (frameHeights[frameIndex] + lineSpace) * (text.length >> 1);
            // if we have odd number of lines we add extra half line to y offset
            if(text.length % 2 != 0)
                y -= frameHeights[frameIndex] + lineSpace >> 1;
        }
        // loop on all lines to draw
        for(int i = 0; i < text.length; i++)
        {
        	// draw the current line
            drawText(graphics, text[i], x, y, anchor);
            // increase our vertical pen postion, so it's ready for next line
            y += frameHeights[frameIndex] + lineSpace;
        }
        // return the y position below the last line
        return y;
    }
    
    public void setLanguage(byte b)
    {
        saveData[3] = b;
    }
    
    public int getLanguage()
    {
        return saveData[3];
    }
    
    public int pollValue()
    {
        int value = parent.valueCode;
        parent.encodeFrame(0);
        return value;
    }
    
    public PuzzleGame(int value, GameScreen2 world)
    {
        this(false, false);
        lastIndex = -1;
        visible = true;
        this.world = world;
        encodeFrame(0);
    }
    
    public PuzzleGame(int kind,int column,int row, GameScreen2 world)
    {
        this(false, false);
        lastIndex = -1;
        visible = true;
        this.world = world;
        encodeFrame(0);
        spawnX = column;
        spawnY = row;
    }
    
    public PuzzleGame(String path) throws IOException
    {
        image = Image.createImage(path);
    }
    
    public PuzzleGame()
    {
    }
    
    private void writeInt24(byte[] data, int offset, int value)
    {
        data[offset] = (byte)(255 & value >> 16);
        offset++;
        data[offset] = (byte)(255 & value >> 8);
        offset++;
        data[offset++] = (byte)(255 & value);
    }
    
    private int readInt24(byte[] data, int offset)
    {
        int value = (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
        return value;
    }

	public void setFrame(int frame, int row)
    {
        scrollY = row;
        frameIndex = frame;
    }
	
    public static byte levelOffset(int level)
	{
		int counter = 0;

		while(level > levelThresholds[counter])
			counter++;

		return (byte)(level - levelThresholds[counter - 1]);
	}
    
    public static byte levelIndex(int level)
    {
		int counter = 0;

		while(counter < levelThresholds.length &&
			         level > levelThresholds[counter])
			counter++;

		return (byte)counter;
	}
    
    public void advanceLevel()
	{
		byte previousIndex = levelIndex(unlockedLevel);

		if(unlockedLevel != levelThresholds[levelThresholds.length - 1])
			{
			unlockedLevel++;
			currentLevel++;
			}

		if(levelIndex(unlockedLevel) - previousIndex == 1)
			{
				streak = 1;
			}
		else
			streak = 0;
	}
    
    public static int fixedMul(int x, int y) {
		return (int)((long)x * (long)y >> 16);
		}
	
    public static int fixedDiv(int x, int y) {
		return (int)(((long)x << 32) / (long)y >> 16);
		}

	public static int fixedSqrt(long value) {
		long root = value + 65536L >> 1 >> 8;
		long iterations = 8L;
		long scaled = value >> 8;

		do {
			root = (int)(root + ((scaled << 24) / root >> 8) >> 1);
			iterations -= 1L;
		} while(iterations != 0L);

		return (int)(root << 8);
	}
	
	public void setJumping(boolean jumping)
	{
		this.jumping = jumping;
	}
	
	public static int fixedSin(int angle) {
		int x = angle % 411774;
		boolean negative = false;
		if(x < 0) {
			negative = true;
		}

		if(negative) {
			x = -x;
			}

		if(x >= 102943) {
			if(x >= 205887) {
				if(x < 308830) {
					x -= 205887;
					negative = !negative;
				} else {
					x = 411774 - x;
					negative = !negative;
				}
			} else {
				x = 205887 - x;
			}
		}

		int square = (int)((long)x * (long)x >> 16);
		int result = (int)(x * (65536L + (square * (((long)square * 498 >> 16) - 10881) >> 16)) >> 16);
		return negative? -result : result;
	}
	
	public void setValue(int value)
	{
		parent.valueCode = value;
	}
	
	public int nextValue()
    {
        int value;
        if(frameIndex == 0)
        {
            value = 0;
        } else
        {
            frameIndex--;
            value = children[0].valueCode;
            int newValue = world.nextCode();
            children[0].encodeFrame(newValue);
        }
        return value;
    }
	
	public int getFirstCode()
	{
		return children[0].valueCode;
	}
	
	public boolean addChild(PuzzleGame bean)
    {
        boolean added;
        if(frameIndex < children.length - 1)
        {
            children[frameIndex].encodeFrame(0);
            if(frameIndex == 0)
            {
                int newValue = world.nextCode();
                children[0].encodeFrame(newValue);
            }
            frameIndex++;
            added = true;
        } else
        {
            added = false;
        }
        return added;
    }
	
	public void drawClipped(Graphics g, int srcX, int srcY, int x, int y, int width, int height)
    {
        try
        {
            int old = g.getClipX();
            int old1 = g.getClipY();
            int old2 = g.getClipWidth();
            int old3 = g.getClipHeight();
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 0);
            g.setClip(old, old1, old2, old3);
        }
        catch(Exception exception) { }
    }
	
	public void stopMusic(boolean flag)
	{
		selectedLevel = -1;
		if(frameIndex != -1)
		{
			try
			{
				players[frameIndex].stop();
				if(players[frameIndex].getState() != Player.UNREALIZED)
				{
					players[frameIndex].setMediaTime(0L);
				}
			}
			catch(Exception exception) { }
			frameIndex = -1;
		}
	}
	
	int getCode()
	{
		return valueCode;
	}
	
	protected void onTimer(long ms)
	{
	     frameIndex += 25;
	     
	     if(frameIndex > 200)
	     {
	    	 finished = !finished;
	    	 frameIndex = 0;
	     }
	}
	
	public byte[] getFrameData(int language, int entry)
	{
		return this.frameData[language][entry];
	}
	
	public byte[] getLine(int pos)
    {
        if(pos == -1)
            return stringToBytes("");
        else
            return textLines[pos];
    }
	
	public void playTrack(int music,boolean rep)
	{
		if(active&&trackEnabled[music])
		{
		 selectedLevel = music;
	     loop = rep;
		}
	}
	
	public void setTarget(int x, int y)
	{
		posX = x;
		originX = x;
		selectedLevel = x;
		posY = y;
		scrollY = y;
		frameIndex = y;
		int distanceSquared = fixedMul(x - GameScreen2.CELL_SIZE, x - GameScreen2.CELL_SIZE)
				+ fixedMul(y - GameScreen2.BOARD_OFFSET, y - GameScreen2.BOARD_OFFSET);
		// fixed point square root by Newton iteration
		int iterations = 8;
		int root = distanceSquared + 65536 >> 1;
		do {
			root = (int)(root + (((long)distanceSquared << 32) / root >> 16) >> 1);
		} while(--iterations != 0);
		distance = root;
	}
	
	// selectedLevel doubles as two packed bytes
	protected final void setBits(int slot, int value)
	{
		switch(slot)
		{
		case -1:
			selectedLevel = 0;
			return;
		case 0:
			selectedLevel &= 0xff00;
			selectedLevel |= value;
			break;
		case 1:
			selectedLevel &= 0xff;
			selectedLevel |= value << 8;
			return;
		default:
			break;
		}
	}
	
	protected final int getBits(int slot)
	{
		switch(slot)
		{
		case 0:
			return selectedLevel & 0xff;
		case 1:
			return selectedLevel >> 8 & 0xff;
		default:
			return 0;
		}
	}
	
	public boolean allPlayersIdle()
    {
        for(int i = 0; i < players.length; i++)
            if(players[i] != null && players[i].getState() == Player.STARTED)
                return false;

        return true;
    }
	
	public boolean isOn()
    {
        return parent.valueCode != 0;
    }
	
	public int getGlyphWidth(int glyph)
	{
		return glyph >= 5 ? (this.glyphOffsets
					      [this.frameIndex][glyph - 5 + 1]
					      - this.glyphOffsets
								 [this.frameIndex][glyph - 5]) : 0;
	}
	
	public void refillHand()
    {
        frameIndex = 0;
        int i = 0;
        while(i < selectedLevel)
        {
            i++;
            frameIndex++;
        }

        children[0].encodeFrame(world.nextCode());
    }
	
	public int indexOfScore(int score)
	{
		boolean found = false;
		int index = -1;
		for(int i = 0;i < highScores.length;i++)
		{
			if(score == highScores[i])
			{
				index = i;
				found = true;
			}
		}
		return found ? index : -1;
	}
	
	public int measureText(byte[] text)
	{
		int width = 0;
		for(int i = 0;i < text.length;i++)
		{
			width += getGlyphWidth(text[i]);
			width += this.saveData[this.frameIndex];
		}
		return width - this.saveData[this.frameIndex];
	}
	
	public byte[][] loadLanguageNames()
    {
        byte[][] lines = new byte[languages.length()][];
        for(int i = 0; i < languages.length(); i++)
            lines[i] = getFrameData(i, 5);

        return lines;
    }
	
	public static String bytesToString(byte[] bytes)
    {
        StringBuffer str = new StringBuffer();
        for(int i = 0; i < bytes.length; i++)
            str.append((char)(bytes[i] + 27));

        return str.toString();
    }
	
	public static byte[] stringToBytes(String s)
    {
        byte[] bytes = s.trim().toUpperCase().getBytes();
        for(int i = 0; i < bytes.length; i++)
            if(bytes[i] == 32)
                bytes[i] = 5;
            else
            if(bytes[i] == 124 || bytes[i] == 10)
                bytes[i] = 70;
            else
            if(bytes[i] == 10 &&
            				  i + 1 < bytes.length &&
            				  bytes[i + 1] == 13)
            {
                bytes[i] = 5;
                bytes[i + 1] = 70;
            }
            else
            if(bytes[i] >= 97)
                bytes[i] -= 54;
            else
                bytes[i] -= 27;

        return bytes;
    }
	
	public byte[] concat(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];

		int pos;
		for(pos = 0; pos < first.length; ++pos) {
			result[pos] = first[pos];
		}

		for(int i = 0; i < second.length; ++i) {
			result[pos] = second[i];
			++pos;
		}

		return result;
	}
	
	public boolean isNewHighScore(int previousScore)
	{
		int index = indexOfScore(previousScore);
		if(index != -1 ?
			          (index != 0 ?
					               totalScore > highScores[index - 1] :
					               false) :
			          totalScore > highScores[highScores.length - 1])
			return true;
		else
			return false;
	}

    public void reset()
    {
        lastIndex = -1;
        visible = true;
        landed = false;
        finished = false;
        needsRedraw = false;
        jumping = false;
        moveStep = 0;
        charges = 0;
        velocityX = 0;
        velocityY = 0;
        accelY = 0;
        animMode = 0;
        cycle = 0;
        animTick = 0;
        tutorial = false;
        pendingMove = false;
    }
    
    public void updatePhysics()
    {
        if(jumping)
        {
            int sign = -1;
            if(moveStep == -1)
            {
                int total = -1;
                sign = 1;
                for(int i = 0; i < pathWeights.length; i++)
                    total += pathWeights[i];

                int accum = -1;
                int roll = GameScreen2.nextRandomBelow(total);
                for(int i = 0; i < pathWeights.length; i++)
                {
                    accum += pathWeights[i];
                    if(accum >= roll)
                    {
                        moveStep = i;
                        break;
                    }
                }

            }
            switch(moveStep)
            {
            default:
                break;

            case 0:
                posX -= sign << 16;
                break;

            case 1:
                posX -= sign << 16;
                posY -= sign << 16;
                break;

            case 2:
                posX += sign << 16;
                posY -= sign << 16;
                break;

            case 3:
                posX += sign << 16;
                break;

            case 4:
                posX += sign << 16;
                posY += sign << 16;
                break;

            case 5:
                posX -= sign << 16;
                posY += sign << 16;
                break;
            }
            if(sign == -1)
                moveStep = -1;
        }
        posY += velocityY;
        posX += velocityX;
        velocityY += accelY;
    }
    
    public static int extractBits(int value, int mask)
    {
        int result = 0;
        switch(mask)
        {
        default:
            break;

        case 7:
            result = value & 7;
            break;

        case 120:
            result = (value & 120) >> 3;
            break;

        case 896:
            result = (value & 896) >> 7;
            break;

        case 3072:
            result = (value & 3072) >> 10;
            break;

        case 28672:
            result = (value & 28672) >> 12;
            break;

        case 491520:
            result = (value & 491520) >> 15;
            break;

        case 7864320:
            result = (value & 7864320) >> 19;
            break;

        case 125829120:
            result = (value & 125829120) >> 23;
            break;

        case 2013265920:
            result = (value & 2013265920) >> 27;
            break;
        }
        return result;
    }
    
    public void adjustScroll(int step, int key)
    {
        if(key == -3 && scrollY > 228763)
        {
            scrollY -= step;
            scrollY = scrollY < 228763 ? 228763 : scrollY;
        }
        if(key == -4 && scrollY < 388898)
        {
            scrollY += step;
            scrollY = scrollY <= 388898 ? scrollY : 388898;
        }
    }
    
    protected void onCommand(int keyCode)
    {
        int action = GameScreen.lastGameAction;
        
        if (keyCode == -7)
        {
            GameScreen.pendingState = 1;
            ObrBT.instance.gameScreen.music.playTrack(0, true);
            currentLevel = unlockedLevel;
        }
        
        if (keyCode == -6 || action == GameScreen.FIRE)
        {
          if(tutorial){
        	  tutorial = false;
        	  needsRedraw = true;
        	  return;
        	}
          else
        	  active = true;
        	}
        if (action == GameScreen.LEFT)
		{
		 if (!tutorial && selectedLevel>1)
		 {
				selectedLevel--;
		 }
		}
        	if (action == GameScreen.RIGHT)
		{
			if (!tutorial)
			{
				if(GameScreen2.cheatsActive)
				{
					if (selectedLevel<mapNodeX.length)
				{

					if(unlockedLevel==selectedLevel)
					{
						unlockedLevel++;
					}
						
				selectedLevel++;
				return;
				}
				}
				else
				{
				if (selectedLevel	< unlockedLevel)
					selectedLevel++;
				}
			}
		}
	
	}
	
	public void enableTracks()
	{
		for(int i = 3; i < trackEnabled.length; i++)
			trackEnabled[i] = true;
		active = true;
	}
	
	public void disableTracks()
	{
		for(int i = 3; i < trackEnabled.length; i++)
			trackEnabled[i] = false;
		active = false;
	}
	
	protected void onShow(int arg) {
	    finished = true;
	    host.music.stopMusic(false);
	    selectedLevel = currentLevel != unlockedLevel ? currentLevel : unlockedLevel;
	    if(levelIndex(unlockedLevel) >= 9)
	    {
	    	tier = 4;
			Assets.loadGraphics(2);
			Assets.loadGraphics(4);
	    } else
	    {
	    	tier = 0;
			Assets.loadGraphics(2);
	    }
	    int tileX = SpriteTable.tileSetX[0];
	    int tileY = SpriteTable.tileSetY[0];
	    if(levelIndex(unlockedLevel) >= 4 && levelIndex(unlockedLevel) < 6)
	    	tier = 1;
	    if(levelIndex(unlockedLevel) >= 6 && levelIndex(unlockedLevel) < 8)
	    	tier = 2;
	    if(levelIndex(unlockedLevel) >= 8 && levelIndex(unlockedLevel) < 9)
	    	tier = 3;
	    if(levelIndex(unlockedLevel) >= 9)
	    	tier = 4;
        if(Assets.graphicsSheet == null)
            try
            {
            	Assets.graphicsSheet = new PuzzleGame("/graphics3.png");
            
            }
            catch(Exception exception) { }
	    if(jumping)
        {
	    	jumping = false;
        }
		if(unlockedLevel == 4 &&
		          PuzzleGame.musicOn == 1)
		{
		   tutorial=true;
		   needsRedraw=false;
		   return;
		}
		needsRedraw = true;
	}
	
	protected void onKeyReleased(int keyCode) { 
	}
	 
	public byte[][] splitLines(int index, int width, int font)
	{
		return wrapText(textLines[index], width, font);
	}
	
	PuzzleGame(GameScreen screen,int i) {
		this();
		
		levelOrder = decodeInts(0,TABLES);
		host = screen;
			selectedLevel = unlockedLevel;
			needsRedraw = true;
		InputStream inputstream = null;
		try {
			
			if (mapData == null) {
				inputstream = ObrBT.instance.getClass().getResourceAsStream("/map.dat");
				int size = 0;
				// count the bytes first to size the buffer
				while (inputstream.read() != -1) {
					size++;
				}
				inputstream.close();
				inputstream = null;
				inputstream = ObrBT.instance.getClass()
						.getResourceAsStream("/map.dat");
				mapData = new byte[size];
				inputstream.read(mapData);
				mapNodeX = new short[31];
				mapNodeY = new short[31];
				// 31 little-endian (x, y) pairs
				for (int pos = 0; pos < 124; pos += 4) {
					int xLow = mapData[pos];
					int xHigh = mapData[pos + 1];
					if (xLow < 0)
						xLow += 256;
					if (xHigh < 0)
						xHigh += 256;
					 mapNodeX[pos / 4] =(short) (xLow
								   | xHigh << 8);
					int yLow = mapData[pos + 2];
					int yHigh = mapData[pos + 3];
					if (yLow < 0)
						yLow += 256;
					if (yHigh < 0)
						yHigh += 256;
				     mapNodeY[pos / 4]
					     = (short) (yLow
								   | yHigh << 8);
				}
				inputstream.close();
				inputstream = null;
			}
		} catch (Exception exception) {
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception closeException) {
				}
			}
		}
	}
	
	public static byte[] loadPack()
	{
		DataInputStream stream = null;
		byte[] pack = new byte[127];
		try
		{
			stream = new DataInputStream(ObrBT.instance.getClass()
					.getResourceAsStream("/packs"));
			int offset = 121 * (currentLevel - 1);
			int index = currentLevel - 1;
			stream.skipBytes(offset);
			stream.read(pack);
			byte[] tail = new byte[6];
			if(index >= 13)
			{
				stream.skipBytes(3630 - offset - 6 + (index - 13) * 6);
				stream.read(tail);
			}
			System.arraycopy(tail, 0, pack, pack.length - 6, tail.length);
			stream.close();
			stream = null;
			System.gc();
			return pack;
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			if(stream != null)
				try
				{
					stream.close();
				}
				catch (Exception closeException) { }
		}
		return pack;
	}
	
	public void selectLanguage(int index)
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(midlet.getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(languages.charAt(index)).toString()));
			short size = stream.readShort();
			textLines = new byte[121][];
			int[] offsets = new int[121];
			// little-endian offset table
			for(int i = 0; i < 121; i++)
				offsets[i] = stream.read() | stream.read() << 8;
			for(int i = 0; i < 121; i++)
			{
				int start = offsets[i];
				int end;
				if(i < 120)
					end = offsets[i + 1];
				else
					end = size - 242;
				textLines[i] = new byte[end - start];
				stream.read(textLines[i]);
			}
			stream.close();
			stream = null;
			for(int i = 0; i < 121; i++)
				if(textLines[i] == null)
					throw new Exception(new StringBuffer().append("exp ").append(i).toString());
		}
		catch (Exception exception) { }
		finally
		{
			if(stream != null)
				try
				{
					stream.close();
				}
				catch (Exception closeException) { }
		}
	}
	
	public byte[] replaceBytes(byte[] source, byte[] target, byte[] replacement)
	{
		try
		{
			int found = -1;
			for(int i = 0; i < source.length; i++)
			{
				if(source[i] == target[0])
				{
					boolean match = true;
					for(int j = 0; j < target.length; j++)
					{
						if(target[j] != source[i + j])
						{
							match = false;
							break;
						}
					}
					if(match)
					{
						found = i;
						break;
					}
				}
			}
			if(found >= 0)
			{
				byte[] result = new byte[source.length - target.length + replacement.length];
				for(int i = 0; i < found; i++)
					result[i] = source[i];
				for(int i = 0; i < replacement.length; i++)
					result[i + found] = replacement[i];
				for(int i = 0; i < source.length - (found + target.length); i++)
					result[i + found + replacement.length] = source[i + found + target.length];
				return result;
			}
			return source;
		}
		catch (Exception exception)
		{
			return source;
		}
	}
	
	protected void paintScreen(Graphics graphics)
	{
		PuzzleGame font = ObrBT.instance.texts;
		if(!needsRedraw)
		{
			if(tutorial)
				drawBackground(95);
		}
		else
		{
			drawBackground(89);
			needsRedraw = false;
		}
		int cursor = 0;
		graphics.drawImage(GameScreen.buffer, 0, 0, 20);
		int level = mapNodeX.length;
		PuzzleGame sprites = Assets.graphicsSheet;
		for(; level > 0; level--)
		{
			int state;
			if(level > unlockedLevel)
			{
				if(mode == 3)
					state = 3;
				else
					state = 0;
			}
			else
				state = 3;
			if(level == selectedLevel)
				cursor = level;
			if(level != unlockedLevel || finished || mode != 0)
			{
				int node = level - 1;
				sprites.drawClipped(graphics, SpriteTable.frameSrcX[levelOrder[node] + state],
						SpriteTable.frameSrcY[levelOrder[node] + state],
						mapNodeX[node] + originX - (SpriteTable.frameWidth[levelOrder[node] + state] >> 1),
						mapNodeY[node] + scrollY - 15 - (SpriteTable.frameHeight[levelOrder[node] + state] >> 1),
						SpriteTable.frameWidth[levelOrder[node] + state],
						SpriteTable.frameHeight[levelOrder[node] + state]);
			}
		}
		int node = cursor - 1;
		sprites.drawClipped(graphics, SpriteTable.markerSrcX[levelOrder[node]], SpriteTable.markerSrcY[levelOrder[node]],
				mapNodeX[node] + originX - (SpriteTable.markerWidth[levelOrder[node]] >> 1),
				mapNodeY[node] + scrollY - 15 - (SpriteTable.markerHeight[levelOrder[node]] >> 1),
				SpriteTable.markerWidth[levelOrder[node]], SpriteTable.markerHeight[levelOrder[node]]);
		font.setFrame(1, 0);
		font.drawLines(graphics,
				font.wrapText(font.concat(font.getLine(47),
						font.appendByte(stringToBytes(new StringBuffer().append(levelIndex(selectedLevel)).append("")
								.append("-").append(levelOffset(selectedLevel)).toString()), (byte) 70)),
						font.measureText(font.getLine(47)), 1),
				128 - (font.measureText(font.getLine(47)) >> 1) - 2, font.getFrameHeight() + 2, 3, 0);
		if(tutorial)
		{
			font.setFrame(1, 0);
			byte[][] lines = font.wrapText(font.getLine(118), 121, 1);
			int boxHeight = font.getFrameHeight() * lines.length + 10;
			graphics.setColor(7554061);
			int boxY = 128 - boxHeight >> 1;
			graphics.fillRoundRect(2, boxY + 1, 123, boxHeight, 10, 10);
			graphics.setColor(8781709);
			graphics.fillRoundRect(3, boxY + 2, 121, boxHeight - 2, 10, 10);
			font.drawText(graphics, stringToBytes("x"), 124 - font.getGlyphWidth(54),
					boxY + boxHeight - (font.getFrameHeight() >> 1), 3);
			int titleY = boxY + 3;
			font.setFrame(0, 0);
			font.drawText(graphics, font.getLine(117), 63, titleY, 17);
			int bodyY = titleY + (font.frameHeights[0] + 3);
			font.setFrame(2, 1);
			font.drawLines(graphics, lines, 63, bodyY, 17, 0);
			musicOn = 0;
		}
		if(active)
		{
			byte[] message = font.getLine(21);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			font.setFrame(0, 0);
			font.drawText(graphics, message, 64, 64 - (font.getFrameHeight() >> 1), 17);
			currentLevel = (byte) selectedLevel;
			GameScreen.pendingState = 0;
			needsRedraw = true;
		}
	}
	
	private void drawBackground(int titleIndex)
	{
		PuzzleGame tile = Assets.mapBackSheet;
		PuzzleGame title = Assets.townSheet;
		Graphics graphics = GameScreen.buffer.getGraphics();
		PuzzleGame font = ObrBT.instance.texts;
		Assets.drawFooter(graphics, null, font.getLine(titleIndex), font.getLine(88));
		int titleX = (128 - title.image.getWidth()) / 2;
		originX = titleX;
		scrollY = 16;
		int tileHeight;
		if(tile.image.getHeight() > 128 - SpriteTable.bandHeights[2] + 1)
			tileHeight = 128 - SpriteTable.bandHeights[2] + 1;
		else
			tileHeight = tile.image.getHeight();
		int column;
		for(column = 0; column < 128 / tile.image.getWidth(); column++)
			tile.drawClipped(graphics, 0, 0, column * 45, 0, 45, tileHeight);
		tile.drawClipped(graphics, 0, 0, column * 45, 0, 128 - 45 * column, tileHeight);
		int titleHeight;
		if(16 + title.image.getHeight() > 128 - SpriteTable.bandHeights[2] + 1)
			titleHeight = 128 - SpriteTable.bandHeights[2] + 1 - 16;
		else
			titleHeight = title.image.getHeight();
		title.drawClipped(graphics, 0, 0, titleX, 16, title.image.getWidth(), titleHeight);
		if(tier == 4)
		{
			PuzzleGame overlay = Assets.shipSheet;
			overlay.drawClipped(graphics, 0, 2, 39 + titleX, 0, 54, overlay.image.getHeight() - 2);
		}
	}
	
	// packs the decimal digits of value into bit fields and derives the sprite fields from them
	void encodeFrame(int value)
	{
		this.valueCode = 0;
		this.valueCode |= value % 10;
		this.valueCode |= value / 10 % 10 << 3;
		this.valueCode |= value / 100 % 10 << 7;
		this.valueCode |= value / 1000 % 10 << 10;
		this.valueCode |= value / 10000 % 10 << 12;
		int code = this.valueCode;
		if(extractBits(code, 120) != 0)
		{
			int kind = extractBits(code, 7);
			switch(kind)
			{
			case 0:
				if(extractBits(code, 3072) == 3)
				{
					int variant = extractBits(code, 28672);
					if(variant != 1 && variant != 2)
					{
						int low = (extractBits(code, 120) - 1) << 15;
						int high = extractBits(code, 896) << 19;
						this.valueCode |= low;
						this.valueCode |= high;
						break;
					}
					this.valueCode |= 0x40000;
					int column = 9;
					int row = 6;
					this.valueCode |= (4 + (variant - 1)) << 19;
					if(extractBits(code, 120) != 9 && extractBits(code, 896) != 7)
					{
						if(extractBits(code, 896) != 6)
						{
							column = extractBits(code, 120) - 1;
							row = extractBits(code, 896);
						}
						this.valueCode |= column << 23;
						this.valueCode |= row << 27;
					}
					break;
				}
				this.valueCode |= (((code & 0x78) >> 3) - 1) << 15;
				break;
			case 1:
			case 2:
				{
					if(kind == 2)
					{
						animMode = 2;
						animTick = GameScreen2.nextRandomBelow(2) * 6;
					}
					else
					{
						animMode = 1;
						animTick = (byte) (GameScreen2.nextRandomBelow(14) * 6);
					}
					int low = (extractBits(code, 120) - 1) << 15;
					int high = (6 + (extractBits(code, 7) - 1)) << 19;
					this.valueCode |= low;
					this.valueCode |= high;
					this.valueCode |= (extractBits(code, 120) - 1) << 23;
					break;
				}
			case 3:
				{
					charges = 3;
					int column = extractBits(code, 120) - 1;
					this.valueCode |= column << 15;
					int high = column << 23;
					this.valueCode |= high;
					animTick = 0;
					animMode = 3;
					break;
				}
			case 4:
				this.valueCode |= 0x40000;
				this.valueCode |= 0x80000;
				this.valueCode |= (extractBits(code, 120) - 1) << 23;
				break;
			default:
				break;
			}
		}
		else if(extractBits(code, 3072) != 1 && extractBits(code, 3072) != 2)
		{
			if(extractBits(code, 896) != 6)
			{
				if(extractBits(code, 28672) >= 3 && extractBits(code, 28672) <= 6)
					this.valueCode |= 0x60000;
			}
			else
			{
				this.valueCode |= 8 << 15;
				this.valueCode |= 6 << 19;
			}
		}
		else if(extractBits(code, 7) == 4)
		{
			this.valueCode |= 0x40000;
			this.valueCode |= 0x80000;
			this.valueCode |= 0x4000000;
			this.valueCode |= (7 + extractBits(code, 3072)) << 27;
		}
		else
		{
			this.valueCode |= 0x40000;
			this.valueCode |= (7 + extractBits(code, 3072)) << 19;
		}
		if(extractBits(code, 7) == 5)
		{
			this.valueCode |= 0x48000;
			this.valueCode |= 0x300000;
		}
	}
	
	public void tick()
	{
		animTick++;
		switch(animMode)
		{
		case 1:
			cycle = animTick / 6 % 14;
			break;
		case 2:
			cycle = animTick / 6 % 2;
			break;
		case 3:
			cycle = animTick / 3 % 3;
			break;
		case 4:
			cycle = animTick / 2 % 5;
			if(cycle == 4)
				world.setState(0, this);
			break;
		case 5:
			cycle = animTick / 2 % 5;
			if(cycle == 4)
				world.setState(0, this);
			break;
		case 6:
			cycle = animTick / 2 % 6;
			if(cycle == 5)
				world.setState(0, this);
			break;
		case 7:
			cycle = animTick / 2 % 6;
			if(cycle == 5)
				world.setState(0, this);
			break;
		case 8:
			cycle = animTick / 2 % 4;
			break;
		default:
			break;
		}
		if(landed && extractBits(valueCode, 3072) == 0 && extractBits(valueCode, 7) != 5 && !finished)
		{
			if(!needsRedraw && posY > GameScreen2.animationThreshold)
			{
				needsRedraw = true;
				velocityY = 100000;
				posY = GameScreen2.animationThreshold;
				accelY = 0;
				velocityX = 400000;
			}
			if(needsRedraw && (posY > GameScreen2.animationThreshold || posY < GameScreen2.animationThreshold - 196608))
				velocityY = -velocityY;
			if(needsRedraw && posX > GameScreen2.activeSlot)
			{
				posX = GameScreen2.activeSlot + 65536;
				velocityX = 0;
				int speed;
				if(velocityY >= 0)
					speed = velocityY;
				else
					speed = -1 * velocityY;
				velocityY = speed;
				velocityY += 131072;
			}
			if(needsRedraw && posY > GameScreen2.animationThreshold + 983040)
			{
				world.releasePiece(this);
				animMode = 0;
				landed = false;
				posY = GameScreen2.tileToFixed(spawnY);
				posX = GameScreen2.scaleFixed(spawnX, spawnY);
				velocityY = 0;
				valueCode = 0;
				velocityX = 0;
				velocityY = 0;
				accelY = 0;
				needsRedraw = false;
			}
		}
		else if(landed && posY > GameScreen2.animationThreshold)
		{
			landed = false;
			posY = GameScreen2.tileToFixed(spawnY);
			posX = GameScreen2.scaleFixed(spawnX, spawnY);
			velocityY = 0;
			valueCode = 0;
			velocityX = 0;
			velocityY = 0;
			accelY = 0;
			animMode = 0;
			finished = false;
		}
		timer++;
		if(pendingMove && (velocityX != 0 || velocityY != 0) && timer >= 9)
		{
			timer = 0;
			pendingMove = false;
			velocityX = 0;
			velocityY = 0;
			world.onMoveDone(this, pendingAction);
		}
	}
	
	public void saveState()
	{
		try
		{
			
			for(int i = 0; i < highScores.length; i++)
				writeInt24(saveData, 4 + i * 3, highScores[i]);

			saveData[19] = (byte)unlockedLevel;
			writeInt24(saveData, 20, totalScore);
			saveData[23] = (byte)streak;
			saveData[24] = (byte)musicOn;
			saveData[25] = (byte)mode;
			recordStore = RecordStore.openRecordStore("ObrBT", true);
    		recordStore.setRecord(1, saveData, 0, 26);
    	    recordStore.closeRecordStore();

		}
		catch (Exception exception)
	      {
	         
	      }
			
		
	}
	
	private void setDefaults()
    {
        if(saveData == null)
            saveData = new byte[26];
        StringBuffer temp = new StringBuffer();
        int j = 0;
        for(int i = 0; i < languages.length();)
        {
            while(i < languages.length() && languages.charAt(i) != '.')
                temp.append(languages.charAt(i++));
            
            saveData[j++] = (byte)Integer.valueOf(temp.toString()).intValue();
            i++;
            temp.delete(0, temp.length());
        }

        saveData[3] = -1;
        int k = 0;
        j = 0;
        while(k < highScores.length) 
        {
            writeInt24(saveData, 4 + j, highScores[k]);
            k++;
            j += 3;
        }
        saveData[19] = 1;
        writeInt24(saveData, 20, 0);
        saveData[23] = 0;
        saveData[24] = 1;
        saveData[25] = 0;
    }
	
	public void loadState()
	{
		try
		{   
			recordStore = RecordStore.openRecordStore("ObrBT", true);			
			if(recordStore.getNumRecords() != 0)
			{
				int j = 0;
    		    saveData = recordStore.getRecord(1);
				byte saveIdent[] = new byte[3];
				int i = 0;
				int part = 0;
				StringBuffer temp = new StringBuffer();
				 for( i=0;i<languages.length();)
				 {
					 for(;i<languages.length()&&languages.charAt(i)!='.';i++)
					 {
						 temp.append(languages.charAt(i));
					 }
					 i++;
					 saveIdent[part] = (byte)Integer.valueOf(temp.toString()).intValue();
					 temp.delete(0, temp.length());
					 part++;
				 }
				 boolean sameVersion;
		 		if(saveData[0] == saveIdent[0] && saveData[1] == saveIdent[1] && saveData[2] == saveIdent[2])
						 sameVersion = true;
				 else
					sameVersion = false;
				 if(!sameVersion)
         		    {
					recordStore.closeRecordStore();
			    	RecordStore.deleteRecordStore("ObrBT");
	    			recordStore = RecordStore.openRecordStore("ObrBT", true);
	    			setDefaults();
	    			recordStore.addRecord(saveData, 0, 26);
	    	    }
				 unlockedLevel = currentLevel = saveData[19];
			     totalScore = readInt24(saveData, 20);
			     streak = saveData[23];
			     musicOn = saveData[24];
			     mode = saveData[25];
			     if(mode == 2)
			         mode = 3;
			     j = 0;
			     for( i = 0; i < highScores.length; j += 3)
			     {
			         highScores[i] = readInt24(saveData, 4 + j);
			         i++;
			     }

			 }
			 else
				 {
			     	setDefaults();
			     	recordStore.addRecord(saveData, 0, 26);
				 }
				 recordStore.closeRecordStore();
					}
		catch(Exception e)
	    {
	   	   setDefaults();
	   	   unlockedLevel=1;
	   	   try
	   	   {
	   		   recordStore.closeRecordStore();
	   	   }
	   	   catch(Exception closeException) { }
	    }
			
	
	}
	
	public void playMusic()
    {
		
        if(selectedLevel == -1 ||
        					   !allPlayersIdle())
           return;
        else
		{
			int music = selectedLevel;
			for(int i = 0; i < players.length; i++)
	            if(players[i] != null &&
	            					  i != music)
	                synchronized(players)
	                {
	                    if(players[i].getState() == Player.STARTED)
	                        try
	                        {
	                            players[i].stop();
	                        }
	                        catch(Exception exception) { }
	                    try
	                    {
	                        players[i].close();
	                    }
	                    catch(Exception exception) { }
	                    players[i] = null;
	                }

	        stopMusic(false);
	        frameIndex = music;
	        try
	        {
	            if(players[frameIndex] == null)
	                players[frameIndex] = Manager.createPlayer(getClass().getResourceAsStream(musicFiles[frameIndex]), "audio/midi");
	            if(players[frameIndex].getState() != Player.PREFETCHED)
	                players[frameIndex].prefetch();
	            ((VolumeControl)((Controllable)players[frameIndex]).getControl("VolumeControl")).setLevel(45);
	            players[frameIndex].setLoopCount(loop ? -1 : 1);
	            players[frameIndex].start();
	        }
	        catch(Exception exception) { }
		}
    }
	
	public PuzzleGame(String languages, boolean i)
	{
		
		this.languages = languages;	
		
	}
	
	public PuzzleGame(GameScreen2 world)
    {
        int i = 0;
        this.world = world;
        children = new PuzzleGame[13];
        for(; i < children.length; i++)            
        	children[i] = new PuzzleGame(0, world);
    }
	
	protected void releaseMemory()
	{
		Assets.shipSheet = null;
		Assets.townSheet = null;
		Assets.mapBackSheet = null;
		active = false;
		needsRedraw = true;
		System.gc();
	}
	
	public PuzzleGame(boolean flag)
    {
        frameIndex = -1;
        selectedLevel = -1;
        players = new Player[musicFiles.length];
        for(int i = 0; i < musicFiles.length; i++)
			tutorial |= !trackEnabled[i];

        try
        {
            players[0] = Manager.createPlayer(getClass().getResourceAsStream(musicFiles[0]), "audio/midi");
            players[0].prefetch();
            ((VolumeControl)((Controllable)players[0]).getControl("VolumeControl")).setLevel(45);
        }
        catch(Exception exception) { }
    }
	
	 PuzzleGame(GameScreen2 world, boolean flag)
	{
		 this.world = world;
	        parent = new PuzzleGame(0, null);
	}
	

	 PuzzleGame(boolean value, boolean z)
    {
        tier = -1;
        
    }
	 
	 PuzzleGame(String path, MIDlet owner)
	 {
		 charBuffer = new StringBuffer();
	     languages = "";
	     textLines = null;
	     midlet = null;
	     DataInputStream dis = null;
	     midlet = owner;
	     try
	        {
	    	 	// get the input stream for the specified string(file path)
	            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(path));
	            dis = dataStream;
	            originX = dataStream.readByte();
	            languages = midlet.getAppProperty("Default-Languages");
	            for(int i = 0; i < originX; i++)
	                charBuffer.append((char)dataStream.readByte());

	            if(languages == null ||
	            		              languages.equals(""))
	                languages = charBuffer.toString().trim();
	            int sort[] = new int[charBuffer.length()];
	            int numBins = charBuffer.length();
	            for(int i = 0; i < sort.length; i++)
	            {
	                int was = languages.indexOf(charBuffer.charAt(i));
	                if(was < 0)
	                {
	                    was = numBins - 1;
	                    numBins = was;
	                }
	                sort[i] = was;
	            }

	            selectedLevel = dataStream.readByte();
	            
	            // stored languages are placed at their position in the preferred language list
	            frameData = new byte[originX][selectedLevel][];
	            short shorts[][] = new short[originX][selectedLevel];
	            for(int i = 0; i < shorts.length; i++)
	                for(int entry = 0; entry < shorts[i].length; entry++)
	                    shorts[sort[i]][entry] = dataStream.readShort();

	            for(int j = 0; j < shorts.length; j++)
	                for(int entry = 0; entry < shorts[j].length; entry++)
	                {
	                    frameData[sort[j]][entry] = new byte[shorts[sort[j]][entry]];
	                    dataStream.read(frameData[sort[j]][entry]);
	                }

	            int amount = dataStream.readByte();
	            int numGlyphs = dataStream.readByte();
	            images = new Image[amount];
	            frameCounts = new byte[amount];
	            frameWidths = new byte[amount];
	            frameHeights = new byte[amount];
	            frameBits = new byte[amount];
	            saveData = new byte[amount];
	            glyphOffsets = new short[amount][];
	            for(int i = 0; i < amount; i++)
	            {
	                byte[] imageBytes = new byte[dataStream.readShort()];
	                dataStream.read(imageBytes);
	                images[i] = Image.createImage(imageBytes, 0, imageBytes.length);
	                frameCounts[i] = dataStream.readByte();
	                frameHeights[i] = (byte)(images[i].getHeight() / frameCounts[i]);
	                frameWidths[i] = dataStream.readByte();
	                frameBits[i] = dataStream.readByte();
	                saveData[i] = dataStream.readByte();
	                glyphOffsets[i] = new short[numGlyphs + 2];
	                for(int glyph = 0; glyph < glyphOffsets[i].length; glyph++)
	                    glyphOffsets[i][glyph] = dataStream.readShort();

	            }
	            dataStream.close();
	            dis = null;
	            setFrame(0, 1);
	        }
	        catch(Exception exception)
	        {
	        }
	        finally
	        {
	            if(dis != null)
	                try
	                {
	                    dis.close();
	                }
	                catch(Exception exception2) { }
	        }
	}
	 
	    boolean landed;
	    private int moveStep;
	    boolean pendingMove;
	    int charges;
	    int velocityX;
	    int velocityY;
	    int posX;
	    int posY;
	    int animMode;
	    int targetVel;
	    int savedTick, savedCharges, turnTarget, savedCode, angle, savedMode, savedCycle;
	    int animTick;
	    int targetScale;
	    int column;
	    int cellX;
	    int originY;
	    int parentX;
	    int parentY;
	    int distance;
	    int pendingAction;
	    boolean visible;
	    int valueCode;
	    GameScreen2 world;
	    PuzzleGame parent;
	    int tier;
	    int spawnX;
	    int spawnY;
	    int timer;
	    int lastIndex;
	    boolean jumping;
	    int cycle;
	    public PuzzleGame children[];
	    int accelY;
	    Image image;
	    
}
