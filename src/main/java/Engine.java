/*
 * Shared static engine for a Java ME lcdui game. Most methods read and write the public static
 * fields, so the class is one global context for several jobs: the screen viewport and letterbox
 * padding, the key bitmask, bitmap-font text and paged dialog menus, a keyed resource cache,
 * packed sprite animations and scene data. allocCache must run, and fonts must be put in its
 * slots, before any text call. initResources must run before loadResource or drawSprite, whose
 * part tables hold cache slot numbers. A scene is built by calling loadSceneStep until it returns
 * false, which fills nodeData (26 ints per layer), the tile layers, zones, paths, collision
 * polygons and a spatial grid. Drawing, path-following and the queryPaths and sweep lookups then
 * read those arrays, with the lookups using layer 0's size and scroll.
 */
import javax.microedition.lcdui.Graphics;

public class Engine 
{
	/**
	 * Full screen size. setViewport derives viewWidth and viewHeight from it and centres the view
	 * with offsetX and offsetY, which the draw calls here add to their coordinates.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int viewWidth = 0;
	public static int viewHeight = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * Bits 16, 32, 64 and 128 select the top, right, bottom and left padding bands that drawEdges
	 * fills. updateClipFlags rebuilds them, and setViewport with center set clears the low four
	 * bits.
	 */
	public static int dirtyFlags = 0;
	/**
	 * Filled by drawSprite. During the call they gather the minimum and maximum corners of the
	 * drawn parts. After it, boundsMaxX and boundsMaxY hold the width and height rather than the
	 * far corner.
	 */
	public static int boundsMinX = 0;
	public static int boundsMinY = 0;
	public static int boundsMaxX = 0;
	public static int boundsMaxY = 0;
	/**
	 * Bitmask from setKeyState: 1 for keys 8 and 53; 2, 4, 8 and 16 for single directions; their
	 * sums for the diagonal keys; and 32, 64 and 128 for keys 42, 35 and 48.
	 */
	public static int keyState = 0;
	public static boolean keyHeld = false;
	public static int lastKey = 0;
	public static int frameCounter = 0;
	public static int elapsedTicks = 0;
	/**
	 * Scratch buffer for drawNumber, which writes the digits least significant first, so readers
	 * walk it backwards.
	 */
	public static char[] digitBuffer = null;
	public static ImageSet cursorSprite = null;
	public static char[] textChars = null;
	public static int[] lineInfo = null;
	/**
	 * charsDrawn counts the glyphs drawTextRun handles. Once it reaches a non-zero charLimit,
	 * further glyphs are skipped and textClipped is set, which lets text appear a few characters
	 * at a time.
	 */
	public static int charsDrawn = 0;
	public static int charLimit = 0;
	public static boolean textClipped = false;
	public static ImageSet[] sprites = null;
	public static Object[] resources = null;
	/**
	 * updateMenuState moves menuState through 30 to 36. In menuFlags, bit 16 chooses the initial
	 * selection, bit 32 hides the option row, and bit 64 is set when the page's leading icon
	 * changes.
	 */
	public static int menuState = 0;
	public static int menuFlags = 0;
	public static int startIndex = 0;
	public static int cursorArg = 0;
	/**
	 * Packs the option count in bits 0-7, the step in bits 8-15 and the selected option in bits
	 * 16-23. The lone bit 24 (16777216) means the menu shows the single line in cursorArg instead
	 * of parsing the choice header.
	 */
	public static int cursorPacked = 0;
	/**
	 * tickCount is the page the menu is on, and tickLimit is the page count that drawMenuItems
	 * returned when called with graphics null. Reaching tickLimit lets updateMenuState move on.
	 */
	public static int tickCount = 0;
	public static int tickLimit = 0;
	/**
	 * prevIndex is the letter index of the '@' icon met at the start of the current page, and
	 * lastIndex is its value at the previous draw. drawTextBlock sets menuFlags bit 64 when they
	 * differ.
	 */
	public static int prevIndex = 0;
	public static int lastIndex = 0;
	public static int selectMask = 0;
	public static int pendingAction = 0;
	public static int boxWidth = 0;
	public static int boxHeight = 0;
	public static int lineHeight = 0;
	public static int fontId = 0;
	public static int iconId = 0;
	/**
	 * Two keyState values packed as the high and low 16 bits; they select option 0 and option 1.
	 * 524304 splits into 8 and 16, and 131076 splits into 2 and 4.
	 */
	public static int maxKeyCode = 0;
	public static int fillColor = 0;
	public static int strokeColor = 0;
	/**
	 * Used as the character limit for the menu text reveal. initMenu starts it at 1 and drawMenu
	 * adds 2 per frame. The value 0 shows the whole page, and drawTextBlock sets it to 0 once
	 * nothing was clipped.
	 */
	public static int blinkFlag = 0;
	public static char[] cachedChars = null;
	public static int[] cachedLines = null;
	/**
	 * Resource cache. A key is res&65535, with the palette id added from bit 16 up when one is
	 * used; -1 marks a free slot.
	 */
	public static int[] resourceKeys = null;
	public static Object[] resourceObjects = null;
	public static int nodeCount = 0;
	/**
	 * 26 ints per layer. 0 flags (1 zones, 2 front tiles, 4 flip format, 8 collision, 0x10 spatial
	 * grid, 0x20 paths), 1 cols, 2 rows, 3 cell count, 4 and 5 pixel size, 6 and 7 tile size, 8
	 * and 9 maximum scroll, 10 and 11 scroll, 12 and 13 view size, 14 tiles per sheet row, 17
	 * image resource, 18 polygon set count, 19 and 20 position, 21 anchor.
	 */
	public static int[] nodeData = null;
	public static TileLayer[] layers = null;
	/**
	 * Two images per layer: index 2*layer holds the base image and 2*layer+1 the copy recoloured
	 * for front tiles.
	 */
	public static ImageSet[] layerImages = null;
	public static int loadedLayerIndex = 0;
	public static int loadedImageIndex = 0;
	/**
	 * sceneData holds the whole scene file during loading. sceneCursor packs the next layer index
	 * from bit 16 up and the byte offset in the low 16 bits, so offsets must stay below 65536
	 * between steps.
	 */
	public static byte[] sceneData = null;
	public static int sceneCursor = 0;
	/**
	 * padLeft and padTop move the play area inside the view. padRight and padBottom are its inner
	 * width and height, as updateClipFlags and setPadding use them.
	 */
	public static int padLeft = 0;
	public static int padTop = 0;
	public static int padRight = 0;
	public static int padBottom = 0;
	/**
	 * Overlay grid of front tiles. A cell counts as marked when its visitedMask byte equals
	 * visitGeneration, and tileScores holds the tile to redraw there.
	 */
	public static byte[] visitedMask = null;
	public static short[] tileScores = null;
	public static byte visitGeneration = 0;
	public static int gridCols = 0;
	public static int gridRows = 0;
	public static int tileCount = 0;
	/**
	 * Zones, five shorts each: type word, left, top, right, bottom. tileStamp keeps one visit byte
	 * per zone for the lookups.
	 */
	public static short[] tileData = null;
	public static int sceneLayerIndex = 0;
	public static int sceneSpriteIndex = 0;
	public static int sceneNodeIndex = 0;
	public static byte[] tileStamp = null;
	public static Object[] frameTables = null;
	public static byte[] animData = null;
	/**
	 * One PolygonSet per collision set. Polygon 0 of each set is the probe used by sweep.
	 */
	public static PolygonSet[] pathGraphs = null;
	public static byte[] pathStamp = null;
	public static byte visitStamp = 0;
	public static int currentPath = 0;
	public static int cellCols = 0;
	public static int cellRows = 0;
	/**
	 * Two shorts per cell: the offset of its entry list in this same array (0 for none) and the
	 * entry count.
	 */
	public static short[] spatialGrid = null;

	/**
	 * Draws frame 0 of the image inside the view using align bits. Vertically, 1 is top, 4 is
	 * bottom and both together centre; horizontally, 8 is left, 2 is right and both together
	 * centre. An axis with no bit set stays at 0, and anchor 20 is Graphics.TOP|Graphics.LEFT.
	 * Example: viewHeight 160, image height 40 and bits 5 give top 60.
	 */
	public static void drawAligned (Graphics graphics, ImageSet image, byte align)
	{
		int left = 0;
		int top = 0;
		int width = image.images[0].getWidth ( );
		int height = image.images[0].getHeight ( );
		
		if ( ( align & 5 ) == 5 )
			top = ( viewHeight-height ) >>1;
		else if ( ( align & 1 ) != 0 )
			top = 0;
		else if ( ( align & 4 ) != 0 )
			top = viewHeight-height;
		
		if ( ( align & 10 ) == 10 )
		{
			left = ( viewWidth-width ) >>1;
		}
		else if ( ( align & 8 ) != 0 )
		{
			left = 0;
		}
		else if ( ( align & 2 ) != 0 )
		{
			left = viewWidth-width;
		}
		
		int drawX = left+offsetX;
		int drawY = top+offsetY;
		
		graphics.drawImage (image.images[0],drawX,drawY,20);
	}
	
	/**
	 * Repeats one tileWidth-wide column of a horizontal strip, chosen by frame, over the
	 * rectangle. The clip trims the last partial row and column. Afterwards the clip is set to the
	 * full screen, not to the clip that was active before.
	 */
	public static void tileFill (Graphics graphics, int x, int y, int width, int height, ImageSet image, int frame, int tileWidth, int tileHeight)
	{
		int left = x+offsetX;
		int top = y+offsetY;
		int srcX = frame*tileWidth;
		
		graphics.clipRect (left,top,width,height);
		
		for ( int row = top; row < top+height; row += tileHeight )
		{
			for ( int col = left; col < left+width; col += tileWidth )
			{
				graphics.drawRegion (image.images[0],srcX,0,tileWidth,tileHeight,0,col,row,20);
			}
		}
		
		graphics.setClip (0,0,screenWidth,screenHeight);
	}
	
	public static void reset ( )
	{
		keyState = 0;
		lastKey = 0;
		keyHeld = false;
	}
	
	/**
	 * Keys 8 and 53 press or release bit 1 without touching the others. Any other key first clears
	 * bit 1, so fire does not stay set across another key event. Diagonal keys set two direction
	 * bits at once, e.g. 49 sets 10 = 2|8. An unknown key maps to bit 0, so pressing it only
	 * records lastKey. keyHeld is set on a press and is cleared only by reset.
	 */
	public static void setKeyState (int key, boolean held)
	{
		int bit = 0;
		int state = keyState;
		
		if ( key == 8 || key == 53 )
		{
			bit = 1;
		}
		else
		{
			state &= -2;
			
			if ( key == 1 )
				bit = 2;
			else if ( key == 6 )
				bit = 4;
			else if ( key == 2 )
				bit = 8;
			else if ( key == 5 )
				bit = 16;
			else if ( key == 49 )
				bit = 10;
			else if ( key == 51 )
				bit = 18;
			else if ( key == 55 )
				bit = 12;
			else if ( key == 57 )
				bit = 20;
			else if ( key == 48 )
				bit = 128;
			else if ( key == 35 )
				bit = 64;
			else if ( key == 42 )
				bit = 32;
		}
		
		if ( held )
		{
			keyHeld = true;
			lastKey = key;
			state |= bit;
		}
		else
		{
			state &= ~bit;
		}
		
		if ( keyState != state )
			keyState = state;
	}
	
	public static int clamp (int val, int min, int max)
	{
		if ( val < min )
			val = min;
		else if ( val > max )
			val = max;
		
		return val;
	}
	
	/**
	 * Both ends are inclusive: (3, 5) takes the random value modulo 3 and adds 3.
	 */
	public static int randomInRange (int min, int max)
	{
		return min+Math.abs (GameUtil.random.nextInt())%(max-min+1);
	}
	
	/**
	 * Blends two RGB colours with ratio in 1/256 steps, clamped to 0..256: 0 gives color1 and 256
	 * gives color2. Each channel is c1*(256-ratio)/256 + c2*ratio/256, so with ratio 128, red
	 * channels of 255 and 0 give 127. The alpha bits are dropped.
	 */
	public static int lerpColor (int color1, int color2, int ratio)
	{
		if ( ratio < 0 )
		{
			ratio = 0;
		}
		else if ( ratio > 256 )
		{
			ratio = 256;
		}
		
		int r1 = ( color1>>16 )&255;
		int g1 = ( color1>>8 )&255;
		int b1 = color1&255;
		int r2 = ( color2>>16 )&255;
		int g2 = ( color2>>8 )&255;
		int b2 = color2&255;
		int inverse = 256-ratio;
		return ( r1*inverse>>8 )+( r2*ratio>>8 )<<16|( g1*inverse>>8 )+( g2*ratio>>8 )<<8|( b1*inverse>>8 )+( b2*ratio>>8 );
	}
	
	/**
	 * A width or height of 0 or less means the full screen. The view is centred: a 240-wide screen
	 * and a 176-wide view give offsetX 32.
	 */
	public static void setViewport (int width, int height, boolean center)
	{
		viewWidth = width <= 0 ? screenWidth : width;
		viewHeight = height <= 0 ? screenHeight : height;
		offsetX = screenWidth-viewWidth>>1;
		offsetY = screenHeight-viewHeight>>1;
		
		if ( center )
			dirtyFlags &= -16;
	}
	
	/**
	 * Clears the four band bits, then sets one for each band the padded area leaves uncovered. The
	 * right band is whatever remains of viewWidth after padLeft plus padRight, and the bottom band
	 * works the same way with height.
	 */
	public static void updateClipFlags ( )
	{
		dirtyFlags &= -241;
		
		if ( padRight < viewWidth )
		{
			if ( padLeft > 0 )
				dirtyFlags |= 128;
			
			if ( viewWidth-padRight-padLeft > 0 )
				dirtyFlags |= 32;
		}
		
		if ( padBottom < viewHeight )
		{
			if ( padTop > 0 )
				dirtyFlags |= 16;
			
			if ( viewHeight-padBottom-padTop > 0 )
				dirtyFlags |= 64;
		}
	}
	
	/**
	 * Fills the bands chosen by updateClipFlags in one colour, in view coordinates. It returns at
	 * once when no band bit is set.
	 */
	public static void drawEdges (Graphics graphics, int color)
	{
		if ( ( dirtyFlags & 240 ) == 0 )
			return;
		
		graphics.setColor (color);
		
		if ( ( dirtyFlags & 128 ) != 0 )
			graphics.fillRect (offsetX,offsetY,padLeft,viewHeight);
		
		if ( ( dirtyFlags & 32 ) != 0 )
			graphics.fillRect (offsetX+padLeft+padRight,offsetY,viewWidth-padRight-padLeft,viewHeight);
		
		if ( ( dirtyFlags & 16 ) != 0 )
			graphics.fillRect (offsetX,offsetY,viewWidth,padTop);
		
		if ( ( dirtyFlags & 64 ) != 0 )
			graphics.fillRect (offsetX,offsetY+padBottom+padTop,viewWidth,viewHeight-padBottom-padTop);
	}
	
	/**
	 * fillColor covers the whole rectangle and strokeColor the inner one, inset by border on each
	 * side, so the fillColor shows as the frame. For example, width 20 and border 2 give a 16-wide
	 * inner fill.
	 */
	public static void fillFrame (Graphics graphics, int fillColor, int strokeColor, int x, int y, int width, int height, int border)
	{
		int fx = x+offsetX;
		int fy = y+offsetY;
		
		graphics.setColor (fillColor);
		graphics.fillRect (fx,fy,width,height);
		graphics.setColor (strokeColor);
		graphics.fillRect (fx+border,fy+border,width-( border<<1 ),height-( border<<1 ));
	}
	
	// draws a thick line as parallel strokes; the outer strokes use startColor
	public static void drawGradientLine (Graphics graphics, int x1, int y1, int x2, int y2, int width, int startColor, int endColor)
	{
		// For width 1 all offsets stay 0 and one line is drawn. Wider lines step along the
		// perpendicular (dy, -dx), scaled to a 1/256 unit vector with GameUtil.sqrt, starting half
		// the width to one side. A zero-length wide line returns without drawing.
		int stepY;
		int stepX;
		int offset;
		int shiftY;
		int shiftX;
		
		if ( width == 1 )
		{
			stepY = 0;
			stepX = 0;
			offset = 0;
			shiftY = 0;
			shiftX = 0;
		}
		else
		{
			int dx = x2-x1;
			int dy = y2-y1;
			int length = GameUtil.sqrt (dx*dx+dy*dy);
			
			if ( length == 0 )
				return;
			
			stepX = ( dy<<8 )/length;
			stepY = -( dx<<8 )/length;
			offset = -( width>>1 );
			shiftX = offset*stepX>>8;
			shiftY = offset*stepY>>8;
		}
		
		int startX = offsetX+x1+shiftX;
		int startY = offsetY+y1+shiftY;
		int endX = offsetX+x2+shiftX;
		int endY = offsetY+y2+shiftY;
		
		for ( int stroke = 0; stroke < width; stroke++ )
		{
			graphics.setColor (stroke == 0||stroke == width-1 ? startColor : endColor);
			graphics.drawLine (startX+( shiftX>>8 ),startY+( shiftY>>8 ),endX+( shiftX>>8 ),endY+( shiftY>>8 ));
			shiftX += stepX;
			shiftY += stepY;
			offset++;
		}
	}
	
	/**
	 * Sprite tables start with a count byte n, then n two-byte entries, then four bytes per
	 * animation. This returns byte 1 of the given animation's entry, which is the frame count
	 * drawSprite uses.
	 */
	public static int readByteAt (int index, byte[] dat)
	{
		int pos = 1+( ( dat[0]&255 )<<1 )+( index<<2 );
		return dat[pos+1]&255;
	}
	
	/**
	 * Here frame selects the animation entry and index selects the frame within it, reached
	 * through a little-endian 16-bit offset from the entry. A trailer exists only when bit 2 of
	 * the frame's first byte is set. It follows four header bytes plus 7, 5 and 3 bytes per unit
	 * of the counts in bytes 1, 2 and 3. This returns the trailer's second byte, or 0 when there
	 * is no trailer.
	 */
	public static int getFrameValue (int index, int frame, byte[] dat)
	{
		int base = 1+( ( dat[0]&255 )<<1 );
		int pos = base+( frame<<2 );
		base = pos+2+( index<<1 );
		pos += ( dat[base+1]&255 )<<8|dat[base]&255;
		
		if ( ( dat[pos+0]&2 ) != 0 )
		{
			base = 4+( dat[pos+1]&255 )*7+( dat[pos+2]&255 )*5+( dat[pos+3]&255 )*3;
			return dat[pos+base+1]&255;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Same lookup as getFrameValue, but returns the trailer's first byte, and 1 when the frame has
	 * no trailer.
	 */
	public static int getFrameValueB (int index, int frame, byte[] dat)
	{
		int base = 1+( ( dat[0]&255 )<<1 );
		int pos = base+( frame<<2 );
		base = pos+2+( index<<1 );
		pos += ( dat[base+1]&255 )<<8|dat[base]&255;
		
		if ( ( dat[pos+0]&2 ) != 0 )
		{
			base = 4+( dat[pos+1]&255 )*7+( dat[pos+2]&255 )*5+( dat[pos+3]&255 )*3;
			return dat[pos+base]&255;
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Draws one frame of an animation from a table loaded by loadResource type 3. When frame is
	 * the last frame or past it, the last frame is drawn and true is returned. Each part is 7
	 * bytes: image index, region set, flags, dx, dy, region index, and a layer number whose bit
	 * must be set in mask. xform is a Sprite transform applied to the whole frame.
	 */
	public static boolean drawSprite (Graphics graphics, int x, int y, int anim, int frame, int mask, boolean useOffset, int xform, byte[] dat)
	{
		boolean EOL;
		int animBase = 1+( ( dat[0]&255 )<<1 )+( anim<<2 );
		int frameCount = dat[animBase+1]&255;
		
		if ( frame >= frameCount-1 )
		{
			frame = frameCount-1;
			EOL = true;
		}
		else
		{
			EOL = false;
		}
		
		// Frame offsets are little-endian and relative to the animation entry, not to the table
		// start.
		int entry = animBase+2+( frame<<1 );
		int pos = animBase+( ( dat[entry+1]&255 )<<8 )+( dat[entry]&255 );
		int partCount = dat[pos+1]&255;
		pos += 4;
		
		if ( partCount == 0 )
			return EOL;
		
		boundsMinX = Integer.MAX_VALUE;
		boundsMinY = Integer.MAX_VALUE;
		boundsMaxX = -1;
		boundsMaxY = -1;
		int baseX = x+offsetX;
		int baseY = y+offsetY;
		
		for ( int part = 0; part < partCount; part++ )
		{
			if ( ( mask&1<<( dat[pos+6]&255 ) ) != 0 )
			{
				// Bytes 0 and 1 index the header table, which loadResource rewrote to hold
				// resource cache slots, so those slots must still be loaded when drawing.
				ImageSet image = (ImageSet) resourceObjects[dat[1+( dat[pos+0]&255 )]];
				byte[] rgnSet = (byte[]) resourceObjects[dat[1+( dat[pos+1]&255 )]];
				byte flags = dat[pos+2];
				// Region entries are four bytes stored at half size and doubled here; a stored
				// width of 12 draws 24 pixels.
				int rgn = ( dat[pos+5]&255 )<<2;
				int srcX = ( rgnSet[rgn++]&255 )<<1;
				int srcY = ( rgnSet[rgn++]&255 )<<1;
				int width = ( rgnSet[rgn++]&255 )<<1;
				int height = ( rgnSet[rgn]&255 )<<1;
				int transform = 0;
				
				// Flag 16 maps to transform 2 and flag 32 to transform 1: Sprite.TRANS_MIRROR and
				// Sprite.TRANS_MIRROR_ROT180, a horizontal and a vertical flip. The XOR with xform
				// flips the part again when the whole sprite is flipped.
				if ( ( flags&16 ) != 0 )
					transform |= 2;
				
				if ( ( flags&32 ) != 0 )
					transform |= 1;
				
				transform ^= xform;
				int drawX = baseX;
				int drawY = baseY;
				
				if ( useOffset )
				{
					int dx = dat[pos+3]&255;
					int dy = dat[pos+4]&255;
					
					if ( ( flags&1 ) != 0 )
						dx = -dx;
					
					if ( ( flags&2 ) != 0 )
						dy = -dy;
					
					// When the whole sprite is mirrored, the part is placed on the other side of
					// the origin. With baseX 100, dx 10 and width 20, it spans 110..130 normally
					// and 70..90 mirrored.
					if ( ( xform&2 ) != 0 )
					{
						drawX -= dx+width;
					}
					else
					{
						drawX += dx;
					}
					
					if ( ( xform&1 ) != 0 )
					{
						drawY -= dy+height;
					}
					else
					{
						drawY += dy;
					}
				}
				
				graphics.drawRegion (image.images[0],srcX,srcY,width,height,transform,drawX,drawY,20);
				int mirrorY = 0;
				int mirrorX = 0;
				int boundWidth = width;
				int boundHeight = height;
				
				// Flag 64 draws a horizontally mirrored copy beside the part, and flag 128 a
				// vertically mirrored copy below or above it. The side is chosen by the part's
				// flips and the sprite's flips. Both flags together add a fourth, diagonal copy,
				// and the bounding width or height doubles for each flag.
				if ( ( flags&64 ) != 0 )
				{
					if ( ( xform&2 ) != 0 )
					{
						mirrorX = ( flags&16 ) != 0 ? width : -width;
					}
					else
					{
						mirrorX = ( flags&16 ) != 0 ? -width : width;
					}
					
					boundWidth <<= 1;
					graphics.drawRegion (image.images[0],srcX,srcY,width,height,transform^2,drawX+mirrorX,drawY,20);
				}
				
				if ( ( flags&128 ) != 0 )
				{
					if ( ( xform&1 ) != 0 )
					{
						mirrorY = ( flags&32 ) != 0 ? height : -height;
					}
					else
					{
						mirrorY = ( flags&32 ) != 0 ? -height : height;
					}
					
					boundHeight <<= 1;
					graphics.drawRegion (image.images[0],srcX,srcY,width,height,transform^1,drawX,drawY+mirrorY,20);
				}
				
				if ( ( flags&192 ) == 192 )
					graphics.drawRegion (image.images[0],srcX,srcY,width,height,transform^3,drawX+mirrorX,drawY+mirrorY,20);
				
				// A copy on the negative side moves the part's box origin, so the union below
				// covers it.
				if ( mirrorX < 0 )
					drawX += mirrorX;
				
				if ( mirrorY < 0 )
					drawY += mirrorY;
				
				if ( drawX < boundsMinX )
					boundsMinX = drawX;
				
				if ( drawY < boundsMinY )
					boundsMinY = drawY;
				
				if ( drawX+boundWidth > boundsMaxX )
					boundsMaxX = drawX+boundWidth;
				
				if ( drawY+boundHeight > boundsMaxY )
					boundsMaxY = drawY+boundHeight;
			}
			
			pos += 7;
		}
		
		// Converts the far corner into the width and height that callers read after a draw.
		boundsMaxX -= boundsMinX;
		boundsMaxY -= boundsMinY;
		return EOL;
	}
	
	/**
	 * Little-endian, like readShort and the length prefixes read elsewhere in this class.
	 */
	public static int readInt (byte[] dat, int pos)
	{
		return ( dat[pos+3]&255 )<<24|( dat[pos+2]&255 )<<16|( dat[pos+1]&255 )<<8|dat[pos]&255;
	}
	
	public static short readShort (byte[] dat, int pos)
	{
		return (short) ( ( dat[pos+1]&255 )<<8|dat[pos]&255 );
	}
	
	/**
	 * Makes dim font slots: sprites holds each font's glyph sheet and resources its metrics table,
	 * both indexed by the cacheIdx the text methods take.
	 */
	public static void allocCache (int dim)
	{
		sprites = new ImageSet[dim];
		resources = new Object[dim];
		digitBuffer = new char[10];
		charLimit = 0;
	}
	
	public static void releaseAll ( )
	{
		// releaseCache walks the sprites array, so it must run before that array is dropped.
		releaseCache (-1);
		sprites = null;
		resources = null;
		digitBuffer = null;
		
		if ( cursorSprite != null )
		{
			GameUtil.releaseImageSet (cursorSprite);
			cursorSprite = null;
		}
		
		clearTextTables ( );
	}
	
	public static void loadCachedSprite (int cacheIdx, int spriteRes, int dataRes)
	{
		int length = 0;
		sprites[cacheIdx] = GameUtil.loadImageSet (spriteRes,0);
		DataReader reader = GameUtil.loadFrame (dataRes);
		// The metrics data starts with a 32-bit little-endian length giving how many bytes follow.
		// Java evaluates the statements in order, so position advances through the four bytes low
		// to high.
		length = ( reader.buffer[reader.position++]&255 )<<0;
		length += ( reader.buffer[reader.position++]&255 )<<8;
		length += ( reader.buffer[reader.position++]&255 )<<16;
		length += ( reader.buffer[reader.position++]&255 )<<24;
		resources[cacheIdx] = GameUtil.readBytes (reader,length);
		reader.buffer = null;
		reader = null;
		byte[] dat = (byte[]) resources[cacheIdx];
		dat[69] = 3;
		dat[435] = 3;
	}
	
	/**
	 * cacheIdx -1 frees every slot; any other value frees only that slot. The current text tables
	 * are dropped in both cases.
	 */
	public static void releaseCache (int cacheIdx)
	{
		for ( int slot = 0; slot < sprites.length; slot++ )
		{
			if ( cacheIdx != -1 && cacheIdx != slot )
				continue;
			
			if ( sprites[slot] != null )
			{
				GameUtil.releaseImageSet (sprites[slot]);
				sprites[slot] = null;
			}
			
			if ( resources[slot] != null )
			{
				byte[] dat = (byte[]) resources[slot];
				resources[slot] = null;
			}
		}
		
		clearTextTables ( );
	}
	
	public static void clearTextTables ( )
	{
		textChars = null;
		lineInfo = null;
	}
	
	public static void setTextTables (char[] chs, int[] lns)
	{
		textChars = chs;
		lineInfo = lns;
	}
	
	/**
	 * Replaces textChars and lineInfo with the decoded resource and returns its line count.
	 */
	public static int loadTextTable (int res)
	{
		DataReader reader = GameUtil.loadFrame (res);
		byte[] dat = GameUtil.readBytes (reader,GameUtil.readLength (reader));
		reader.buffer = null;
		reader = null;
		textChars = decodeText (dat,dat.length);
		dat = null;
		return buildLineTable ( );
	}
	
	// each entry holds the line start in the low 16 bits and its length in the high 16 bits
	public static int buildLineTable ( )
	{
		lineInfo = null;
		
		if ( textChars == null )
			return 0;
		
		int length = textChars.length;
		int pos = 0;
		int lineCount = 0;
		
		// The first pass counts lines: one per newline, plus one for the terminating 0 or for
		// reaching the final character. The text A, B, newline, C, 0 gives 2.
		while ( pos < length )
		{
			char c = textChars[pos++];
			
			if ( c == 0 || pos >= length )
			{
				lineCount++;
				break;
			}
			
			if ( c == 10 )
				lineCount++;
		}
		
		if ( lineCount > 0 )
		{
			lineInfo = new int[lineCount];
			int line = 0;
			int scan = 0;
			lineInfo[line] = 0;
			
			while ( scan < length )
			{
				char c = textChars[scan++];
				
				if ( c != 10 && c != 0 && scan < length )
					continue;
				
				lineInfo[line] |= scan-lineInfo[line]-1<<16;
				
				if ( ++line < lineCount )
					lineInfo[line] = scan;
				
				if ( c == 0 )
					return lineCount;
			}
			
			return lineCount;
		}
		
		return lineCount;
	}
	
	/**
	 * Returns byte 2 of the font's metrics table, the byte drawChar uses as glyph height; initMenu
	 * subtracts 3 from it for the line height.
	 */
	public static int getSpriteWidth (int cacheIdx)
	{
		return ( (byte[]) resources[cacheIdx] )[2];
	}
	
	/**
	 * Sums the advance bytes of a line's characters; an '@' and the letter after it add no width.
	 * Returns 0 when no text is loaded or lineIdx is past the table.
	 */
	public static int measureLine (int cacheIdx, int lineIdx)
	{
		if ( textChars != null && lineIdx < lineInfo.length )
		{
			int length = lineInfo[lineIdx]>>16;
			int start = lineInfo[lineIdx]&65535;
			byte[] dat = (byte[]) resources[cacheIdx];
			int width = 0;
			
			for ( int pos = 0; pos < length; pos++ )
			{
				int c = textChars[start+pos]&0xFF;
				
				if ( c == 64 )
				{
					pos++;
					
					if ( cursorSprite != null )
						width += 0;
				}
				else
				{
					byte advance = dat[4+c*2+1];
					
					if ( advance != 0 )
						width += advance+0;
				}
			}
			
			return width;
		}
		
		return 0;
	}
	
	/**
	 * Font tables hold the glyph width at byte 1, glyph height at byte 2 and glyphs per sheet row
	 * at byte 3. From byte 4 they hold two bytes per character code: glyph index, then advance. A
	 * character with an advance of 0 or less returns x unchanged, and space, the multiplication
	 * sign and the pilcrow only advance. With graphics null the call only measures, and a
	 * cellWidth other than -1 centres the glyph in that cell.
	 */
	public static int drawChar (Graphics graphics, char c, int x, int y, int cacheIdx, int cellWidth)
	{
		int code = c&255;
		byte[] dat = (byte[]) resources[cacheIdx];
		byte advance = dat[4+code*2+1];
		
		if ( advance > 0 )
		{
			if ( cellWidth != -1 )
				x += cellWidth-advance>>1;
			
			if ( c != ' ' )
			{
				if ( c != '\u00d7' )
				{
					if ( c != '\u00b6' )
					{
						if ( graphics != null )
						{
							byte glyphWidth = dat[1];
							byte glyphHeight = dat[2];
							int glyph = dat[4+code*2+0]&255;
							// Example: glyph 13 on a sheet of 10 per row with 6-pixel glyphs is
							// row 1, source x 18.
							int row = glyph/dat[3];
							int srcX = ( glyph-row*dat[3] )*glyphWidth;
							graphics.drawRegion (sprites[cacheIdx].images[0],srcX,row*glyphHeight,glyphWidth,glyphHeight,0,offsetX+x,offsetY+y,20);
						}
					}
				}
			}
			
			x += advance+0;
		}
		
		return x;
	}
	
	// layout packs the maximum line count (bits 24+), the row limit (bits 16-23) and the wrap width (bits 0-15)
	public static int drawWrappedText (Graphics graphics, int lineIdx, int x, int y, int align, int layout, int skipRows, int cacheIdx)
	{
		int maxLines = layout>>24;
		int rowLimit = layout>>16&255;
		int wrapWidth = layout&65535;
		
		if ( textChars == null )
			return 0;
		
		byte[] dat = (byte[]) resources[cacheIdx];
		int rowHeight = dat[2]-3;
		int endLine;
		
		if ( maxLines > 0 && lineIdx+maxLines <= lineInfo.length )
			endLine = maxLines+lineIdx;
		else
			endLine = lineInfo.length;
		
		// align keeps the placement in its low byte: 11 centres each row on x, and 15 also centres
		// vertically. Bits 8-15 add row spacing. A non-zero value in bits 16-23 makes the call
		// return the end x of the last row instead of the next y.
		byte spacing = (byte) ( align>>8&255 );
		int length = lineInfo[lineIdx]>>16;
		int start = lineInfo[lineIdx]&65535;
		int row = 0;
		int endX;
		
		// With a wrap width, every line from lineIdx up to endLine is split into rows. Rows before
		// skipRows are laid out but not drawn, and a non-zero rowLimit stops after that many drawn
		// rows. With graphics null the call returns the number of rows.
		if ( wrapWidth != 0 )
		{
			while ( true )
			{
				int pos = 0;
				endX = x;
				
				// An empty line still takes one row of height.
				if ( length == 0 )
				{
					if ( graphics != null && ( endLine == 0||endLine != 0&&row >= skipRows ) )
					{
						y += rowHeight+spacing;
						
						if ( endLine != 0 && rowLimit != 0 && --rowLimit <= 0 )
							return ( align>>16&255 ) == 0 ? y : endX;
					}
					
					row++;
				}
				
				while ( pos < length )
				{
					int rowY = y;
					int rowWidth = 0;
					int breakWidth = 0;
					endX = 0;
					int breakPos = pos;
					int scan;
					
					// Scans until the row width reaches wrapWidth. The section sign and tilde take
					// no width, '@' skips its letter, a pilcrow forces a break, and each space
					// records a break point. Example: width 30, 6-pixel glyphs and text 'AB CDEF'.
					// The space records breakPos 1 and D brings the width to 30, so 'AB' is drawn
					// and pos jumps to 3, past the space.
					for ( scan = pos; scan < length; scan++ )
					{
						char c = textChars[start+scan];
						
						if ( c != '\u00a7' && c != '~' )
						{
							if ( c == '@' )
							{
								scan++;
								rowWidth += 0;
							}
							else
							{
								if ( c == '\u00b6' )
								{
									breakPos = scan-1;
									breakWidth = rowWidth;
									break;
								}
								
								if ( c == ' ' )
								{
									breakWidth = rowWidth;
									breakPos = scan-1;
								}
								
								rowWidth += dat[4+( ( c&0xff )<<1 )+1]+0;
							}
							
							if ( rowWidth >= wrapWidth )
								break;
						}
					}
					
					// At the end of the line the row takes everything left. When no space was
					// found since pos, the break point is taken from scan instead.
					if ( scan >= length )
					{
						breakPos = length-1;
						breakWidth = rowWidth;
					}
					else if ( breakPos == pos )
					{
						breakPos = scan+1;
						breakWidth = rowWidth;
					}
					
					if ( graphics != null && ( endLine == 0||endLine != 0&&row >= skipRows ) )
					{
						int count = breakPos-pos+1;
						int rowX = x;
						
						switch ( align&255 )
						{
							case 11:
								rowX = x-( breakWidth>>1 );
								break;
							
							case 15:
								rowX = x-( breakWidth>>1 );
								rowY = y-( rowHeight+spacing>>1 );
								break;
							
							default:
								break;
						}
						
						endX = drawTextRun (graphics,textChars,start+pos,count,rowX,rowY,cacheIdx);
						y += rowHeight+spacing;
						
						if ( endLine != 0 && rowLimit != 0 && --rowLimit <= 0 )
							return ( align>>16&255 ) == 0 ? y : endX;
					}
					
					// breakPos is the last character drawn; adding 2 also skips the space or
					// pilcrow that ended the row.
					pos = breakPos+2;
					row++;
				}
				
				if ( ++lineIdx >= endLine )
					break;
				
				length = lineInfo[lineIdx]>>16;
				start = lineInfo[lineIdx]&65535;
			}
		}
		else
		{
			// Without a wrap width, only line lineIdx is drawn, and 15 centres it on rowHeight
			// without the spacing.
			endX = x;
			int lineWidth = measureLine (cacheIdx,lineIdx);
			
			switch ( align&255 )
			{
				case 11:
					x -= lineWidth>>1;
					break;
				
				case 15:
					x -= lineWidth>>1;
					y -= rowHeight>>1;
					break;
				
				default:
					break;
			}
			
			if ( graphics != null )
				endX = drawTextRun (graphics,textChars,start,length,x,y,cacheIdx);
			
			y += rowHeight+spacing;
		}
		
		if ( graphics != null )
			return ( align>>16&255 ) == 0 ? y : endX;
		
		return row;
	}
	
	public static int drawTextRun (Graphics graphics, char[] ch, int start, int count, int x, int y, int cacheIdx)
	{
		// Draws count characters at view position x, y and returns the end x in view coordinates.
		// '@' also consumes the letter that follows it. The section sign and tilde are skipped
		// with no advance; space and the multiplication sign advance only. Glyphs past a non-zero
		// charLimit are counted but not drawn, and they set textClipped, which tells drawTextBlock
		// the reveal is not finished.
		int drawX = x+offsetX;
		int drawY = y+offsetY;
		int end = count+start;
		textClipped = false;
		byte[] dat = (byte[]) resources[cacheIdx];
		byte glyphWidth = dat[1];
		byte glyphHeight = dat[2];
		
		for ( int pos = start; pos < end; pos++ )
		{
			int code = ch[pos]&0xFF;
			
			if ( code == 64 )
			{
				pos++;
				int icon = ch[pos]-97;
				
				if ( cursorSprite != null )
				{
					graphics.drawRegion (cursorSprite.images[0],icon*0,0,0,0,0,drawX,drawY,20);
					drawX += 0;
				}
			}
			else if ( code != 167 && code != 126 )
			{
				byte advance = dat[4+code*2+1];
				
				if ( advance != 0 )
				{
					if ( code != 32 && code != 215 )
					{
						int glyph = dat[4+code*2+0]&255;
						int row = glyph/dat[3];
						int srcX = ( glyph-row*dat[3] )*glyphWidth;
						int srcY = row*glyphHeight;
						
						if ( charLimit != 0 && charsDrawn >= charLimit )
						{
							textClipped = true;
						}
						else
						{
							graphics.drawRegion (sprites[cacheIdx].images[0],srcX,srcY,glyphWidth,glyphHeight,0,drawX,drawY,20);
						}
						
						charsDrawn++;
					}
					
					drawX += advance+0;
				}
			}
		}
		
		return drawX-offsetX;
	}
	
	// center == -2 only fills digitBuffer (in reverse order) and returns its length
	public static int drawNumber (Graphics graphics, int value, int x, int y, int minDigits, boolean comma, int center, int cacheIdx)
	{
		// Digits go into digitBuffer least significant first, then '-' for a negative value, then
		// leading zeros up to minDigits. Drawing walks the buffer backwards, so 7 with minDigits 3
		// shows 007. center -1 draws from x. Any other value is a box width and the number is
		// centred in it: an 18-wide number in 40 moves right by 11.
		int count = 0;
		int negative = 0;
		int drawX = x+offsetX;
		int drawY = y+offsetY;
		
		if ( value < 0 )
		{
			negative = 1;
			value = -value;
		}
		
		if ( value == 0 )
		{
			digitBuffer[count++] = '0';
		}
		else
		{
			while ( value > 0 )
			{
				digitBuffer[count++] = (char) ( 48+value%10 );
				value /= 10;
			}
			
			if ( negative != 0 )
				digitBuffer[count++] = '-';
		}
		
		if ( minDigits > 0 && minDigits-count-negative > 0 )
			for ( int pad = 0; pad < Math.min (minDigits-count-negative,10); pad++ )
				digitBuffer[count++] = '0';
		
		if ( center == -2 )
			return count;
		
		byte[] dat = (byte[]) resources[cacheIdx];
		
		if ( center != -1 )
		{
			int width = 0;
			int pos = count;
			
			while ( --pos >= 0 )
			{
				byte advance = dat[4+digitBuffer[pos]*2+1];
				
				if ( advance != 0 )
					width += advance+0;
			}
			
			drawX += center-width>>1;
		}
		
		while ( --count >= 0 )
		{
			char c = digitBuffer[count];
			byte advance = dat[4+c*2+1];
			
			if ( advance != 0 )
			{
				if ( graphics != null )
				{
					byte glyphWidth = dat[1];
					byte glyphHeight = dat[2];
					int glyph = dat[4+c*2+0]&255;
					int row = glyph/dat[3];
					int srcX = ( glyph-row*dat[3] )*glyphWidth;
					graphics.drawRegion (sprites[cacheIdx].images[0],srcX,row*glyphHeight,glyphWidth,glyphHeight,0,drawX,drawY,20);
				}
				
				drawX += advance+0;
			}
		}
		
		return drawX-offsetX;
	}
	
	// replaces the index-th run of '~' placeholders with the number or the text
	public static void fillTextNumbers (int startLine, int index, int value, String text)
	{
		// Runs are counted from startLine, and a run ends at the next character that is not a
		// tilde. Digits are taken most significant first by walking digitBuffer down from its
		// count, and drawNumber with center -2 returns before reading any font slot. Tildes left
		// over become section signs, which drawing skips. Example: value 42 into '~~~~' gives 4, 2
		// and two section signs; longer text is cut to the run's length.
		int found = 0;
		int inRun = 0;
		char[] charr = null;
		int pos;
		
		if ( text == null )
		{
			pos = drawNumber (null,value,0,0,0,true,-2,0);
		}
		else
		{
			pos = 0;
			charr = text.toCharArray ( );
		}
		
		int run = 0;
		
		for ( int line = startLine; line < lineInfo.length; line++ )
		{
			int length = lineInfo[line]>>16;
			int start = lineInfo[line]&65535;
			
			for ( int k = 0; k < length; k++ )
			{
				if ( textChars[start+k] == '~' )
				{
					if ( run == index )
					{
						found = 1;
						
						if ( text == null )
						{
							if ( --pos >= 0 )
							{
								textChars[start+k] = digitBuffer[pos];
							}
							else
							{
								textChars[start+k] = '\u00a7';
							}
						}
						else if ( pos < text.length ( ) )
						{
							textChars[start+k] = charr[pos++];
						}
						else
						{
							textChars[start+k] = '\u00a7';
						}
					}
					else if ( inRun == 0 )
					{
						inRun = 1;
					}
				}
				else
				{
					if ( found != 0 )
						break;
					
					if ( inRun != 0 )
					{
						run++;
						inRun = 0;
					}
				}
			}
			
			// Replacement stops at the first character after the matched run, or at the end of
			// that run's line.
			if ( found != 0 )
				return;
		}
	}
	
	/**
	 * Sets up a six-line dialog box. textRes is the text resource, and entry is the line shown
	 * when the choice header is not used (-1 means all lines). The box height is 4 plus six line
	 * heights. State 30 makes the next updateMenuState load the text, and blinkFlag 1 starts the
	 * reveal.
	 */
	public static void initMenu (int textRes, int entry, int width, int font, int iconFont, int flags)
	{
		fontId = font;
		lineHeight = getSpriteWidth (font)-3;
		boxWidth = width;
		boxHeight = 4+lineHeight*6;
		cursorArg = entry;
		startIndex = textRes;
		menuState = 30;
		menuFlags = flags;
		menuFlags &= -65;
		lastIndex = -1;
		prevIndex = -1;
		pendingAction = 0;
		iconId = iconFont;
		cursorPacked = 0;
		blinkFlag = 1;
	}
	
	public static void resetMenu ( )
	{
		clearTextTables ( );
		selectMask = 0;
		cachedChars = null;
		cachedLines = null;
	}
	
	public static void setMenuColors (int fill, int stroke)
	{
		fillColor = fill;
		strokeColor = stroke;
	}
	
	public static void updateMenuKeys (int isControllerMode)
	{
		// Acts only while the menu shows pages. During a choice, keyState must equal one half of
		// maxKeyCode exactly to change the selection, so combined keys do nothing, and fire turns
		// the page. Outside a choice, fire or bit 4 first completes a running reveal, and a later
		// press turns the page.
		if ( Engine.menuState != 34 )
			return;
		
		int optionCount = cursorPacked&255;
		int step = cursorPacked>>8&255;
		
		if ( cursorPacked != 0 && cursorPacked != 16777216 && optionCount != 0 && step > 0 )
		{
			if ( keyState == maxKeyCode>>16 )
				cursorPacked &= 65535;
			else if ( keyState == ( maxKeyCode&65535 ) )
				cursorPacked = 65536|cursorPacked&65535;
			else if ( ( keyState&1 ) != 0 )
				tickCount++;
		}
		else if ( ( keyState&5 ) != 0 )
		{
			if ( blinkFlag != 0 )
			{
				blinkFlag = 0;
			}
			else
			{
				blinkFlag = 1;
				tickCount++;
			}
		}
	}
	
	public static boolean updateMenuState ( )
	{
		// Reinstates the menu's own text arrays, because textChars and lineInfo are shared with
		// every other text call.
		setTextTables (cachedChars,cachedLines);
		
		switch ( Engine.menuState )
		{
			case 30:
				// Loads and caches the text, then counts pages with a null draw. No case here
				// moves on from 31; state 32 is the one that leads to 34.
				Engine.loadTextTable (Engine.startIndex);
				cachedChars = Engine.textChars;
				cachedLines = Engine.lineInfo;
				Engine.cursorPacked = 0;
				Engine.tickCount = 0;
				Engine.tickLimit = Engine.drawMenuItems (null,0,0,0);
				Engine.menuState = 31;
				break;
			
			case 32:
				Engine.menuState = 34;
				break;
			
			case 33:
				if ( Engine.pendingAction != 0 )
				{
					int optionCount = Engine.cursorPacked&255;
					int step = Engine.cursorPacked>>8&255;
					// Header counts are letters counted from a: 'C' or 'c' gives 2.
					int headerA = ( Engine.textChars[2]|32 )-97;
					int headerB = ( Engine.textChars[3]|32 )-97;
					
					if ( Engine.pendingAction == 1||headerA == 0&&headerB == 0 )
					{
						Engine.menuState = 35;
						break;
					}
					
					if ( Engine.pendingAction == 5 )
					{
						Engine.menuState = 36;
						break;
					}
					
					if ( Engine.pendingAction == 2 )
					{
						step++;
						Engine.cursorPacked = ( ( Engine.menuFlags&16 ) != 0 ? 0 : 1 )<<16|( step&255 )<<8|optionCount&255;
					}
					else
					{
						Engine.cursorPacked = 16777216;
						
						if ( Engine.pendingAction == 3 && headerA > 0 )
							Engine.cursorArg = 3;
						else if ( Engine.pendingAction == 4 && headerB > 0 )
							Engine.cursorArg = 3+headerA;
						else
						{
							Engine.menuState = 35;
							break;
						}
					}
					
					Engine.blinkFlag = 1;
					Engine.tickLimit = Engine.drawMenuItems (null,0,0,0);
					Engine.tickCount = 0;
					Engine.menuState = 34;
					Engine.pendingAction = 0;
				}
				
				break;
			
			case 34:
				// Once the last page is passed, no options or all steps done ends the menu. Step 0
				// moves to step 1 and recounts the pages. Any other step waits in 33 for
				// pendingAction.
				if ( Engine.tickCount >= Engine.tickLimit )
				{
					int optionCount = Engine.cursorPacked&255;
					int step = Engine.cursorPacked>>8&255;
					
					if ( optionCount == 0||step > optionCount )
					{
						Engine.menuState = 35;
					}
					else if ( step == 0 )
					{
						step++;
						Engine.cursorPacked = ( ( Engine.menuFlags&16 ) != 0 ? 0 : 1 )<<16|( step&255 )<<8|optionCount&255;
						Engine.tickLimit = Engine.drawMenuItems (null,0,0,0);
						Engine.tickCount = 0;
					}
					else
					{
						Engine.menuState = 33;
					}
				}
				
				break;
			
			case 35:
				Engine.resetMenu ( );
				return true;
			
			default:
				break;
		}
		
		return false;
	}
	
	public static void drawMenu (Graphics graphics, int style, int x, int y)
	{
		// The box is drawn in every state but its text only in state 34. page is clamped to the
		// last page, the reveal grows by two characters per frame, and a degree sign marks that
		// more pages follow; it is hidden on every 20th frame.
		graphics.setColor (fillColor);
		graphics.fillRect (offsetX+x,offsetY+y,boxWidth,boxHeight);
		graphics.setColor (strokeColor);
		graphics.drawRect (offsetX+x,offsetY+y,boxWidth-1,boxHeight-1);
		setTextTables (cachedChars,cachedLines);
		
		if ( Engine.menuState != 34 )
			return;
		
		int page = tickCount;
		
		if ( page >= tickLimit )
			page = tickLimit-1;
		
		Engine.drawMenuItems (graphics,x,y,page);
		
		if ( Engine.blinkFlag != 0 )
			Engine.blinkFlag += 2;
		
		if ( tickLimit > 1 && tickCount < tickLimit-1 && frameCounter%20 != 0 )
		{
			int arrowWidth = Engine.drawChar (null,'\u00b0',0,0,Engine.fontId,-1);
			Engine.drawChar (graphics,'\u00b0',x+boxWidth-arrowWidth-1,y+boxHeight-1-Engine.lineHeight,Engine.fontId,-1);
		}
	}
	
	// text starting with "@y" or "@z" describes a choice; otherwise the plain text pages are drawn
	public static int drawMenuItems (Graphics graphics, int x, int y, int page)
	{
		int optionCount = 0;
		int step = 0;
		int selection = 0;
		int result = 0;
		char kind = (char) ( Engine.lineInfo[0]>>16 > 1 ? Engine.textChars[1]|32 : 0 );
		int lineCount;
		int firstLine;
		
		if ( ( Engine.cursorPacked&16777216 ) == 0 && Engine.textChars[0] == '@' && ( kind == 'y' || kind == 'z' ) )
		{
			int headerA = ( Engine.textChars[2]|32 )-97;
			int headerB = ( Engine.textChars[3]|32 )-97;
			lineCount = ( Engine.textChars[4]|32 )-97;
			optionCount = ( Engine.textChars[5]|32 )-97;
			step = Engine.cursorPacked>>8&255;
			selection = Engine.cursorPacked>>16&255;
			
			if ( kind == 'z' )
			{
				if ( step == 0 && lineCount == 0 )
				{
					Engine.maxKeyCode = 524304;
					step++;
					Engine.cursorPacked = ( ( Engine.menuFlags&16 ) != 0 ? 0 : 1 )<<16|( step&255 )<<8|optionCount&255;
				}
				
				if ( step == 0 )
				{
					firstLine = 3+headerA+headerB;
					Engine.cursorPacked = ( ( Engine.menuFlags&16 ) != 0 ? 0 : 1 )<<16|optionCount;
				}
				else
				{
					if ( step > optionCount )
						return -1;
					
					firstLine = 3+lineCount+headerA+headerB+( step-1 );
					
					if ( 4+step >= Engine.lineInfo[0]>>16 )
						lineCount = 1;
					else
						lineCount = ( Engine.textChars[6+step]|32 )-97;
				}
			}
			else
			{
				// For 'y', step 0 shows the body to the end of the text and makes keys 2 and 4 the
				// pickers; later steps draw no text and return 1.
				lineCount = -1;
				
				if ( step == 0 )
				{
					Engine.maxKeyCode = 131076;
					firstLine = 3+headerA+headerB;
					Engine.cursorPacked = 1;
				}
				else
				{
					firstLine = -1;
					result = 1;
				}
			}
		}
		else if ( Engine.cursorArg == -1 )
		{
			// Without a choice header, cursorArg -1 shows the whole text and any other value shows
			// that single line.
			firstLine = 0;
			lineCount = -1;
		}
		else
		{
			firstLine = Engine.cursorArg;
			lineCount = 1;
		}
		
		if ( firstLine >= 0 )
			result = Engine.drawTextBlock (graphics,x+2,y+2-2,page,Engine.boxWidth-4,firstLine,lineCount);
		
		// The option row appears only on the last page of a step, and only when menuFlags bit 32
		// is clear. 'z' centres the two labels in the space below the text and draws the marker
		// before the selected one. 'y' highlights the selected half of the box and draws each
		// label in its half.
		if ( ( Engine.menuFlags&32 ) == 0 && graphics != null && optionCount != 0 && step > 0 && Engine.tickCount >= Engine.tickLimit-1 )
		{
			if ( kind == 'z' )
			{
				int markerWidth = Engine.drawChar (null,'\u00b1',0,0,Engine.iconId,-1)*2;
				int optionWidth = Engine.measureLine (Engine.fontId,2);
				result += y+Engine.boxHeight-Engine.lineHeight-1-result>>1;
				
				if ( selection == 0 )
					Engine.drawChar (graphics,'\u00b1',x+6,result,Engine.iconId,-1);
				
				Engine.drawTextRun (graphics,Engine.textChars,Engine.lineInfo[1]&65535,Engine.lineInfo[1]>>16,x+6+markerWidth,result,Engine.fontId);
				
				if ( selection == 1 )
					Engine.drawChar (graphics,'\u00b1',x+Engine.boxWidth-optionWidth-markerWidth-6,result,Engine.iconId,-1);
				
				Engine.drawTextRun (graphics,Engine.textChars,Engine.lineInfo[2]&65535,Engine.lineInfo[2]>>16,x+Engine.boxWidth-optionWidth-6,result,Engine.fontId);
			}
			else
			{
				Engine.blinkFlag = 0;
				graphics.setColor (7285961);
				graphics.fillRect (Engine.offsetX+x+1,Engine.offsetY+y+1+selection*( Engine.boxHeight>>1 ),Engine.boxWidth-2,( Engine.boxHeight>>1 )-2);
				int top = y+2;
				int textWidth = Engine.boxWidth-6-Engine.drawChar (null,'\u00b1',0,0,Engine.iconId,-1);
				
				if ( Engine.frameCounter%10 != 0 )
					Engine.drawChar (graphics,'\u00b1',2,top+selection*3*Engine.lineHeight,Engine.iconId,-1);
				
				Engine.drawTextBlock (graphics,6,top,page,textWidth,1,1);
				result = top+3*Engine.lineHeight;
				Engine.drawTextBlock (graphics,6,result,page,textWidth,2,1);
			}
		}
		
		return result;
	}
	
	// lays out the lines in pages of six rows; with graphics == null it returns the page count, else the next y
	public static int drawTextBlock (Graphics graphics, int x, int y, int page, int width, int firstLine, int lineCount)
	{
		int pageEnded = 0;
		int clipped = 0;
		int line = firstLine;
		// lineCount -1 lays out every line to the end of the table.
		int lastLine = lineCount == -1 ? -1 : firstLine+lineCount-1;
		
		if ( graphics != null )
			lastIndex = prevIndex;
		
		byte[] dat = (byte[]) resources[fontId];
		charsDrawn = 0;
		// The menu's reveal count caps how many glyphs are drawn this call.
		charLimit = blinkFlag;
		int pageIndex = 0;
		int pageBreak = 0;
		int rowsOnPage = 0;
		
		do
		{
			int length = lineInfo[line]>>16;
			int start = lineInfo[line]&65535;
			int pos = 0;
			int breakPos = 0;
			
			if ( selectMask != 0 && ( selectMask&1<<line ) == 0 )
				pos = length;
			
			rows:
			while ( pos < length )
			{
				pageEnded = 0;
				int rowWidth = 0;
				int scan = pos;
				
				while ( true )
				{
					if ( scan < length )
					{
						// An '@' at the start of a page is skipped, and its letter (a = 0) is
						// recorded as the page's icon. Met later in a page, it ends the page
						// without drawing the current row, so that row starts the next page.
						if ( textChars[start+scan] == '@' )
						{
							scan++;
							int advance = 0;
							
							if ( rowWidth+advance < width )
							{
								rowWidth += advance;
								
								if ( rowsOnPage == 0 )
								{
									if ( graphics != null )
										prevIndex = ( textChars[start+scan]|32 )-97;
									
									scan++;
									continue;
								}
								
								pageBreak = 1;
							}
						}
						else
						{
							if ( textChars[start+scan] == ' ' )
								breakPos = scan-1;
							
							// Glyphs are added while the row stays under width; the first one that
							// would not fit ends the row at the last space seen.
							int advance = ( dat[4+( ( textChars[start+scan]&0xff )<<1 )+1]&0xff )+0;
							
							if ( rowWidth+advance < width )
							{
								rowWidth += advance;
								scan++;
								continue;
							}
						}
					}
					
					if ( scan >= length )
						breakPos = length-1;
					
					if ( pageBreak == 0 )
					{
						if ( graphics != null && pageIndex == page )
						{
							drawTextRun (graphics,textChars,start+pos,breakPos-pos+1,x,y,fontId);
							
							if ( textClipped )
								clipped = 1;
							
							y += lineHeight;
						}
						
						pos = breakPos+2;
					}
					
					// Six rows make a page. With graphics set, layout stops once the requested
					// page has been drawn; with graphics null it runs through all lines to count
					// pages.
					if ( ++rowsOnPage < 6 && pageBreak == 0 )
						continue rows;
					
					rowsOnPage = 0;
					pageBreak = 0;
					pageIndex++;
					pageEnded = 1;
					
					if ( graphics != null && pageIndex > page )
						break;
					
					continue rows;
				}
				
				break;
			}
			
			if ( graphics != null && pageIndex > page )
				break;
			
			line++;
		}
		while ( lastLine == -1 && line < lineInfo.length || lastLine != -1 && line <= lastLine );
		
		if ( graphics != null && clipped == 0 )
			blinkFlag = 0;
		
		// A page that was started but not closed still counts; 14 rows give pages of 6, 6 and 2,
		// so 3 is returned.
		if ( pageEnded == 0 )
			pageIndex++;
		
		charsDrawn = 0;
		charLimit = 0;
		
		if ( graphics != null && lastIndex != -1 && lastIndex != prevIndex )
			menuFlags |= 64;
		
		return graphics == null ? pageIndex : y;
	}
	
	public static void initResources (int count)
	{
		resourceKeys = new int[count];
		resourceObjects = new Object[count];
		
		for ( int slot = 0; slot < count; slot++ )
		{
			resourceKeys[slot] = -1;
			resourceObjects[slot] = null;
		}
	}
	
	public static void releaseResources ( )
	{
		resourceKeys = null;
		
		if ( resourceObjects != null )
		{
			for ( int slot = 0; slot < resourceObjects.length; slot++ )
				resourceObjects[slot] = null;
		}
		
		resourceObjects = null;
	}
	
	public static int findResource (int res, int palette)
	{
		// Same res with different palettes gives different keys: res 20 with palette 3 has key
		// 196628.
		int key = palette < 0 ? res&65535 : ( palette<<16 )+( res&65535 );
		
		for ( int slot = 0; slot < resourceKeys.length; slot++ )
		{
			if ( resourceKeys[slot] == key && resourceObjects[slot] != null )
				return slot;
		}
		
		return -1;
	}
	
	/**
	 * Returns the slot of an already cached object, or loads one by type: 0 image, 1 image
	 * recoloured with the palette, 3 sprite table, 4 raw reader, 5 palette. Other types return -1.
	 * When the cache is full, findFreeSlot gives -1 and the store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int loadResource (int res, int palette, int type)
	{
		int key = palette < 0 ? res&65535 : ( palette<<16 )+( res&65535 );
		
		for ( int slot = 0; slot < resourceKeys.length; slot++ )
		{
			if ( resourceKeys[slot] == key && resourceObjects[slot] != null )
				return slot;
		}
		
		int slot = findFreeSlot ( );
		
		switch ( type )
		{
			case 0:
				resourceObjects[slot] = GameUtil.loadImageSet (res,0);
				break;
			
			case 1:
			{
				ImageSet image = GameUtil.loadImageSet (res,0);
				resourceObjects[slot] = GameUtil.recolorImageSet (image,loadPalette (palette),-1);
				GameUtil.releaseImageSet (image);
				break;
			}
			
			case 3:
			{
				DataReader reader = GameUtil.loadFrame (res);
				byte[] dat = GameUtil.readBytes (reader,GameUtil.readLength (reader));
				reader.buffer = null;
				resourceObjects[slot] = dat;
				// This case returns early, so it stores its key here instead of in the common code
				// after the switch.
				resourceKeys[slot] = key;
				int partCount = dat[0]&255;
				
				// replace the image ids of the animation with cache slots
				for ( int k = 1; k < 1+partCount*2; k += 2 )
				{
					// Image ids are stored minus 14 in the low 7 bits. Bit 7 asks for a copy
					// recoloured with the palette and keyed by it; otherwise the copy is shared
					// under the plain key.
					int imageRes = 14+( dat[k]&0x7f );
					int found;
					
					if ( ( dat[k]&0x80 ) != 0 )
						found = findResource (imageRes,palette);
					else
						found = findResource (imageRes,-1);
					
					if ( found == -1 )
					{
						int imageSlot = findFreeSlot ( );
						ImageSet image = GameUtil.loadImageSet (imageRes,0);
						
						if ( ( dat[k]&0x80 ) != 0 && palette != -1 )
						{
							resourceObjects[imageSlot] = GameUtil.recolorImageSet (image,loadPalette (palette),-1);
							GameUtil.releaseImageSet (image);
						}
						else
						{
							resourceObjects[imageSlot] = image;
						}
						
						resourceKeys[imageSlot] = palette < 0||( dat[k]&0x80 ) == 0 ? imageRes&65535 : ( palette<<16 )+( imageRes&65535 );
						// The id byte is rewritten in place with the cache slot. Slots above 127
						// would read back as negative indexes in drawSprite, which casts the
						// byte to a signed index.
						dat[k] = (byte) imageSlot;
					}
					else
					{
						dat[k] = (byte) found;
					}
				}
				
				// replace the region table ids with cache slots
				for ( int k = 1; k < 1+partCount*2; k += 2 )
				{
					// Region tables are stored minus 136 and are shared under their plain key.
					int regionRes = 136+( dat[k+1]&255 );
					int found = findResource (regionRes,-1);
					
					if ( found == -1 )
					{
						int regionSlot = findFreeSlot ( );
						resourceObjects[regionSlot] = loadRawData (regionRes);
						resourceKeys[regionSlot] = regionRes&65535;
						dat[k+1] = (byte) regionSlot;
					}
					else
					{
						dat[k+1] = (byte) found;
					}
				}
				
				return slot;
			}
			
			case 4:
				resourceObjects[slot] = GameUtil.loadFrame (res);
				break;
			
			case 5:
				resourceObjects[slot] = loadPalette (res);
				break;
			
			default:
				return -1;
		}
		
		resourceKeys[slot] = key;
		return slot;
	}
	
	/**
	 * Types 0 and 1 release the image, and 4 drops the reader's buffer. Type 3 also clears the
	 * images and region tables it points to, but only those in slots numbered above its own;
	 * dependencies in lower slots stay cached. A negative slot returns false.
	 */
	public static boolean freeResource (int slot, int type)
	{
		if ( slot < 0 )
			return false;
		
		if ( type != 0 && type != 1 )
		{
			if ( type == 4 )
			{
				( (DataReader) resourceObjects[slot] ).buffer = null;
			}
			else if ( type == 3 )
			{
				byte[] dat = (byte[]) resourceObjects[slot];
				int end = 1+( dat[0]&255 )*2;
				
				for ( int k = 1; k < end; k += 2 )
				{
					byte imageSlot = dat[k];
					byte regionSlot = dat[k+1];
					
					if ( imageSlot > slot )
					{
						GameUtil.releaseImageSet ((ImageSet) resourceObjects[imageSlot]);
						resourceKeys[imageSlot] = -1;
						resourceObjects[imageSlot] = null;
					}
					
					if ( regionSlot > slot )
					{
						resourceKeys[regionSlot] = -1;
						resourceObjects[regionSlot] = null;
					}
				}
			}
		}
		else
		{
			GameUtil.releaseImageSet ((ImageSet) resourceObjects[slot]);
		}
		
		resourceKeys[slot] = -1;
		resourceObjects[slot] = null;
		return true;
	}
	
	public static int findFreeSlot ( )
	{
		for ( int slot = 0; slot < resourceKeys.length; slot++ )
		{
			if ( resourceKeys[slot] == -1 && resourceObjects[slot] == null )
				return slot;
		}
		
		return -1;
	}
	
	/**
	 * Skips a 32-bit value, then reads a little-endian length and that many bytes. Java evaluates
	 * the additions left to right, so the four position++ reads happen in byte order.
	 */
	public static byte[] loadBytes (int res)
	{
		DataReader reader = GameUtil.loadFrame (res);
		GameUtil.readInt (reader);
		byte[] dat = GameUtil.readBytes (reader,
				( reader.buffer[reader.position++]&255 )+( ( reader.buffer[reader.position++]&255 )<<8 )+( ( reader.buffer[reader.position++]&255 )<<16 )
				+( ( reader.buffer[reader.position++]&255 )<<24 ));
		reader.buffer = null;
		return dat;
	}
	
	/**
	 * Same header as loadBytes, where count then counts little-endian 16-bit values.
	 */
	public static short[] loadShortTable (int res)
	{
		DataReader reader = GameUtil.loadFrame (res);
		GameUtil.readInt (reader);
		int count = ( reader.buffer[reader.position++]&255 )+( ( reader.buffer[reader.position++]&255 )<<8 )+( ( reader.buffer[reader.position++]&255 )<<16 )
				+( ( reader.buffer[reader.position++]&255 )<<24 );
		short[] table = new short[count];
		
		for ( int k = 0; k < count; k++ )
		{
			table[k] = (short) ( reader.buffer[reader.position++]&255 );
			table[k] += (short) ( ( reader.buffer[reader.position++]&255 )<<8 );
		}
		
		reader.buffer = null;
		return table;
	}
	
	/**
	 * Same header as loadBytes, where count then counts little-endian 32-bit values.
	 */
	public static int[] loadIntArray (int res)
	{
		DataReader reader = GameUtil.loadFrame (res);
		GameUtil.readInt (reader);
		int count = ( reader.buffer[reader.position++]&255 )+( ( reader.buffer[reader.position++]&255 )<<8 )+( ( reader.buffer[reader.position++]&255 )<<16 )
				+( ( reader.buffer[reader.position++]&255 )<<24 );
		int[] table = new int[count];
		
		for ( int k = 0; k < count; k++ )
		{
			table[k] = reader.buffer[reader.position++]&255;
			table[k] += ( reader.buffer[reader.position++]&255 )<<8;
			table[k] += ( reader.buffer[reader.position++]&255 )<<16;
			table[k] += ( reader.buffer[reader.position++]&255 )<<24;
		}
		
		reader.buffer = null;
		return table;
	}
	
	// 16 RGB entries; the first one is stored without alpha
	public static byte[] loadPalette (int res)
	{
		// After a skipped 32-bit value, 48 bytes give 16 RGB triples, and GameUtil.putColor stores
		// triple k as colour k.
		DataReader reader = GameUtil.loadFrame (res);
		GameUtil.readInt (reader);
		byte[] raw = GameUtil.readBytes (reader,48);
		byte[] palette = new byte[48];
		GameUtil.putColor (palette,0,
				( 0xff000000|( raw[0]&255 )<<16|( raw[1]&255 )<<8|raw[2]&255 )&0xffffff);
		
		for ( int k = 1; k < 16; k++ )
		{
			GameUtil.putColor (palette,k,
					0xff000000|( raw[k*3]&255 )<<16|( raw[k*3+1]&255 )<<8|raw[k*3+2]&255);
		}
		
		reader.buffer = null;
		return palette;
	}
	
	public static byte[] loadRawData (int res)
	{
		// Skips a 7-byte header and reads the rest, taking 7 from the value readLength returns.
		DataReader reader = GameUtil.loadFrame (res);
		
		for ( int k = 0; k < 7; k++ )
		{
			byte skipped = reader.buffer[reader.position++];
		}
		
		byte[] dat = GameUtil.readBytes (reader,GameUtil.readLength (reader)-7);
		reader.buffer = null;
		return dat;
	}
	
	// a zero first byte means plain bytes; otherwise characters are bit-coded against a table
	public static char[] decodeText (byte[] dat, int length)
	{
		int pos = 0;
		int tableStart = 4;
		byte tableSize = dat[pos++];
		char[] chars;
		
		if ( tableSize == 0 )
		{
			// The plain form copies length-1 bytes after the flag byte and ends the array with 0.
			chars = new char[length+1];
			
			for ( int k = 0; k < length-1; k++ )
				chars[k] = (char) ( dat[pos++]&255 );
			
			chars[length] = 0;
		}
		else
		{
			// Coded form: byte 1 is codeBits, bytes 2-3 are a big-endian count, the table starts
			// at byte 4, and the bit stream starts right after it, at bit (4+tableSize)*8.
			byte codeBits = dat[pos++];
			int count = ( ( dat[pos++]&255 )<<8 )+( dat[pos++]&255 );
			chars = new char[count+1];
			GameUtil.setBitBuffer (dat);
			GameUtil.bitPosition = tableStart+tableSize<<3;
			int k;
			
			for ( k = 0; k < count; k++ )
			{
				// A 1 bit is followed by a codeBits-wide table index, so 1 and then a 3-bit index
				// of 5 gives entry 5. A 0 bit is followed by zeros ended by a 1, and their count
				// picks the entry, so 0 0 1 gives entry 1. After codeBits zeros, no closing 1 is
				// read.
				if ( GameUtil.readBits (1) != 0 )
				{
					chars[k] = (char) ( dat[tableStart+GameUtil.readBits (codeBits)]&255 );
				}
				else
				{
					int rank;
					
					for ( rank = 0; rank < codeBits && GameUtil.readBits (1) == 0; rank++ )
					{
					}
					
					chars[k] = (char) ( dat[tableStart+rank]&255 );
				}
			}
			
			chars[k] = 0;
		}
		
		return chars;
	}
	
	/**
	 * Drops all scene references without releasing images or resetting tile layers, unlike
	 * releaseScene; the -1 indices mean nothing is loaded.
	 */
	public static void clearScene ( )
	{
		nodeData = null;
		layers = null;
		layerImages = null;
		sceneData = null;
		tileData = null;
		animData = null;
		visitedMask = null;
		tileScores = null;
		pathGraphs = null;
		pathStamp = null;
		visitStamp = 0;
		currentPath = 0;
		spatialGrid = null;
		tileStamp = null;
		cellCols = 0;
		cellRows = 0;
		frameTables = null;
		nodeCount = 0;
		tileCount = 0;
		sceneCursor = 0;
		sceneLayerIndex = -1;
		sceneSpriteIndex = -1;
		sceneNodeIndex = -1;
		loadedLayerIndex = -1;
		loadedImageIndex = -1;
	}
	
	public static void unloadLayers ( )
	{
		releaseScene ( );
	}
	
	/**
	 * Clears the polygon sets and frees both images of each layer pair before dropping the arrays.
	 */
	public static void releaseScene ( )
	{
		tileData = null;
		tileCount = 0;
		sceneData = null;
		animData = null;
		visitedMask = null;
		tileScores = null;
		
		if ( pathGraphs != null )
		{
			for ( int k = 0; k < pathGraphs.length; k++ )
				pathGraphs[k].clear ( );
		}
		
		pathGraphs = null;
		pathStamp = null;
		
		if ( frameTables != null )
		{
			for ( int k = 0; k < frameTables.length; k++ )
				frameTables[k] = null;
		}
		
		frameTables = null;
		spatialGrid = null;
		tileStamp = null;
		
		if ( layerImages != null )
		{
			for ( int k = 0; k < layerImages.length; k += 2 )
			{
				for ( int n = 0; n < 2; n++ )
				{
					GameUtil.releaseImageSet (layerImages[k+n]);
					layerImages[k+n] = null;
				}
			}
			
			layerImages = null;
		}
		
		if ( layers != null )
		{
			for ( int k = 0; k < layers.length; k++ )
			{
				if ( layers[k] != null )
					GameUtil.resetLayer (layers[k]);
				
				layers[k] = null;
			}
			
			layers = null;
		}
		
		nodeData = null;
		nodeCount = 0;
	}
	
	/**
	 * Stores the padding, then rewrites the stored position of each layer with anchor 5 (bottom),
	 * 7 (bottom-right) or 2 (right). The position becomes an offset from the bottom or right edge
	 * of the padded area: padBottom 160, offset 8 and layer height 40 give y 112. The value is
	 * rewritten in place, so another call converts the already converted value.
	 */
	public static void setPadding (int left, int top, int right, int bottom)
	{
		padLeft = left;
		padTop = top;
		padRight = right;
		padBottom = bottom;
		int base = 0;
		
		for ( int node = 0; node < nodeCount; node++ )
		{
			int anchor = nodeData[base+21];
			
			if ( anchor == 5 )
			{
				nodeData[base+20] = padBottom-nodeData[base+20]-nodeData[base+5];
			}
			else if ( anchor == 7 )
			{
				nodeData[base+20] = padBottom-nodeData[base+20]-nodeData[base+5];
				nodeData[base+19] = padRight-nodeData[base+19]-nodeData[base+4];
			}
			else if ( anchor == 2 )
			{
				nodeData[base+19] = padRight-nodeData[base+19]-nodeData[base+4];
			}
			
			base += 26;
		}
		
		updateClipFlags ( );
	}
	
	/**
	 * limit clamps the view to the layer's pixel size. The maximum scroll is size minus view, so a
	 * layer 320 wide in a 128-wide view allows 192. The overlay grid is rebuilt for the new size.
	 */
	public static void setLayerViewSize (int layer, int width, int height, boolean limit)
	{
		int base = 26*layer;
		
		if ( limit )
		{
			if ( width > nodeData[base+4] )
				width = nodeData[base+4];
			
			if ( height > nodeData[base+5] )
				height = nodeData[base+5];
		}
		
		nodeData[base+12] = width;
		nodeData[base+13] = height;
		nodeData[base+8] = nodeData[base+4]-nodeData[base+12];
		nodeData[base+9] = nodeData[base+5]-nodeData[base+13];
		initOverlay (layer);
	}
	
	public static void getLayerViewSize (int layer, int[] out)
	{
		int base = 26*layer;
		out[0] = nodeData[base+12];
		out[1] = nodeData[base+13];
	}
	
	// returns edge bits: 1 top, 2 bottom, 4 left, 8 right
	public static int scrollLayer (int layer, int x, int y, boolean topLeft, boolean limit)
	{
		// x and y are the top-left scroll position, or, with topLeft false, the point to centre.
		// limit clamps to 0..maximum scroll. Example: view 128 with x 100 centred gives 36, and x
		// 20 gives -44, clamped to 0 with edge bit 4.
		int base = layer*26;
		int edges = 0;
		nodeData[base+10] = x;
		nodeData[base+11] = y;
		
		if ( !topLeft )
		{
			nodeData[base+10] -= nodeData[base+12]>>1;
			nodeData[base+11] -= nodeData[base+13]>>1;
		}
		
		if ( limit )
		{
			if ( nodeData[base+10] < 0 )
			{
				nodeData[base+10] = 0;
				edges |= 4;
			}
			else if ( nodeData[base+10] > nodeData[base+8] )
			{
				nodeData[base+10] = nodeData[base+8];
				edges |= 8;
			}
			
			if ( nodeData[base+11] < 0 )
			{
				nodeData[base+11] = 0;
				edges |= 1;
			}
			else if ( nodeData[base+11] > nodeData[base+9] )
			{
				nodeData[base+11] = nodeData[base+9];
				edges |= 2;
			}
		}
		
		GameUtil.setRegion (layers[layer],nodeData[base+10],nodeData[base+11],nodeData[base+12],nodeData[base+13]);
		return edges;
	}
	
	/**
	 * center replaces x with (x - view width) >> 1, so passing the screen width centres the layer:
	 * 176 and 128 give 24. The layer's stored position and the padding are then added.
	 */
	public static void drawLayer (int layer, Graphics graphics, int x, int y, boolean center)
	{
		int base = layer*26;
		
		if ( center )
		{
			x = x-nodeData[base+12]>>1;
			y = y-nodeData[base+13]>>1;
		}
		
		int drawX = x+( offsetX+padLeft+nodeData[base+19] );
		int drawY = y+( offsetY+padTop+nodeData[base+20] );
		GameUtil.drawLayer (layers[layer],graphics,drawX,drawY);
	}
	
	/**
	 * Converts a layer pixel coordinate to view coordinates by adding the layer's position and
	 * padding and removing its scroll.
	 */
	public static int toScreenX (int layer, int x)
	{
		return padLeft+nodeData[26*layer+19]+x-nodeData[26*layer+10];
	}
	
	public static int toScreenY (int layer, int y)
	{
		return padTop+nodeData[26*layer+20]+y-nodeData[26*layer+11];
	}
	
	/**
	 * Same for 1/256 fixed-point values: the fraction is dropped and the result is in fixed point
	 * again.
	 */
	public static int scaleX (int layer, int x)
	{
		return padLeft+nodeData[26*layer+19]+( x>>8 )-nodeData[26*layer+10]<<8;
	}
	
	public static int scaleY (int layer, int y)
	{
		return padTop+nodeData[26*layer+20]+( y>>8 )-nodeData[26*layer+11]<<8;
	}
	
	// loads the scene one chunk per call; returns false when done or on error
	public static boolean loadSceneStep (int sceneRes, int mapOption, int paletteRes, int overlayParam)
	{
		int recolored = 0;
		int layer;
		int pos;
		
		// The first call reads the file, checks its header tag, and reads a flags byte, the node
		// count and an optional 16-bit and 8-bit index. It then allocates the per-layer arrays; a
		// wrong tag or a zero node count stops with false.
		if ( sceneData == null )
		{
			loadedLayerIndex = -1;
			loadedImageIndex = -1;
			DataReader reader = GameUtil.loadFrame (sceneRes);
			
			if ( reader == null )
				return false;
			
			sceneData = GameUtil.readBytes (reader,GameUtil.readLength (reader));
			reader.buffer = null;
			layer = 0;
			pos = 0;
			sceneCursor = 0;
			int tag = readInt (sceneData,pos);
			pos += 4;
			readInt (sceneData,pos);
			pos += 4;
			
			if ( tag != 1280920903 )
			{
				sceneData = null;
				return false;
			}
			
			int flags = sceneData[pos++]&255;
			nodeCount = sceneData[pos++]&255;
			
			if ( ( flags&1 ) != 0 )
			{
				loadedLayerIndex = readShort (sceneData,pos);
				pos += 2;
			}
			
			if ( ( flags&2 ) != 0 )
				loadedImageIndex = sceneData[pos++]&255;
			
			if ( nodeCount == 0 )
			{
				sceneData = null;
				return false;
			}
			
			layers = new TileLayer[nodeCount];
			layerImages = new ImageSet[nodeCount*2];
			nodeData = new int[nodeCount*26];
		}
		else
		{
			// Later calls resume at the layer and offset saved in sceneCursor.
			pos = sceneCursor&65535;
			layer = sceneCursor>>16;
		}
		
		int tag = readInt (sceneData,pos);
		
		// The end tag drops the file, clears GameUtil cache 2 and sizes the visit stamps; every
		// other tag leads to true.
		if ( tag == 1162757152 )
		{
			sceneData = null;
			GameUtil.clearCache (2);
			initPathStamps ( );
			return false;
		}
		
		// Layer chunk: flags, map resource, image resource, an optional 16-bit palette when flag 1
		// is set, then x, y and anchor. A paletteRes other than -1 overrides the stored palette,
		// but the stored bytes are still skipped.
		if ( tag == 1279351122 )
		{
			int chunkEnd = pos+readInt (sceneData,pos+4);
			pos += 8;
			byte[] palette = null;
			int layerFlags = sceneData[pos++]&255;
			short mapRes = readShort (sceneData,pos);
			pos += 2;
			int imageRes = sceneData[pos++]&255;
			ImageSet image = GameUtil.loadImageSet (imageRes,0);
			
			if ( ( layerFlags&1 ) == 0 && paletteRes == -1 )
			{
				layerImages[layer*2] = image;
			}
			else
			{
				int paletteId = paletteRes != -1 ? paletteRes : (int) readShort (sceneData,pos);
				
				if ( ( layerFlags&1 ) != 0 )
					pos += 2;
				
				palette = loadPalette (paletteId);
				layerImages[layer*2] = GameUtil.recolorImageSet (image,palette,-1);
				recolored = 1;
			}
			
			nodeData[layer*26+19] = readShort (sceneData,pos);
			pos += 2;
			nodeData[layer*26+20] = readShort (sceneData,pos);
			pos += 2;
			nodeData[layer*26+21] = sceneData[pos++]&255;
			
			// A tile map with a wrong tag releases everything loaded so far.
			if ( !loadTileMap (layer,mapRes,layerImages[layer*2],mapOption) )
			{
				releaseScene ( );
				sceneData = null;
				return false;
			}
			
			// Layers with front tiles (flag 2, set by loadTileMap) get a second copy recoloured
			// with overlayParam. A recoloured base image is released only after that copy exists.
			if ( ( nodeData[layer*26+0]&2 ) != 0 )
			{
				if ( palette == null )
					palette = GameUtil.getPalette (image.index);
				
				layerImages[layer*2+1] = GameUtil.recolorImageSet (image,palette,overlayParam);
			}
			
			if ( recolored != 0 )
				GameUtil.releaseImageSet (image);
			
			nodeData[layer*26+17] = imageRes;
			
			// Zone and path sub-chunks are parsed, and anything else is skipped by its length,
			// which counts from the chunk start and includes its 8-byte header.
			while ( pos < chunkEnd )
			{
				if ( readInt (sceneData,pos) == 1515146821 )
				{
					pos = parseZones (layer,sceneData,pos);
					continue;
				}
				
				if ( readInt (sceneData,pos) == 1346458696 )
				{
					pos = parsePaths (layer,sceneData,pos);
					continue;
				}
				
				pos += readInt (sceneData,pos+4);
			}
			
			layer++;
		}
		else if ( tag == 1397047620 )
		{
			pos = parseSpatialGrid (sceneData,pos);
		}
		else
		{
			pos += readInt (sceneData,pos+4);
		}
		
		// Each call handles one chunk, so after a layer chunk the next call works on the next
		// layer index.
		sceneCursor = layer<<16|pos&65535;
		return true;
	}
	
	private static boolean loadTileMap (int layer, int mapRes, ImageSet image, int option)
	{
		// Reads a tile map: after the tag come cols, rows, flag bits per cell, format, tile size
		// and the polygon set count. Format bit 1 stores tile sizes as powers of two, so 4 means
		// 16. Fills the layer's nodeData sizes and builds its TileLayer, and returns false when
		// the tag does not match.
		int base = layer*26;
		DataReader reader = GameUtil.loadFrame (mapRes);
		byte[] dat = GameUtil.readBytes (reader,GameUtil.readLength (reader));
		reader.buffer = null;
		int pos = 0;
		
		if ( readInt (dat,pos) != 1347174745 )
			return false;
		
		pos += 8;
		int cols = dat[pos+0]&255;
		int rows = dat[pos+1]&255;
		byte flagBits = dat[pos+2];
		int format = dat[pos+3]&255;
		int tileWidth = dat[pos+4]&255;
		int tileHeight = dat[pos+5]&255;
		int polygonSets = dat[pos+6]&255;
		pos += 7;
		nodeData[base+18] = polygonSets;
		
		if ( ( format&1 ) != 0 )
		{
			tileWidth = 1<<tileWidth;
			tileHeight = 1<<tileHeight;
		}
		
		nodeData[base+1] = cols;
		nodeData[base+2] = rows;
		nodeData[base+6] = tileWidth;
		nodeData[base+7] = tileHeight;
		nodeData[base+3] = cols*rows;
		nodeData[base+4] = cols*tileWidth;
		nodeData[base+5] = rows*tileHeight;
		nodeData[base+14] = image.images[0].getWidth ( )/tileWidth;
		nodeData[base+16] = 0;
		nodeData[base+10] = 0;
		nodeData[base+11] = 0;
		layers[layer] = new TileLayer (cols,rows,image,tileWidth,tileHeight);
		int frontBit;
		int skipBit;
		
		// Format bit 4 puts two flip bits first, making bit 4 the front bit and 8 the skip bit;
		// without it they are 1 and 2. Without format bit 2 there are no front tiles, and bit 1
		// becomes the skip bit.
		if ( ( format&4 ) != 0 )
		{
			nodeData[base+0] |= 4;
			frontBit = 4;
			skipBit = 8;
		}
		else
		{
			frontBit = 1;
			skipBit = 2;
		}
		
		if ( ( format&2 ) != 0 )
			nodeData[base+0] |= 2;
		else
			skipBit = 1;
		
		// The per-cell flag bits follow the byte grid, so the bit reader starts cols*rows bytes
		// after pos.
		GameUtil.setBitBuffer (dat);
		GameUtil.setBitPosition (pos+cols*rows<<3);
		
		for ( int row = 0; row < rows; row++ )
		{
			for ( int col = 0; col < cols; col++ )
			{
				// Tile bytes are stored one lower than the value handed to setTile.
				int tile = 1+( dat[pos++]&255 );
				int attributes = 0;
				
				if ( flagBits != 0 )
				{
					int bits = GameUtil.readBits (flagBits);
					
					// With format bit 8, a set skip bit leaves the cell untouched.
					if ( ( format&8 ) != 0 && ( bits&skipBit ) != 0 )
						continue;
					
					if ( ( format&4 ) != 0 )
					{
						if ( ( bits&1 ) != 0 )
							attributes |= 2;
						
						if ( ( bits&2 ) != 0 )
							attributes |= 1;
					}
					
					if ( ( format&2 ) != 0 && ( bits&frontBit ) != 0 )
						attributes |= 8;
				}
				
				GameUtil.setTile (layers[layer],col,row,tile,attributes,false);
			}
		}
		
		// Collision chunks start after the flag bits, rounded up to whole bytes: 10 x 8 cells with
		// 3 bits each is 240 bits, or 30 bytes.
		int chunk = pos+( cols*rows*flagBits+7>>3 );
		
		if ( polygonSets > 0 )
		{
			pathGraphs = new PolygonSet[polygonSets];
			
			for ( int set = 0; set < polygonSets; set++ )
			{
				if ( readInt (dat,chunk) == 1129329220 )
				{
					chunk = parseCollision (layer,set,dat,chunk);
				}
				else
				{
					if ( readInt (dat,chunk) == 1162757152 )
						break;
					
					chunk += readInt (dat,chunk+4);
				}
			}
		}
		
		GameUtil.setBitBuffer (null);
		return true;
	}
	
	public static void initOverlay (int layer)
	{
		// For layers with front tiles, sizes the overlay grid to the view plus two tiles per axis
		// so partly visible tiles fit: view 128 with 16-pixel tiles gives 10 columns. Generation 1
		// means the freshly zeroed mask has no marked cell.
		int base = 26*layer;
		
		if ( ( nodeData[base+0]&2 ) == 0 )
			return;
		
		int tileWidth = nodeData[base+6];
		int tileHeight = nodeData[base+7];
		gridCols = ( nodeData[base+12]+tileWidth*2 )/tileWidth;
		gridRows = ( nodeData[base+13]+tileHeight*2 )/tileHeight;
		int size = gridCols*gridRows;
		visitedMask = new byte[size];
		tileScores = new short[size];
		visitGeneration = 1;
	}
	
	public static boolean markOverlay (int layer, int x, int y, int width, int height)
	{
		// Marks the front tiles under a view rectangle so drawOverlay redraws them on top. Cells
		// are counted from the first visible tile and clamped to the grid and the map, and tiles
		// whose low byte is 0 are ignored. Returns true only when a cell was newly marked in this
		// generation.
		boolean changed = false;
		int base = 26*layer;
		
		if ( ( nodeData[base+0]&2 ) == 0 )
			return false;
		
		int scrollX = nodeData[base+10];
		int scrollY = nodeData[base+11];
		int tileWidth = nodeData[base+6];
		int tileHeight = nodeData[base+7];
		int cols = nodeData[base+1];
		TileLayer tiles = layers[layer];
		int firstCol = scrollX/tileWidth;
		int firstRow = scrollY/tileHeight;
		int localX = x+scrollX-( padLeft+nodeData[base+19] );
		int localY = y+scrollY-( padTop+nodeData[base+20] );
		int endCol = ( localX+width+tileWidth-1 )/tileWidth;
		int endRow = ( localY+height+tileHeight-1 )/tileHeight;
		int startCol = localX/tileWidth;
		int startRow = localY/tileHeight;
		
		if ( startCol < firstCol )
			startCol = firstCol;
		
		if ( startRow < firstRow )
			startRow = firstRow;
		
		int maxCol = Math.min (cols,firstCol+gridCols);
		int maxRow = Math.min (nodeData[base+2],firstRow+gridRows);
		
		if ( endCol >= maxCol )
			endCol = maxCol-1;
		
		if ( endRow >= maxRow )
			endRow = maxRow-1;
		
		for ( int row = startRow; row <= endRow; row++ )
		{
			for ( int col = startCol; col <= endCol; col++ )
			{
				short tile = tiles.cells[row*cols+col];
				
				if ( ( tile&0x800 ) != 0 && ( tile&255 )-1 >= 0 )
				{
					int cell = ( row-firstRow )*gridCols+( col-firstCol );
					
					if ( visitedMask[cell] != visitGeneration )
					{
						visitedMask[cell] = visitGeneration;
						tileScores[cell] = tile;
						changed = true;
					}
				}
			}
		}
		
		return changed;
	}
	
	public static void drawOverlay (int layer, Graphics graphics, int x, int y)
	{
		// Draws marked cells from the overlay image with the transform held in bits 8-9 of the
		// tile, shifted by the scroll's remainder within a tile.
		int base = 26*layer;
		ImageSet image = layerImages[layer*2+1];
		
		if ( ( nodeData[base+0]&2 ) == 0 )
			return;
		
		int tileWidth = nodeData[base+6];
		int tileHeight = nodeData[base+7];
		int tilesPerRow = nodeData[base+14];
		int originX = offsetX+padLeft+nodeData[base+19]+x;
		int originY = offsetY+padTop+nodeData[base+20]+y;
		int startX = originX-nodeData[base+10]%tileWidth;
		int startY = originY-nodeData[base+11]%tileHeight;
		int cell = 0;
		int row = 0;
		int rowY = 0;
		
		while ( row < gridRows )
		{
			int col = 0;
			int colX = 0;
			
			while ( col < gridCols )
			{
				if ( visitedMask[cell] == visitGeneration )
				{
					int tile = ( tileScores[cell]&255 )-1;
					int srcRow = tile/tilesPerRow;
					int srcCol = tile-srcRow*tilesPerRow;
					int transform = tileScores[cell]>>8&3;
					graphics.drawRegion (image.images[0],srcCol*tileWidth,srcRow*tileHeight,tileWidth,tileHeight,transform,startX+colX,startY+rowY,20);
				}
				else
				{
					// Every cell is stamped with the current generation before the increment, so
					// none match the next one, even after the byte counter wraps, and no array
					// clear is needed.
					visitedMask[cell] = visitGeneration;
				}
				
				cell++;
				col++;
				colX += tileWidth;
			}
			
			row++;
			rowY += tileHeight;
		}
		
		visitGeneration++;
	}
	
	public static boolean isForegroundTile (int layer, int x, int y)
	{
		// Takes 1/256 fixed-point layer coordinates; outside the map it returns false.
		int base = layer*26;
		int col = ( x>>8 )/nodeData[base+6];
		int row = ( y>>8 )/nodeData[base+7];
		
		if ( col >= 0 && col < nodeData[base+1] && row >= 0 && row < nodeData[base+2] )
			return ( layers[layer].cells[row*nodeData[base+1]+col]&0x800 ) != 0;
		
		return false;
	}
	
	public static void drawTiles (int layer, Graphics graphics, int x, int y, int width, int height, boolean frontOnly, int shiftX, int shiftY)
	{
		// Draws the tiles covering a view rectangle from the layer's second image, using bits 8-9
		// of the tile as the Sprite transform. Columns and rows are clamped to the map, and shiftX
		// and shiftY move the result. frontOnly draws only front tiles and returns at once for
		// layers without them.
		int base = layer*26;
		
		if ( frontOnly && ( nodeData[base+0]&2 ) == 0 )
			return;
		
		int scrollX = nodeData[base+10];
		int scrollY = nodeData[base+11];
		int tileWidth = nodeData[base+6];
		int tileHeight = nodeData[base+7];
		int cols = nodeData[base+1];
		int tilesPerRow = nodeData[base+14];
		TileLayer tiles = layers[layer];
		ImageSet image = layerImages[layer*2+1];
		int originX = offsetX+padLeft+nodeData[base+19]-scrollX+shiftX;
		int originY = offsetY+padTop+nodeData[base+20]-scrollY+shiftY;
		int left = x+scrollX;
		int top = y+scrollY;
		int endCol = ( left+width+tileWidth-1 )/tileWidth;
		int endRow = ( top+height+tileHeight-1 )/tileHeight;
		int startCol = left/tileWidth;
		int startRow = top/tileHeight;
		
		if ( startCol < 0 )
			startCol = 0;
		
		if ( startRow < 0 )
			startRow = 0;
		
		if ( endCol > cols )
			endCol = cols;
		
		if ( endRow > nodeData[base+2] )
			endRow = nodeData[base+2];
		
		for ( int row = startRow; row < endRow; row++ )
		{
			for ( int col = startCol; col < endCol; col++ )
			{
				short tile = tiles.cells[row*cols+col];
				
				if ( !frontOnly || ( tile&0x800 ) != 0 )
				{
					int index = ( tile&255 )-1;
					
					if ( index >= 0 )
					{
						int attributes = tile>>8;
						int srcRow = index/tilesPerRow;
						graphics.drawRegion (image.images[0],( index-srcRow*tilesPerRow )*tileWidth,srcRow*tileHeight,tileWidth,tileHeight,attributes&3,
								originX+col*tileWidth,originY+row*tileHeight,20);
					}
				}
			}
		}
	}
	
	// each path is stored as {flags<<8|stride, first, last, x0, y0, x1, y1, ...}; smoothed paths are interpolated
	public static int parsePaths (int layer, byte[] dat, int pos)
	{
		if ( readInt (dat,pos) != 1346458696 )
			return pos;
		
		pos += 8;
		int count = dat[pos++]&255;
		// Tables from an earlier path chunk are dropped, so only the last chunk's paths stay.
		frameTables = null;
		
		if ( count == 0 )
			return pos;
		
		nodeData[layer*26+0] |= 0x20;
		frameTables = new Object[count];
		
		for ( int k = 0; k < count; k++ )
		{
			short points = readShort (dat,pos);
			pos += 2;
			int flags = dat[pos]&255;
			int stride;
			int size;
			int first;
			int last;
			
			// Smoothed paths keep a control point every 8 entries and fill the gaps between them.
			// With 5 points, size is 33, first 8 and last 24; entries 8 to 23 are interpolated
			// between control points 1 and 3, and entry 24 is point 3.
			if ( ( flags&1 ) != 0 )
			{
				stride = 8;
				size = ( points-1 )*stride+1;
				first = stride;
				last = size-stride-1;
			}
			else
			{
				stride = 0;
				size = points;
				first = 0;
				last = points-1;
			}
			
			short[] path = new short[3+2*size];
			path[0] = (short) ( flags<<8|stride );
			path[1] = (short) first;
			path[2] = (short) last;
			pos += 2;
			int point = 0;
			int out = 3;
			
			while ( point < points )
			{
				path[out] = readShort (dat,pos);
				pos += 2;
				path[out+1] = readShort (dat,pos);
				pos += 2;
				point++;
				out += ( stride != 0 ? stride : 1 )*2;
			}
			
			if ( ( flags&1 ) != 0 )
			{
				int write = 3+first*2;
				
				for ( int segment = 1; segment < points-2; segment++ )
				{
					int p0 = 3+2*( ( segment-1 )*stride );
					short x0 = path[p0];
					short y0 = path[p0+1];
					int p1 = p0+stride*2;
					short x1 = path[p1];
					short y1 = path[p1+1];
					int p2 = p1+stride*2;
					short x2 = path[p2];
					short y2 = path[p2+1];
					int p3 = p2+stride*2;
					short x3 = path[p3];
					short y3 = path[p3+1];
					
					// Catmull-Rom interpolation in fixed point: t runs 0, 32, ..., 224 out of 256.
					// The shift by 9 divides by 512, the formula's 1/2 times the 256 scale.
					for ( int step = 0; step < stride; step++ )
					{
						int t = 256/stride*step;
						int t2 = t*t>>8;
						int t3 = t2*t>>8;
						path[write++] = (short) ( ( x1<<9 )+( -x0+x2 )*t+( 2*x0-5*x1+4*x2-x3 )*t2
								+( -x0+3*x1-3*x2+x3 )*t3>>9 );
						path[write++] = (short) ( ( y1<<9 )+( -y0+y2 )*t+( 2*y0-5*y1+4*y2-y3 )*t2
								+( -y0+3*y1-3*y2+y3 )*t3>>9 );
					}
				}
			}
			
			frameTables[k] = path;
		}
		
		return pos;
	}
	
	public static boolean stepPath (int path, int[] state, int direction, boolean loop)
	{
		// state[0] is the position counted from first. A forward step ends on reaching last and a
		// backward step on reaching first; loop wraps to the other end, otherwise the position
		// stays at the end. Example: first 8, last 24, state 15 forward gives 24, ended, state 16.
		// Direction 0 does nothing.
		boolean ended = false;
		
		if ( direction == 0 )
			return ended;
		
		short[] points = (short[]) frameTables[path];
		short first = points[1];
		short last = points[2];
		int pos = state[0]+first;
		
		if ( direction >= 1 )
		{
			if ( ++pos >= last )
			{
				ended = true;
				
				if ( loop )
					pos = first;
				else
					pos = last;
			}
		}
		else if ( --pos <= first )
		{
			ended = true;
			
			if ( loop )
				pos = last;
			else
				pos = first;
		}
		
		state[0] = pos-first;
		return ended;
	}
	
	public static boolean stepOnTrack (int path, int[] state, int direction, boolean loop)
	{
		// Clamps state[0] into the path, writes that position's point to state[1] and state[2],
		// then steps, so the point is the one from before the step.
		boolean ended = false;
		short[] points = (short[]) frameTables[path];
		short first = points[1];
		short last = points[2];
		int pos = state[0]+first;
		
		if ( pos < first )
		{
			pos = first;
			state[0] = pos-first;
		}
		else if ( pos > last )
		{
			pos = last;
			state[0] = pos-first;
		}
		
		int index = 3+( pos<<1 );
		state[1] = points[index++];
		state[2] = points[index];
		
		if ( direction != 0 )
			ended = stepPath (path,state,direction,loop);
		
		return ended;
	}
	
	// sums the squared segment lengths between two path positions; negative when from > to
	public static int pathDistance (int path, int from, int to)
	{
		// Both positions are clamped into the path before summing.
		int reversed = 0;
		short[] points = (short[]) frameTables[path];
		short first = points[1];
		short last = points[2];
		int start = from;
		int end = to;
		
		if ( start == end )
			return 0;
		
		if ( start > end )
		{
			reversed = 1;
			int swap = start;
			start = end;
			end = swap;
		}
		
		int startIndex = start+first;
		
		if ( startIndex < first )
			startIndex = first;
		else if ( startIndex > last )
			startIndex = last;
		
		int endIndex = end+first;
		
		if ( endIndex < first )
			endIndex = first;
		else if ( endIndex > last )
			endIndex = last;
		
		int total = 0;
		short prevY = 0;
		short prevX = 0;
		
		for ( int k = startIndex; k <= endIndex; k++ )
		{
			int index = 3+( k<<1 );
			
			if ( k == startIndex )
			{
				prevX = points[index];
				prevY = points[index+1];
			}
			else
			{
				short px = points[index];
				short py = points[index+1];
				int dx = px-prevX;
				int dy = py-prevY;
				total += dx*dx+dy*dy;
				prevX = px;
				prevY = py;
			}
		}
		
		return reversed != 0 ? -total : total;
	}
	
	public static void snapToTrack (int path, int[] state, boolean ranged)
	{
		// Walks the path and leaves the point nearest to state[1], state[2] in state[0..2]. ranged
		// limits the walk to positions from state[3] up to state[4]. The index is read before each
		// step, so it matches the point stepOnTrack writes.
		int targetX = state[1];
		int targetY = state[2];
		state[0] = ranged ? state[3] : 0;
		stepOnTrack (path,state,0,false);
		int bestX = state[1];
		int bestY = state[2];
		int bestIndex = state[0];
		int bestDistance = Integer.MAX_VALUE;
		
		while ( true )
		{
			int index = state[0];
			
			if ( ranged && index >= state[4] || stepOnTrack (path,state,1,false) )
			{
				state[0] = bestIndex;
				state[1] = bestX;
				state[2] = bestY;
				return;
			}
			
			int dx = state[1]-targetX;
			int dy = state[2]-targetY;
			int distance = dx*dx+dy*dy;
			
			if ( distance < bestDistance )
			{
				bestX = dx+targetX;
				bestY = dy+targetY;
				bestIndex = index;
				bestDistance = distance;
			}
		}
	}
	
	public static int heightAt (int path, int position)
	{
		// Returns GameUtil.angle of the segment from the point at position to the next point. At
		// the end it uses the last segment, and a path with one point gives 0.
		short[] points = (short[]) frameTables[path];
		short first = points[1];
		short last = points[2];
		int pos = position+first;
		
		if ( pos < first )
			pos = first;
		else if ( pos+1 > last && --pos < first )
			return 0;
		
		int index = 3+( pos<<1 );
		short x0 = points[index++];
		short y0 = points[index++];
		return GameUtil.angle (points[index++]-x0,points[index++]-y0);
	}
	
	public static void pathPointAtDistance (int path, int distance, int scale, int[] out)
	{
		// Finds the point a given distance along the path, measuring each segment with
		// GameUtil.sqrt. Only the integer part of the 1/256 scale is used, so 512 doubles the
		// distance and 384 leaves it unchanged. The overshoot is walked back along the segment's
		// unit vector. out[0] gets the segment index counted from first; past the end the last
		// point is returned.
		int target = distance*( scale>>8 );
		short[] points = (short[]) frameTables[path];
		short first = points[1];
		short last = points[2];
		int dy = 0;
		int dx = 0;
		int travelled = 0;
		int index = 3+( first<<1 );
		int px;
		int prevX = px = points[index];
		int py;
		int prevY = py = points[index+1];
		int k;
		
		for ( k = first+1; k <= last; k++ )
		{
			int pointIndex = 3+( k<<1 );
			px = points[pointIndex];
			py = points[pointIndex+1];
			dx = px-prevX;
			dy = py-prevY;
			travelled += GameUtil.sqrt (dx*dx+dy*dy);
			
			if ( travelled > target )
				break;
			
			prevX = px;
			prevY = py;
		}
		
		if ( travelled > target )
		{
			int length = GameUtil.sqrt (dx*dx+dy*dy);
			
			if ( length == 0 )
				length = 1;
			
			int unitX = ( dx<<8 )/length;
			int unitY = ( dy<<8 )/length;
			int overshoot = travelled-target;
			px -= overshoot*unitX>>8;
			py -= overshoot*unitY>>8;
		}
		
		out[0] = k-first-1;
		out[1] = px;
		out[2] = py;
	}
	
	// zones are stored as {type, left, top, right, bottom} in doubled coordinates
	public static int parseZones (int layer, byte[] dat, int pos)
	{
		// The first short holds the type in bits 13-15. Corners are doubled, and the byte sizes
		// are doubled and added, so left 10 and width 5 give 20 to 30.
		if ( readInt (dat,pos) != 1515146821 )
			return pos;
		
		pos += 8;
		tileCount = dat[pos++]&255;
		
		if ( tileCount == 0 )
			return pos;
		
		nodeData[layer*26+0] |= 1;
		tileData = new short[tileCount*5];
		tileStamp = new byte[tileCount];
		int zone = 0;
		int base = 0;
		
		while ( zone < tileCount )
		{
			tileData[base] = readShort (dat,pos);
			pos += 2;
			tileData[base+1] = (short) ( readShort (dat,pos)<<1 );
			pos += 2;
			tileData[base+2] = (short) ( readShort (dat,pos)<<1 );
			pos += 2;
			tileData[base+3] = (short) ( tileData[base+1]+( ( dat[pos++]&255 )<<1 ) );
			tileData[base+4] = (short) ( tileData[base+2]+( ( dat[pos++]&255 )<<1 ) );
			zone++;
			base += 5;
		}
		
		return pos;
	}
	
	public static boolean findZone (int type, int shift, int mask, int value, int[] out)
	{
		// type must be given in bits 13-15 (e.g. 0x2000), since it is compared with the masked
		// short. Writes the first matching zone's left, top, right and bottom to out[0..3] and its
		// raw first short to out[4].
		int base = 0;
		
		for ( int zone = 0; zone < tileCount; zone++ )
		{
			if ( ( tileData[base]&0xe000 ) == type && ( tileData[base]&mask )>>shift == value )
			{
				out[4] = tileData[base+0];
				out[0] = tileData[base+1];
				out[1] = tileData[base+2];
				out[2] = tileData[base+3];
				out[3] = tileData[base+4];
				return true;
			}
			
			base += 5;
		}
		
		return false;
	}
	
	public static int parseSpatialGrid (byte[] dat, int pos)
	{
		// Reads the grid size and its shorts, then flags node 0, whose size and scroll the lookups
		// use.
		if ( readInt (dat,pos) != 1397047620 )
			return pos;
		
		pos += 8;
		cellCols = dat[pos++]&255;
		cellRows = dat[pos++]&255;
		int length = readInt (dat,pos);
		pos += 4;
		spatialGrid = new short[length];
		
		for ( int k = 0; k < length; k++ )
		{
			spatialGrid[k] = readShort (dat,pos);
			pos += 2;
		}
		
		nodeData[0] |= 0x10;
		return pos;
	}
	
	public static int queryPaths (int x, int y, int width, int height, int type, int[] out, int count, boolean relative)
	{
		// Appends to out, from index count, each zone of the given type (bits 13-15) that overlaps
		// the rectangle, stopping when out is full, and returns the new count. relative adds layer
		// 0's scroll. visitStamp makes a zone that lies in several cells be checked once per call.
		if ( relative )
		{
			x += nodeData[10];
			y += nodeData[11];
		}
		
		int cellWidth = nodeData[4]/cellCols;
		int cellHeight = nodeData[5]/cellRows;
		int startCol = x/cellWidth;
		int startRow = y/cellHeight;
		int endCol = ( x+width+cellWidth-1 )/cellWidth;
		int endRow = ( y+height+cellHeight-1 )/cellHeight;
		int right = width+x;
		int bottom = height+y;
		
		if ( startCol < 0 )
			startCol = 0;
		
		if ( startRow < 0 )
			startRow = 0;
		
		if ( endCol > cellCols )
			endCol = cellCols;
		
		if ( endRow > cellRows )
			endRow = cellRows;
		
		int found = count;
		visitStamp++;
		
		for ( int row = startRow; row < endRow; row++ )
		{
			for ( int col = startCol; col < endCol; col++ )
			{
				// Each cell has two shorts, list offset and length, so the cell number is doubled.
				int cell = row*cellCols+col<<1;
				
				if ( cell >= 0 && cell < spatialGrid.length )
				{
					int list = spatialGrid[cell]&65535;
					
					if ( list != 0 )
					{
						for ( int n = 0; n < spatialGrid[cell+1]; n++ )
						{
							short entry = spatialGrid[list+n];
							
							// Bit 15 marks a zone entry, and its low 12 bits are the zone index.
							if ( ( entry>>15&1 ) == 1 )
							{
								int zone = entry>>0&0xfff;
								
								if ( tileStamp[zone] != visitStamp )
								{
									tileStamp[zone] = visitStamp;
									int base = zone*5;
									
									if ( ( tileData[base]&0xe000 ) == type && right >= tileData[base+1] && bottom >= tileData[base+2]
											&& x <= tileData[base+3] && y <= tileData[base+4] && found < out.length )
									{
										out[found++] = zone;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return found;
	}
	
	public static int parseCollision (int layer, int set, byte[] dat, int pos)
	{
		// Reads a polygon set: a count, then 32-bit offsets measured from the table start. Each
		// offset leads to a vertex count followed by x, y shorts. Polygon k is stored at k+1,
		// after the probe. Returns the chunk end, so trailing bytes are skipped.
		if ( readInt (dat,pos) != 1129329220 )
			return pos;
		
		int chunkEnd = pos+readInt (dat,pos+4);
		pos += 8;
		nodeData[layer*26+0] |= 8;
		short count = readShort (dat,pos);
		pos += 2;
		PolygonSet polygons = new PolygonSet (count+1);
		pathGraphs[set] = polygons;
		// polygon 0 is a probe quad whose vertices are rewritten for each collision test
		polygons.allocate (0,4);
		polygons.setVertex (0,0,0,0);
		polygons.setVertex (0,1,10,0);
		polygons.setVertex (0,2,10,10);
		polygons.setVertex (0,3,0,10);
		polygons.translate (0,0,0);
		int table = pos;
		
		for ( int k = 0; k < count; k++ )
		{
			int entry = table+readInt (dat,table+( k<<2 ));
			short vertices = readShort (dat,entry);
			entry += 2;
			polygons.allocate (k+1,vertices);
			int v = 0;
			
			while ( v < vertices )
			{
				polygons.setVertex (k+1,v,readShort (dat,entry+0),readShort (dat,entry+2));
				v++;
				entry += 4;
			}
			
			polygons.translate (k+1,0,0);
		}
		
		polygons.computeAllNormals ( );
		return chunkEnd;
	}
	
	public static int partCount ( )
	{
		return pathGraphs == null ? 0 : pathGraphs.length;
	}
	
	public static void initPathStamps ( )
	{
		// Sizes the stamp array to the larger of the zone count and any set's polygon count, since
		// sweep indexes it by polygon.
		int size = tileCount;
		
		for ( int k = 0; k < partCount ( ); k++ )
		{
			if ( pathGraphs[k].polygonCount > size )
				size = pathGraphs[k].polygonCount;
		}
		
		pathStamp = new byte[size];
		visitStamp = 0;
	}
	
	// returns bit 1 for a polygon hit and bit 2 for a zone hit; the hit point goes to state[0..1], zones from state[10]
	public static int sweep (int mode, int graph, int[] state, int moveX, int moveY, int zoneMask, boolean unused)
	{
		int bestDistance = Integer.MAX_VALUE;
		int result = 0;
		
		if ( graph >= partCount ( ) )
			return result;
		
		currentPath = graph;
		int minX;
		int minY;
		int maxX;
		int maxY;
		
		// Mode 1 casts the segment from state[2..3] to state[6..7] and keeps the hit nearest its
		// start. Any other mode copies the four corners in state[2..9] into probe polygon 0 and
		// tests it against each polygon, moved by moveX and moveY (1/256 fixed point, shifted to
		// pixels).
		if ( mode == 1 )
		{
			minX = state[2];
			minY = state[3];
			maxX = state[6];
			maxY = state[7];
			pathGraphs[graph].pivotX = minX;
			pathGraphs[graph].pivotY = minY;
			pathGraphs[graph].targetX = maxX;
			pathGraphs[graph].targetY = maxY;
			
			if ( minX > maxX )
			{
				int swap = minX;
				minX = maxX;
				maxX = swap;
			}
			
			if ( minY > maxY )
			{
				int swap = minY;
				minY = maxY;
				maxY = swap;
			}
		}
		else
		{
			moveX >>= 8;
			moveY >>= 8;
			int[] probe = (int[]) pathGraphs[graph].vertices[0];
			minX = Integer.MAX_VALUE;
			minY = Integer.MAX_VALUE;
			maxX = Integer.MIN_VALUE;
			maxY = Integer.MIN_VALUE;
			
			for ( int k = 0; k < 8; k += 2 )
			{
				int px = state[2+k];
				int py = state[3+k];
				probe[k] = px;
				probe[k+1] = py;
				
				if ( minX > px )
					minX = px;
				
				if ( minY > py )
					minY = py;
				
				if ( maxX < px )
					maxX = px;
				
				if ( maxY < py )
					maxY = py;
			}
			
			pathGraphs[graph].translate (0,0,0);
		}
		
		// Only grid cells overlapping the bounding box are visited, and visitStamp makes each zone
		// and polygon be tested once per call.
		int cellWidth = nodeData[4]/cellCols;
		int cellHeight = nodeData[5]/cellRows;
		int startCol = minX/cellWidth;
		int startRow = minY/cellHeight;
		int endCol = ( maxX+cellWidth-1 )/cellWidth;
		int endRow = ( maxY+cellHeight-1 )/cellHeight;
		
		if ( startCol < 0 )
			startCol = 0;
		
		if ( startRow < 0 )
			startRow = 0;
		
		if ( endCol > cellCols )
			endCol = cellCols;
		
		if ( endRow > cellRows )
			endRow = cellRows;
		
		int zoneHits = 0;
		int hitY = 0;
		int hitX = 0;
		visitStamp++;
		
		if ( zoneMask != 0 )
			state[10+zoneHits] = -1;
		
		for ( int row = startRow; row < endRow; row++ )
		{
			for ( int col = startCol; col < endCol; col++ )
			{
				int cell = row*cellCols+col<<1;
				int list = spatialGrid[cell]&65535;
				
				if ( list != 0 )
				{
					for ( int n = 0; n < spatialGrid[cell+1]; n++ )
					{
						short entry = spatialGrid[list+n];
						int isZone = entry>>15&1;
						
						if ( isZone == 1 )
						{
							int zone = entry>>0&0xfff;
							
							if ( tileStamp[zone] != visitStamp )
							{
								tileStamp[zone] = visitStamp;
								int base = zone*5;
								
								// zoneMask has one bit per zone type, so type 2 (0x4000) needs bit
								// 4 set. Matching zones are listed from state[10] as offsets into
								// tileData (zone*5), ended by -1 and limited by the length of
								// state.
								if ( ( zoneMask&1<<( ( tileData[base]&0xe000 )>>13 ) ) != 0 && maxX >= tileData[base+1]
										&& maxY >= tileData[base+2] && minX <= tileData[base+3] && minY <= tileData[base+4] )
								{
									result |= 2;
									
									if ( 10+zoneHits+1 < state.length )
									{
										state[10+zoneHits++] = base;
										state[10+zoneHits] = -1;
									}
								}
							}
						}
						else if ( isZone == 0 && ( entry>>12&7 ) == graph )
						{
							// Polygon entries carry the set in bits 12-14 and the polygon in the
							// low 12 bits; the polygon is stored at index+1, behind the probe.
							int polygon = entry>>0&0xfff;
							
							if ( pathStamp[polygon] != visitStamp )
							{
								pathStamp[polygon] = visitStamp;
								
								if ( mode == 0 )
								{
									if ( pathGraphs[graph].collides (0,polygon+1,moveX,moveY,pathGraphs[graph]) )
									{
										result |= 1;
										
										// For overlaps the largest push on each axis is kept
										// separately, so the final x and y can come from different
										// polygons.
										if ( Math.abs (pathGraphs[graph].offsetX) > Math.abs (hitX) )
											hitX = pathGraphs[graph].offsetX;
										
										if ( Math.abs (pathGraphs[graph].offsetY) > Math.abs (hitY) )
											hitY = pathGraphs[graph].offsetY;
									}
								}
								else if ( pathGraphs[graph].raycast (polygon+1) )
								{
									result |= 1;
									int dx = pathGraphs[graph].offsetX-pathGraphs[graph].pivotX;
									int dy = pathGraphs[graph].offsetY-pathGraphs[graph].pivotY;
									int distance = dx*dx+dy*dy;
									
									if ( distance < bestDistance )
									{
										bestDistance = distance;
										hitX = pathGraphs[graph].offsetX;
										hitY = pathGraphs[graph].offsetY;
									}
								}
							}
						}
					}
				}
			}
		}
		
		state[0] = hitX;
		state[1] = hitY;
		return result;
	}

}
