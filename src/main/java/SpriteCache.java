/*
 * Caches named sprite entries in a fixed table of slots and draws them as single frames, tiled
 * areas, nine-slice panels, splash screens, gradient backgrounds and bitmap-font text. load reads
 * an entry's settings through Settings and fills a slot with frames from one image, numbered files
 * or a packed .bin stream; find maps a name to its slot and loads it when it is absent or
 * released. Drawing goes through the int-flag drawFrame, which places a frame in a box by flag
 * bits and then copies a whole image, a grid cell or an imageMap crop. Text methods use the font
 * of the last activated entry, which is kept in static fields, so loading a font entry changes how
 * every later drawText measures and draws. Packed frames are rebuilt as PNG bytes in a shared
 * static buffer before Image.createImage decodes them.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache {

	/**
	 * Separators for lines, pages and columns. carriageReturn marks a page break in wrapText's
	 * output, and tab splits a drawLines line into a left part and a right part.
	 */
	public static String newLine = "\n";
	public static String carriageReturn = "\r";
	public static String tab = "\t";

	/**
	 * Slot of the entry whose font is active; drawText draws its glyphs from this slot's frames.
	 */
	public static int currentIndex = 0;

	/**
	 * Metrics of the active font, copied from its entry by activate.
	 */
	private static int fontHeight;
	private static int defaultCharWidth;

	public static int baseline;

	/**
	 * Strings of the active font. charSet lists the glyphs in frame order, charWidths holds one
	 * width per glyph as a digit character, and charPairs holds the replacement pairs used by
	 * mapChars.
	 */
	private static String charSet;
	private static String charWidths;
	private static String charPairs;

	public static Class resourceClass;
	/**
	 * Fixed number of slots. load hands them out in order from nextSlot and returns -1 once all of
	 * them are used.
	 */
	public static int cacheSize = 64;
	public static SpriteCache[] entries = new SpriteCache[cacheSize];
	public static int nextSlot = 0;

	/**
	 * Maps a name to its Integer slot. A name stays here after release, so find can tell that the
	 * entry was released and load it again.
	 */
	public static Hashtable indexByName = new Hashtable();

	// alignment flags
	private static final int DRAW_LEFT = 2;
	private static final int DRAW_RIGHT = 4;
	private static final int DRAW_HCENTER = 8;
	private static final int DRAW_TOP = 16;
	private static final int DRAW_BOTTOM = 0x20;
	private static final int DRAW_VCENTER = 0x40;

	// how the frames of an entry are stored
	private static final int IMAGE_SOLID = 0;
	private static final int IMAGE_GRID = 1;
	private static final int IMAGE_CROP = 2;

	// indices into backgroundTypes
	private static final int BG_SOLID = 0;
	private static final int BG_HGRAD = 1;
	private static final int BG_VGRAD = 2;

	public static String[] backgroundTypes = { "solid", "hgrad", "vgrad" };
	public static String[] layoutTypes = { "aframe", "frame", "tile", "splash", "panel" };

	public static String[] alignments = { "left", "center", "right", "top", "middle", "bottom" };

	// indices into layoutTypes
	private static final int LAYOUT_FRAME = 1;
	private static final int LAYOUT_TILE = 2;
	private static final int LAYOUT_SPLASH = 3;

	private static final int LAYOUT_PANEL_SIZE = 2;

	/**
	 * Holds IMAGE_SOLID, IMAGE_GRID or IMAGE_CROP. Entries built from numbered files or a .bin
	 * stream keep the default 0, so each of their frames is a whole image.
	 */
	public int mode;
	public Image[] frames;
	/**
	 * Cell size used when mode is IMAGE_GRID, taken from the second and third values of the image
	 * setting.
	 */
	public int frameWidth;
	public int frameHeight;
	/**
	 * Crop rectangles, four ints per frame: x, y, width and height within frames[0].
	 */
	public int[] imageMap;
	/**
	 * A background keyword (8192 plus an index into backgroundTypes) followed by one or two
	 * 0xRRGGBB colors.
	 */
	public int[] background;
	public int[] layout;
	public int[] caption;
	public int[] animation;
	/**
	 * Length of one pass of the animation, in the same time unit the caller passes to
	 * pickAnimFrame.
	 */
	public int ttl;
	public Object font = null;
	/**
	 * Clip saved by setClipRect for restoreClip. Because these fields are static, a second
	 * setClipRect before restoreClip overwrites them.
	 */
	public static int savedClipX;
	public static int savedClipY;
	public static int savedClipWidth;
	public static int savedClipHeight;

	private static int[] crcTable = null;

	/**
	 * Output buffer and write position for the PNG being built; readFrames sets them and
	 * writeChunk advances them.
	 */
	private static byte[] imageData;

	private static int dataOffset;

	/**
	 * Payload of the header chunk. readFrames overwrites its first eight bytes with each frame's
	 * width and height, so its contents change on every frame.
	 */
	private static final byte[] header = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };

	// CRC-32 lookup table for the generated PNG chunks
	static {
		// Each entry is the CRC of one byte value, found by eight shift-and-xor steps with the
		// reflected polynomial, so crc32 can handle one byte per table lookup.
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int n = 8; --n >= 0;) {
				if ((c & 1) != 0) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crcTable[i] = c;
		}
	}

	/**
	 * Returns null instead of throwing when the resource is missing, unreadable or too large for
	 * memory. The result is a null frame, which the draw and size methods skip.
	 */
	private static Image loadImage(String resource) {
		Image image = null;

		try {
			try {
				image = Image.createImage(resource);
			} catch (Exception e) {
			}
		} catch (OutOfMemoryError e) {
		}
		return image;
	}

	/**
	 * Resets nextSlot so later loads reuse slots from 0. Names already in indexByName keep their
	 * old slot numbers.
	 */
	public static void setResourceClass(Class resClass) {
		resourceClass = resClass;
		nextSlot = 0;
	}

	/**
	 * Returns the slot for name, loading it on first use or after release. Returns -1 if load
	 * finds no free slot.
	 */
	public static int find(String name) {
		Object o = indexByName.get(name);
		int index;
		// a released entry is loaded again
		if (o == null || getEntry(((Integer) o).intValue()) == null) {
			index = load(name);
		} else {
			index = ((Integer) o).intValue();
		}
		return index;
	}

	/**
	 * Returns null both for an index outside the table and for an empty slot.
	 */
	public static SpriteCache getEntry(int index) {
		if (index >= 0 && index < cacheSize) {
			return entries[index];
		}
		return null;
	}

	/**
	 * Clears the frame references and the slot, then asks for a garbage collection; ids out of
	 * range are ignored. A later find for the same name loads into nextSlot, not into this slot.
	 */
	public static void release(int imageId) {
		if (imageId < 0 || imageId >= cacheSize) {
			return;
		}
		SpriteCache cache = entries[imageId];
		if (cache != null && cache.frames != null) {
			for (int i = 0; i < cache.frames.length; i++) {
				cache.frames[i] = null;
			}
		}
		entries[imageId] = null;
		System.gc();
	}

	// keyword values are stored as 8192 + keyword index; anything below is a plain number
	private static int toLocalId(int index) {
		// For example, 8194 gives 2, while 50 or -3 give -1, which callers treat as a plain
		// number.
		if (index >= 8192) {
			index -= 8192;
		} else {
			index = -1;
		}
		return index;
	}

	/**
	 * Builds an entry from the setting name:image (path, start, end) and from the background,
	 * layout, imagemap, caption, anim, ttl and font keys. It stores the entry in slot nextSlot and
	 * returns that slot.
	 */
	public static int load(String name) {
		int index = nextSlot;
		if (index < 0 || index >= cacheSize) {
			return -1;
		}
		// The name is recorded before any frames load, so an entry whose images fail to load still
		// maps to this slot.
		indexByName.put(name, new Integer(index));
		Vector values = Settings.getList(name + ":image");

		String path = "";
		int start = 0;
		int end = 0;

		// Missing values leave path empty and start and end at 0. With an empty path the entry
		// gets no frames.
		if (values.size() >= 1) {
			path = "/" + (String) values.elementAt(0);
		}
		if (values.size() >= 2) {
			start = Settings.parseInt((String) values.elementAt(1));
		}
		if (values.size() >= 3) {
			end = Settings.parseInt((String) values.elementAt(2));
		}
		SpriteCache cache = new SpriteCache();

		cache.background = Settings.getIntArrayWithPrefix(name, "background", backgroundTypes);
		cache.layout = Settings.getIntArrayWithPrefix(name, "layout", layoutTypes);
		cache.imageMap = Settings.getIntArrayWithPrefix(name, "imagemap", null);
		cache.caption = Settings.getIntArrayWithPrefix(name, "caption", alignments);
		cache.animation = Settings.getIntArrayWithPrefix(name, "anim", null);
		cache.ttl = Settings.getIntKey(name, "ttl");

		// Without a layout setting, the entry is placed as a panel centered both ways.
		if (cache.layout == null) {
			// "center", "middle"
			cache.layout = new int[] { 8193, 8196 };
		} else if (cache.layout.length == LAYOUT_PANEL_SIZE) {
			// A two-value layout is a panel position rather than a layout type, so it is parsed
			// again with alignment keywords.
			cache.layout = Settings.getIntArrayWithPrefix(name, "layout", alignments);
		}
		if (path.length() != 0) {
			if (path.indexOf("*") != -1) {
				String wildcard = "*";
				// With "**", frame numbers below 10 are padded to two digits: start 8 and end 11
				// give the files 08, 09, 10 and 11 in place of the wildcard.
				if (path.indexOf("**") != -1) {
					wildcard = "**";
				}
				// One frame per number from start to end, inclusive. A file that fails to load
				// leaves a null frame.
				cache.frames = new Image[end - start + 1];
				int frameIndex = 0;
				for (int i = start; i <= end; i++) {
					String frameNum = String.valueOf(i);
					if (i < 10 && wildcard.equals("**")) {
						frameNum = "0" + frameNum;
					}
					String fileName = GameEngine.replace(wildcard, frameNum, path);
					cache.frames[frameIndex++] = loadImage(fileName);
				}
			} else if (path.indexOf(".bin") != -1) {
				// Any read failure leaves frames null; readFrames itself stops at the end of the
				// stream.
				try {
					DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream(path));
					cache.frames = readFrames(stream);
					stream.close();
				} catch (Exception e) {
				}
			} else if (start == 0 && end == 0) {
				cache.mode = SpriteCache.IMAGE_SOLID;
				cache.frames = new Image[1];
				cache.frames[0] = loadImage(path);
				if (cache.imageMap != null) {
					cache.mode = SpriteCache.IMAGE_CROP;
				}
			} else {
				// Here start and end are the cell width and height of a sprite sheet, not a frame
				// range.
				cache.mode = SpriteCache.IMAGE_GRID;
				cache.frames = new Image[1];
				cache.frames[0] = loadImage(path);
				cache.frameWidth = start;
				cache.frameHeight = end;
			}
		}
		// The slot is filled even if no image loaded, and it must be filled before activate, which
		// looks the entry up by index.
		entries[index] = cache;

		String character = Settings.getStringKey(name, "charset");
		// A charset key makes this entry a font: its metrics are packed and it becomes the active
		// font at once.
		if (character != null) {
			cache.font =
					packFont(Settings.getStringKey(name, "charset"), Settings.getStringKey(name, "metrics"),
							Settings.getStringKey(name, "convtable"), Settings.getIntKey(name, "fontwidth"),
							Settings.getIntKey(name, "fontheight"), Settings.getIntKey(name, "baseline"));
			activate(index);
		}
		// nextSlot advances only here, so a load that returned -1 uses up no slot.
		nextSlot = nextSlot + 1;
		return index;
	}

	/**
	 * Returns 0 for an empty slot, an unknown mode, a null frame, or an index outside frames or
	 * imageMap, because the exception is swallowed.
	 */
	public static int getFrameWidth(int spriteId, int frameIndex) {
		SpriteCache cache = getEntry(spriteId);
		if (cache == null) {
			return 0;
		}
		try {
			switch (cache.mode) {
				case SpriteCache.IMAGE_SOLID:
					if (cache.frames[frameIndex] != null) {
						return cache.frames[frameIndex].getWidth();
					} else {
						return 0;
					}
				case SpriteCache.IMAGE_GRID:
					return cache.frameWidth;
				case SpriteCache.IMAGE_CROP:
					// For example, frame 2 reads imageMap[10], the width of the third rectangle.
					return cache.imageMap[(frameIndex * 4) + 2];
				default:
					return 0;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public static int getFrameHeight(int spriteId, int frameIndex) {
		SpriteCache cache = getEntry(spriteId);
		if (cache == null) {
			return 0;
		}
		try {
			switch (cache.mode) {
				case SpriteCache.IMAGE_SOLID:
					if (cache.frames[frameIndex] != null) {
						return cache.frames[frameIndex].getHeight();
					} else {
						return 0;
					}
				case SpriteCache.IMAGE_GRID:
					return cache.frameHeight;
				case SpriteCache.IMAGE_CROP:
					return cache.imageMap[(frameIndex * 4) + 3];
				default:
					return 0;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Bundles the metrics and strings as {int[]{width, height, baseline}, String[]{glyphs, widths,
	 * pairs}}, the layout that activate unpacks.
	 */
	private static Object packFont(String glyphs, String widths, String pairs, int charWidth, int charHeight,
			int baseline) {
		int[] numbers = { charWidth, charHeight, baseline };
		String[] strings = { glyphs, widths, pairs };
		Object[] font = { numbers, strings };
		return font;
	}

	/**
	 * Makes the entry's font the active one and returns the previous currentIndex. If the slot is
	 * empty or has no font, it returns 0 and changes nothing.
	 */
	private static int activate(int index) {
		int previous = currentIndex;
		SpriteCache cache = getEntry(index);
		if (cache == null) {
			return 0;
		}
		if (cache != null && cache.font != null) {
			Object[] font = (Object[]) cache.font;
			int[] numbers = (int[]) font[0];
			String[] strings = (String[]) font[1];
			defaultCharWidth = numbers[0];
			fontHeight = numbers[1];
			baseline = numbers[2];
			charSet = strings[0];
			charWidths = strings[1];
			charPairs = strings[2];
			currentIndex = index;
			return previous;
		} else {
			return 0;
		}
	}

	/**
	 * Reads charPairs as pairs: a character found at an odd position is replaced by the one just
	 * before it. With charPairs "aAbB", "BAd" becomes "bad"; characters at even positions, and
	 * characters not found, stay as they are.
	 */
	private static String mapChars(String input) {
		if (input == null) {
			return null;
		}
		if (charPairs == null) {
			return input;
		}
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			int index = charPairs.indexOf(c);
			if (index != -1 && index % 2 != 0 && index > 0) {
				c = charPairs.charAt(index - 1);
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Sums the glyph advances after mapping, so the result matches how far drawText advances.
	 */
	public static int measureWidth(String text) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		String mapped = mapChars(text);
		for (int i = 0; i < mapped.length(); i++) {
			width += charWidth(mapped.charAt(i));
		}
		return width;
	}

	public static int getFontHeight() {
		return fontHeight;
	}

	/**
	 * The width is the charWidths character minus '0' (48), so '7' gives 7 and 'A' gives 17.
	 * Characters missing from charSet get defaultCharWidth, and with no charSet every width is 0.
	 */
	public static int charWidth(int c) {
		if (charSet == null) {
			return 0;
		}
		if (charWidths == null) {
			return defaultCharWidth;
		}
		int width = defaultCharWidth;
		int index = charSet.indexOf(c);
		if (index != -1) {
			width = charWidths.charAt(index) - 48;
		}
		return width;
	}

	/**
	 * Places text inside a box. The anchor bits move x and y within the box, then the point
	 * version draws with no further alignment. Vertical centering also adds baseline: for a
	 * 40-high box and a 10-high font with baseline 2, y moves by 20 - 5 + 2 = 17.
	 */
	public static void drawText(Graphics g, int x, int y, int width, int height, String text, int anchor) {
		if ((anchor & SpriteCache.DRAW_BOTTOM) != 0) {
			y += height - getFontHeight();
		}
		if ((anchor & SpriteCache.DRAW_VCENTER) != 0) {
			y += (height / 2) - (getFontHeight() / 2) + baseline;
		}
		if ((anchor & SpriteCache.DRAW_HCENTER) != 0) {
			x += (width / 2) - (measureWidth(text) / 2);
		}
		if ((anchor & SpriteCache.DRAW_RIGHT) != 0) {
			x += width - measureWidth(text);
		}
		drawText(g, x, y, text, 0);
	}

	/**
	 * Draws each mapped character as frame charSet.indexOf(c) of the active font entry. Characters
	 * not in charSet draw nothing but still advance by defaultCharWidth. Alignment here is
	 * relative to the point, so DRAW_RIGHT makes the text end at x.
	 */
	public static void drawText(Graphics g, int x, int y, String text, int alignment) {
		if (text == null) {
			return;
		}
		if (charSet == null) {
			return;
		}
		text = mapChars(text);
		if ((alignment & SpriteCache.DRAW_RIGHT) != 0) {
			x -= measureWidth(text);
		}
		if ((alignment & SpriteCache.DRAW_HCENTER) != 0) {
			x -= measureWidth(text) / 2;
		}
		if ((alignment & SpriteCache.DRAW_VCENTER) != 0) {
			y -= getFontHeight() / 2;
		}
		if ((alignment & SpriteCache.DRAW_BOTTOM) != 0) {
			y -= getFontHeight();
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int charWidth = charWidth(c);
			int glyphIndex = charSet.indexOf(c);
			if (glyphIndex != -1) {
				draw(g, SpriteCache.currentIndex, glyphIndex, x, y);
			}
			x += charWidth;
		}
	}

	/**
	 * Intersects the box with the current clip and sets the result as the clip, after saving the
	 * old clip. If the box lies wholly outside the clip, it returns without changing the clip.
	 */
	private static void setClipRect(Graphics g, int x, int y, int width, int height) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();

		int left = x;
		int top = y;
		int right = x + width;
		int bottom = y + height;
		if (left <= savedClipX) {
			left = savedClipX;
		}
		if (top <= savedClipY) {
			top = savedClipY;
		}
		if (left >= savedClipWidth + savedClipX) {
			return;
		}
		if (right <= savedClipX) {
			return;
		}
		if (top >= savedClipHeight + savedClipY) {
			return;
		}
		if (bottom <= savedClipY) {
			return;
		}
		if (right > savedClipWidth + savedClipX) {
			right = savedClipWidth + savedClipX;
		}
		if (bottom > savedClipHeight + savedClipY) {
			bottom = savedClipHeight + savedClipY;
		}
		width = right - left;
		height = bottom - top;
		g.setClip(left, top, width, height);
	}

	private static void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * Repeats the frame from the box's top-left corner in steps of its size, letting the clip cut
	 * the last row and column. A 50-wide box with 16-wide tiles draws at 0, 16, 32 and 48, and the
	 * last tile is cut to 2 pixels. A zero width or height draws nothing.
	 */
	public static void drawTiled(Graphics g, int spriteId, int frameIndex, int x, int y, int width, int height) {
		if (width == 0 || height == 0) {
			return;
		}
		int tileWidth = getFrameWidth(spriteId, frameIndex);
		int tileHeight = getFrameHeight(spriteId, frameIndex);
		setClipRect(g, x, y, width, height);
		if (tileWidth > 0 && tileHeight > 0) {
			for (int dy = 0; dy < height; dy += tileHeight) {
				for (int dx = 0; dx < width; dx += tileWidth) {
					draw(g, spriteId, frameIndex, x + dx, y + dy);
				}
			}
		}
		restoreClip(g);
	}

	/**
	 * Maps time to a position in the animation sequence and returns the frame number stored there.
	 * With ttl 1000 and four entries, time 1300 with loop becomes 300, and 300 * 4 / 1000 = 1
	 * picks animation[1]. Without loop, a time of 1000 or more, or a negative time, gives -1. No
	 * animation gives 0, and ttl 0 or an empty sequence gives -1.
	 */
	public static int pickAnimFrame(int spriteId, long time, boolean loop) {
		SpriteCache cache = getEntry(spriteId);
		if (cache == null) {
			return 0;
		}
		if (cache.animation == null) {
			return 0;
		}
		int sequenceIndex = 0;
		int frameCount = cache.animation.length;
		if (cache.ttl == 0 || frameCount == 0) {
			return -1;
		}
		if (loop) {
			time %= cache.ttl;
		}
		long frameIndex = time * frameCount / cache.ttl;
		if (frameIndex >= 0 && frameIndex < frameCount) {
			sequenceIndex = cache.animation[(int) frameIndex];
			return sequenceIndex;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the frame that was drawn, or -1 when nothing was drawn.
	 */
	public static int drawTimed(Graphics g, int spriteId, long time, int x, int y, boolean loop) {
		int frameIndex = pickAnimFrame(spriteId, time, loop);
		if (frameIndex != -1) {
			draw(g, spriteId, frameIndex, x, y);
		}
		return frameIndex;
	}

	/**
	 * layout[0] is the layout keyword, and entries 1 to 9 are frame numbers for top-left, top
	 * edge, top-right, left edge, center, right edge, bottom-left, bottom edge and bottom-right.
	 * Corners go at the box corners, and edges and center are tiled between them using the sizes
	 * of the neighbouring pieces. The center is drawn first so the other pieces cover it. At least
	 * 10 entries are needed.
	 */
	private static void drawNineSlice(Graphics g, int spriteId, int x, int y, int width, int height, int[] layout) {
		int sliceCount = layout.length;
		int[] frameWidths = new int[sliceCount];
		int[] frameHeights = new int[sliceCount];
		for (int i = 0; i < sliceCount; i++) {
			frameWidths[i] = getFrameWidth(spriteId, layout[i]);
			frameHeights[i] = getFrameHeight(spriteId, layout[i]);
		}
		drawTiled(g, spriteId, layout[5], (x + frameWidths[4]), (y + frameHeights[2]), (width - frameWidths[4])
				- frameWidths[6], (height - frameHeights[2]) - frameHeights[8]);
		draw(g, spriteId, layout[1], x, y);

		drawFrame(g, spriteId, layout[3], x, y, width, height, DRAW_RIGHT);
		drawFrame(g, spriteId, layout[7], x, y, width, height, DRAW_BOTTOM);
		drawFrame(g, spriteId, layout[9], x, y, width, height, DRAW_BOTTOM | DRAW_RIGHT);
		drawTiled(g, spriteId, layout[2], (x + frameWidths[1]), y, (width - frameWidths[1]) - frameWidths[3],
				frameHeights[2]);
		drawTiled(g, spriteId, layout[4], x, (y + frameHeights[1]), frameWidths[4],
				(height - frameHeights[1]) - frameHeights[7]);
		drawTiled(g, spriteId, layout[6], ((x + width) - frameWidths[6]), (y + frameHeights[1]), frameWidths[6],
				(height - frameHeights[1]) - frameHeights[7]);
		drawTiled(g, spriteId, layout[8], (x + frameWidths[7]), (y + height) - frameHeights[8],
				(width - frameWidths[7]) - frameWidths[9], frameHeights[8]);
		// Optional entries 10 to 13 add pieces centered on the top, left, right and bottom sides,
		// and entry 14 adds one centered in the box.
		if (sliceCount < 14) {
			return;
		}
		drawFrame(g, spriteId, layout[10], x, y, width, height, DRAW_TOP | DRAW_HCENTER);
		drawFrame(g, spriteId, layout[11], x, y, width, height, DRAW_VCENTER | DRAW_LEFT);
		drawFrame(g, spriteId, layout[12], x, y, width, height, DRAW_VCENTER | DRAW_RIGHT);
		drawFrame(g, spriteId, layout[13], x, y, width, height, DRAW_BOTTOM | DRAW_HCENTER);
		if (sliceCount < 15) {
			return;
		} else {
			drawFrame(g, spriteId, layout[14], x, y, width, height, DRAW_VCENTER | SpriteCache.DRAW_HCENTER);
		}
	}

	/**
	 * Draws a whole panel in order: the background first, then the layout, then the caption on
	 * top.
	 */
	public static void drawFrame(Graphics g, int spriteId, int x, int y, int width, int height, String caption) {
		SpriteCache cache = getEntry(spriteId);
		if (cache == null) {
			return;
		}
		if (cache.background != null) {
			// background[0] is 8192 plus an index into backgroundTypes; any other value draws no
			// background.
			switch (toLocalId(cache.background[0])) {
				case SpriteCache.BG_SOLID:
					g.setColor(cache.background[1]);
					g.fillRect(x, y, width, height);
					break;
				case SpriteCache.BG_HGRAD:
				case SpriteCache.BG_VGRAD:
					fillGradient(g, x, y, width, height, cache.background[1], cache.background[2],
							toLocalId(cache.background[0]));
					break;
			}
		}
		if (cache.layout != null) {
			// Panel layout: frame 0 is placed within the box by the two layout values, each used
			// as an offset or an alignment keyword.
			if (cache.layout.length == LAYOUT_PANEL_SIZE) {
				int[] position = resolvePosition(x, y, cache.layout);
				if (cache.frames != null) {
					drawFrame(g, spriteId, 0, position[0], position[1], width, height, position[2]);
				}
			} else {
				switch (toLocalId(cache.layout[0])) {
					case SpriteCache.LAYOUT_FRAME:
						drawNineSlice(g, spriteId, x, y, width, height, cache.layout);
						break;
					case SpriteCache.LAYOUT_TILE:
						drawTiled(g, spriteId, 0, x, y, width, height);
						break;
					case SpriteCache.LAYOUT_SPLASH:
						// The first splash draw turns a plain image into an IMAGE_CROP entry for
						// good, because imageMap is then set and later draws skip this step.
						if (cache.imageMap == null) {
							// whole image plus one-pixel edge strips stretched around it
							int frameWidth = getFrameWidth(spriteId, 0);
							int frameHeight = getFrameHeight(spriteId, 0);
							cache.mode = SpriteCache.IMAGE_CROP;
							// Five crops: the whole image, its top row, left column, right column
							// and bottom row, each strip one pixel thick.
							cache.imageMap =
									new int[] { 0, 0, frameWidth, frameHeight, 0, 0, frameWidth, 1, 0, 0, 1,
											frameHeight, frameWidth - 1, 0, 1, frameHeight, 0, frameHeight - 1,
											frameWidth, 1 };
						}
						// The image is centered in the box, and the strips are tiled to fill the
						// space above, left, right and below it, so its edge pixels are repeated
						// out to the box edges.
						int frameWidth = getFrameWidth(spriteId, 0);
						int frameHeight = getFrameHeight(spriteId, 0);
						int centerX = x + (width / 2) - (frameWidth / 2);
						int centerY = y + (height / 2) - (frameHeight / 2);
						drawTiled(g, spriteId, 1, x, y, width, centerY - y);
						drawTiled(g, spriteId, 2, x, centerY, (centerX - x), frameHeight);
						drawTiled(g, spriteId, 3, centerX + frameWidth, centerY,
								((x + width) - centerX) - frameWidth, frameHeight);
						drawTiled(g, spriteId, 4, x, centerY + frameHeight, width,
								(y + height) - centerY - frameHeight);
						draw(g, spriteId, 0, centerX, centerY);
						break;
				}
			}
		}
		if (caption != null) {
			// Without a caption setting, {0, 0} reads as plain zero offsets, so the text is
			// anchored at the box's top-left corner.
			int[] position = resolvePosition(x, y, cache.caption != null ? cache.caption : new int[2]);
			drawText(g, position[0], position[1], width, height, caption, position[2]);
		}
	}

	/**
	 * Returns {x, y, anchor}. Values below 8192 are added as offsets, while keywords index
	 * alignments and set anchor bits; left and top leave the anchor at 0. For example, {50, 8197}
	 * gives x + 50, y and DRAW_BOTTOM.
	 */
	public static int[] resolvePosition(int x, int y, int[] layout) {
		int anchor = 0;
		int[] result = new int[3];
		switch (toLocalId(layout[0])) {
			case -1:
				// plain offset
				x += layout[0];
				break;
			case 1:
				// "center"
				anchor = DRAW_HCENTER;
				break;
			case 2:
				// "right"
				anchor = DRAW_RIGHT;
				break;
			default:
				break;
		}
		switch (toLocalId(layout[1])) {
			case -1:
				// plain offset
				y += layout[1];
				break;
			case 4:
				// "middle"
				anchor |= SpriteCache.DRAW_VCENTER;
				break;
			case 5:
				// "bottom"
				anchor |= SpriteCache.DRAW_BOTTOM;
				break;
			default:
				break;
		}
		result[0] = x;
		result[1] = y;
		result[2] = anchor;
		return result;
	}

	public static void draw(Graphics g, int spriteId, int frameIndex, int x, int y) {
		drawFrame(g, spriteId, frameIndex, x, y, 0, 0, 0);
	}

	public static void drawWithFlags(Graphics g, int spriteId, int frameIndex, int x, int y, int flags) {
		drawFrame(g, spriteId, frameIndex, x, y, 0, 0, flags);
	}

	/**
	 * Aligns the frame in the box using the flag bits, then draws it according to mode. With width
	 * and height 0 the flags anchor the frame to the point, so DRAW_RIGHT puts its right edge at
	 * x. A frame that cannot be found draws nothing.
	 */
	public static void drawFrame(Graphics g, int spriteId, int frameIndex, int x, int y, int width, int height,
			int flags) {
		SpriteCache cache = getEntry(spriteId);
		if (cache == null) {
			return;
		}
		if ((flags & DRAW_RIGHT) != 0) {
			x = (x + width) - getFrameWidth(spriteId, frameIndex);
		}
		if ((flags & SpriteCache.DRAW_BOTTOM) != 0) {
			y = (y + height) - getFrameHeight(spriteId, frameIndex);
		}
		if ((flags & DRAW_HCENTER) != 0) {
			x = x + (width / 2) - (getFrameWidth(spriteId, frameIndex) / 2);
		}
		if ((flags & DRAW_VCENTER) != 0) {
			y = y + (height / 2) - (getFrameHeight(spriteId, frameIndex) / 2);
		}
		switch (cache.mode) {
			case SpriteCache.IMAGE_SOLID:
				if (cache.frames != null && frameIndex >= 0 && frameIndex < cache.frames.length
						&& cache.frames[frameIndex] != null) {
					g.drawImage(cache.frames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			case SpriteCache.IMAGE_GRID:
				drawStripFrame(g, cache.frames[0], frameIndex, x, y, cache.frameWidth, cache.frameHeight);
				return;
			case SpriteCache.IMAGE_CROP:
				int cropIndex;
				// All four ints of the rectangle must exist; frame 3, for example, needs imageMap
				// to hold at least 16 entries.
				if ((cropIndex = frameIndex * 4) + 4 > cache.imageMap.length) {
					return;
				}
				drawClippedImage(g, cache.frames[0], x, y, cache.imageMap[cropIndex + 0], cache.imageMap[cropIndex + 1],
						cache.imageMap[cropIndex + 2], cache.imageMap[cropIndex + 3]);
				break;
		}
	}

	/**
	 * Cells are counted row by row: a 64-wide image with 16-wide cells has 4 columns, so frame 5
	 * is read from (16, 16).
	 */
	private static void drawStripFrame(Graphics g, Image image, int frameIndex, int x, int y, int cellWidth,
			int cellHeight) {
		if (image == null) {
			return;
		}
		int imageWidth = image.getWidth();
		int columns = imageWidth / cellWidth;
		int srcX = (frameIndex % columns) * cellWidth;
		int srcY = (frameIndex / columns) * cellHeight;
		drawClippedImage(g, image, x, y, srcX, srcY, cellWidth, cellHeight);
	}

	/**
	 * Draws the source rectangle at x, y. It clips to the destination rectangle intersected with
	 * the current clip, then draws the whole image shifted by srcX and srcY. The caller's clip is
	 * restored afterwards, and nothing is drawn when the rectangles do not overlap.
	 */
	private static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int srcWidth,
			int srcHeight) {
		if (image == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int left = x;
		int top = y;
		int right = x + srcWidth;
		int bottom = y + srcHeight;
		if (left <= clipX) {
			left = clipX;
		}
		if (top <= clipY) {
			top = clipY;
		}
		if (left >= clipWidth + clipX) {
			return;
		}
		if (right <= clipX) {
			return;
		}
		if (top >= clipHeight + clipY) {
			return;
		}
		if (bottom <= clipY) {
			return;
		}
		if (right > clipWidth + clipX) {
			right = clipWidth + clipX;
		}
		if (bottom > clipHeight + clipY) {
			bottom = clipHeight + clipY;
		}
		srcWidth = right - left;
		srcHeight = bottom - top;
		g.setClip(left, top, srcWidth, srcHeight);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws one line per pixel, each channel interpolated linearly: vertical lines across the
	 * width for BG_HGRAD, horizontal lines down the height for BG_VGRAD. Going from red 0 to 255
	 * over 4 lines gives reds 0, 63, 127 and 191, so the end color itself is never reached. A size
	 * of 0 runs no iterations.
	 */
	private static void fillGradient(Graphics g, int x, int y, int width, int height, int color1, int color2,
			int direction) {
		int easeStart = y;
		int easeEnd = y + height;
		if (direction == BG_HGRAD) {
			easeStart = x;
			easeEnd = x + width;
		}
		int size = easeEnd - easeStart;
		int colorRange = 16;
		// Colors are read as 0xRRGGBB; the masks drop any bits above 24.
		int r1 = (color1 >> (colorRange)) & 255;
		int g1 = (color1 >> 8) & 255;
		int b1 = (color1 >> 0) & 255;
		int r2 = (color2 >> (colorRange)) & 255;
		int g2 = (color2 >> 8) & 255;
		int b2 = (color2 >> 0) & 255;
		for (int i = easeStart; i < easeEnd; i++) {
			int red = r1 + ((i - easeStart) * (r2 - r1)) / size;
			int green = g1 + ((i - easeStart) * (g2 - g1)) / size;
			int blue = b1 + ((i - easeStart) * (b2 - b1)) / size;
			g.setColor(red << colorRange | green << 8 | blue);
			if (direction == SpriteCache.BG_VGRAD) {
				g.drawLine(x, i, (x + width) - 1, i);
			} else {
				g.drawLine(i, y, i, (y + height) - 1);
			}
		}
	}

	/**
	 * Computes CRC-32 over l bytes starting at offset o, beginning from all ones and inverting the
	 * result, the form PNG chunks use.
	 */
	private static int crc32(byte[] b, int o, int l) {
		int crc = -1;
		while (--l >= 0) {
			crc = crcTable[(crc ^ b[o++]) & 0xFF] ^ (crc >>> 8);
		}
		return (crc ^ -1);
	}

	/**
	 * Appends one chunk at dataOffset: length, type, data, then the CRC over type and data, with
	 * all integers big-endian. dataOffset grows by 12 plus the data length, and a null data array
	 * writes an empty chunk.
	 */
	private static final void writeChunk(int type, byte[] data) {
		int len = 0;
		if (data != null) {
			len = data.length;
		}
		writeInt(imageData, dataOffset, len);
		dataOffset += 4;
		int pos = dataOffset;
		writeInt(imageData, dataOffset, type);
		dataOffset += 4;
		for (int i = 0; i < len; i++) {
			imageData[dataOffset++] = data[i];
		}
		int crc = crc32(imageData, pos, len + 4);
		writeInt(imageData, dataOffset, crc);
		dataOffset += 4;
	}

	/**
	 * Writes val as four big-endian bytes at off.
	 */
	private static final void writeInt(byte[] dst, int off, int val) {
		dst[off++] = (byte) ((val >>> 24) & 0xFF);
		dst[off++] = (byte) ((val >>> 16) & 0xFF);
		dst[off++] = (byte) ((val >>> 8) & 0xFF);
		dst[off] = (byte) (val & 0xFF);
	}

	// Reads packed frames and rebuilds each one as an in-memory PNG; stops at end of stream.
	private static Image[] readFrames(DataInputStream stream) {
		Vector frames = new Vector();
		try {
			int imageWidth;
			int imageHeight;
			int paletteSize = 0;
			int transparencySize = 0;
			int dataSize = 0;
			byte[] palette = null;
			byte[] transparency = null;
			for (;;) {
				// Each record starts with a command byte and a second byte that is read and
				// skipped. Command 0 carries a palette and transparency table; any other value
				// carries a frame.
				int cmd = stream.readByte();
				stream.readByte();
				if (cmd == 0) {
					// shared palette and transparency table for the following frames
					palette = new byte[paletteSize = stream.readShort()];
					for (int i = 0; i < paletteSize; i++) {
						palette[i] = stream.readByte();
					}
					transparency = new byte[transparencySize = stream.readShort()];
					for (int i = 0; i < transparencySize; i++) {
						transparency[i] = stream.readByte();
					}
					continue;
				}
				// A frame record holds width and height as unsigned bytes, then an unsigned 16-bit
				// length and that many data bytes.
				imageWidth = stream.readByte() & 255;
				imageHeight = stream.readByte() & 255;
				byte[] data = new byte[dataSize = stream.readShort() & 65535];
				for (int i = 0; i < dataSize; i++) {
					data[i] = stream.readByte();
				}
				// The extra 81 bytes cover the 8-byte signature, 12 bytes of length, type and CRC
				// for each of the five chunks, and the 13-byte header array.
				imageData = new byte[paletteSize + transparencySize + data.length + 81];
				dataOffset = 8;
				writeInt(imageData, 0, -1991225785);
				writeInt(imageData, 4, 218765834);
				writeInt(header, 0, imageWidth);
				writeInt(header, 4, imageHeight);
				// Chunks are written in this order: header, palette, transparency table, frame
				// data and an empty closing chunk. Frames read before any command 0 record get
				// empty palette and transparency chunks.
				writeChunk(1229472850, header);
				writeChunk(1347179589, palette);
				writeChunk(1951551059, transparency);
				writeChunk(1229209940, data);
				writeChunk(1229278788, null);
				frames.addElement(Image.createImage(imageData, 0, imageData.length));
			}
		} catch (Exception e) {
			// The loop ends only by an exception, normally the end of the stream. The frames built
			// so far are returned, or null if there were none.
			int n = frames.size();
			if (n != 0) {
				Image[] result = new Image[n];
				for (int i = 0; i < n; i++) {
					result[i] = (Image) frames.elementAt(i);
				}
				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Draws text line by line, trimming each line. A line with a tab draws its two parts left- and
	 * right-aligned, a line that is exactly %s draws nothing and records {center x, y}, and other
	 * lines are centered. Empty lines advance half a font height. With DRAW_VCENTER the block is
	 * centered using totalHeight, which measureTextHeight computes by the same rules. Returns the
	 * anchor of the last %s line, or null if there is none.
	 */
	public static int[] drawLines(Graphics g, int x, int y, int width, int height, String text, int totalHeight,
			int alignment) {
		Vector lines = GameEngine.split(text, String.valueOf(newLine));
		int[] anchor = null;
		int lineCount = lines.size();
		int lineHeight = getFontHeight();
		int offset = y;
		if ((alignment & DRAW_VCENTER) != 0) {
			offset = y + (height / 2) - (totalHeight / 2);
		}
		for (int i = 0; i < lineCount; i++) {
			String line = (String) lines.elementAt(i);
			line = line.trim();
			int tabIndex = line.indexOf(tab);
			if (line.compareTo("%s") == 0) {
				anchor = new int[] { x + width / 2, offset };
			} else if (tabIndex != -1) {
				drawText(g, x, offset, line.substring(0, tabIndex), DRAW_LEFT);
				drawText(g, x + width, offset, line.substring(tabIndex + 1), DRAW_RIGHT);
			} else {
				drawText(g, x + width / 2, offset, line, DRAW_HCENTER);
			}
			if (line.length() != 0) {
				offset += lineHeight;
			} else {
				offset += (lineHeight / 2);
			}
		}
		return anchor;
	}

	/**
	 * With a 12-pixel font, three lines with the middle one empty give 12 + 6 + 12 = 30.
	 */
	public static int measureTextHeight(String text) {
		Vector lines = GameEngine.split(text, String.valueOf(newLine));
		int lineCount = lines.size();
		int lineHeight = getFontHeight();
		int totalHeight = 0;
		for (int i = 0; i < lineCount; i++) {
			String line = ((String) lines.elementAt(i)).trim();
			if (line.length() != 0) {
				totalHeight += lineHeight;
			} else {
				totalHeight += (lineHeight / 2);
			}
		}
		return totalHeight;
	}

	public static String format(String pattern, int value) {
		return format(pattern, new String[] { String.valueOf(value) });
	}

	public static String format(String pattern, String value) {
		return format(pattern, new String[] { value });
	}

	/**
	 * Each piece of the pattern except the last is followed by the next argument. When arguments
	 * run out nothing is added, and extra arguments are ignored.
	 */
	public static String format(String pattern, String[] args) {
		Vector parts = GameEngine.split(pattern, "%s");
		int partCount = parts.size();
		String result = "";
		int argIndex = 0;
		for (int i = 0; i < partCount; i++) {
			result = result + (String) parts.elementAt(i);
			if (i != partCount - 1 && args.length >= argIndex + 1) {
				result = result + args[argIndex];
			}
			argIndex++;
		}
		return result;
	}

	/**
	 * Works in two passes. The first wraps each line greedily by word, counting a space's width
	 * before every word but the first on a line, and breaks when the next word would pass
	 * maxWidth. The second splits the result into pages with carriageReturn once a page reaches
	 * maxHeight, counting empty lines as half a font height.
	 */
	public static String wrapText(String text, int maxWidth, int maxHeight, boolean compact) {
		// "---" on its own line forces a page break
		text = GameEngine.replace(newLine + "---" + newLine, carriageReturn, text);
		StringBuffer result = new StringBuffer();
		int spaceWidth = charWidth(32);
		int cursorX = 0;

		Vector paragraphs = GameEngine.split(text, carriageReturn);
		for (int i = 0; i < paragraphs.size(); i++) {
			if (i != 0) {
				result.append(carriageReturn);
			}
			String paragraph = (String) paragraphs.elementAt(i);

			Vector lines = GameEngine.split(paragraph, newLine);
			for (int j = 0; j < lines.size(); j++) {
				String line = (String) lines.elementAt(j);
				Vector words = GameEngine.split(line, " ");
				cursorX = 0;
				if (j != 0) {
					result.append(newLine);
				}
				for (int k = 0; k < words.size(); k++) {
					String word = (String) words.elementAt(k);
					int wordWidth = measureWidth(word);
					if (cursorX != 0) {
						wordWidth += spaceWidth;
					}
					// For example, with maxWidth 50, a space of 4, a line already at 40 and a
					// 9-wide word: 40 + 13 > 50, so the word starts a new line.
					if (cursorX + wordWidth > maxWidth) {
						result.append(newLine);
						cursorX = 0;
					}
					if (cursorX != 0) {
						result.append(' ');
					}
					result.append(word);
					cursorX += wordWidth;
				}
			}
		}
		int cursorY = getFontHeight();
		// Two pixels are always kept free, and unless compact, another two and a half font
		// heights. With a 10-pixel font and maxHeight 60 that leaves 33, so after four lines (40)
		// the fifth starts a new page.
		maxHeight -= 2;
		if (!compact) {
			maxHeight -= (cursorY / 2) + cursorY + cursorY;
		}
		int lineLength = cursorY;
		text = result.toString();
		result.setLength(0);
		paragraphs = GameEngine.split(text, carriageReturn);
		for (int i = 0; i < paragraphs.size(); i++) {
			cursorY = 0;
			if (i != 0) {
				result.append(carriageReturn);
			}
			Vector lines = GameEngine.split((String) paragraphs.elementAt(i), newLine);
			for (int j = 0; j < lines.size(); j++) {
				if (j != 0) {
					// The height check runs before each line is added, so a page can pass
					// maxHeight by up to one line.
					if (cursorY >= maxHeight) {
						result.append(carriageReturn);
						cursorY = 0;
					} else {
						result.append(newLine);
					}
				}
				String line = (String) lines.elementAt(j);
				result.append(line);
				if (line.length() != 0) {
					cursorY += lineLength;
				} else {
					cursorY += (lineLength / 2);
				}
			}
		}
		return result.toString();
	}
}
