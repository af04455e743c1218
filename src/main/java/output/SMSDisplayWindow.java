package output;

import java.awt.Dimension;
import java.util.Arrays;

import components.video.TMS9918A;

import platform.DisplayWindow;

/**
 * Draws the picture of a TMS9918A line by line into a DisplayWindow: Graphics 1, Text 1,
 * Graphics 2 and Multicolor with their sprites. Each frame is 13 + 256 + 15 pixels wide (left
 * border, picture, right border) and has border lines above and below the picture.
 */
public abstract class SMSDisplayWindow {

	/** Sprite pixel flags in lineBuffer; the sprite's color is kept from bit 8 up. */
	private static final int SPRITE_PIXEL = 0x01;
	/**
	 * A pixel with this flag set causes no collision when another sprite overlaps it.
	 */
	private static final int IGNORE_COLLISIONS = 0x02;

	protected final DisplayWindow displayWindow;
	protected TMS9918A vdp;
	protected int[] vram;
	protected TMSRenderer renderer;
	/** The sprites shown on the current line; its length is the most sprites a line can show. */
	protected int[] spriteBuffer = new int[4];
	/** The sprite pixels of the current line, one entry per pixel of a 256 pixel line. */
	protected int[] lineBuffer = new int[256];
	/** Color index to palette entry for the border lines. */
	protected final int[] colorsPointersUnmodified = new int[16];
	/** Color index to palette entry in use: on picture lines color 0 shows the backdrop color. */
	protected int[] colorsPointers = colorsPointersUnmodified;
	/**
	 * Refreshed from the VDP on each line and on each mode change.
	 */
	protected int HEIGHT = 192;
	protected int LINES_TOP_BORDER = 24;

	/**
	 * Differs from the unmodified table only in entry 0, which each picture line sets.
	 */
	private final int[] colorsPointersPicture = new int[16];
	private TMS9918A.State vdpState;
	private int spriteCount;

	/**
	 * The number and flags tell the Sega system this display draws for; a TMS9918A display uses
	 * system 0 with both flags clear.
	 */
	public SMSDisplayWindow(DisplayWindow displayWindow, int system, boolean gameGear, boolean pal) {
		this.displayWindow = displayWindow;
		for (int i = 0; i < 16; i++) {
			// Identity maps: index i shows palette entry i until a picture line rewrites entry 0.
			colorsPointersUnmodified[i] = i;
			colorsPointersPicture[i] = i;
		}
	}

	public void setVDP(TMS9918A vdp) {
		this.vdp = vdp;
		this.vram = vdp.getVRAM();
		// setMode reads the screen height and borders, so vdp must already be set.
		this.vdpState = vdp.getState();
		setMode(vdp.getModeBits());
	}

	/**
	 * Draws the VDP's current line; the frame is shown when its last bottom border line is drawn.
	 */
	public void renderLine() {
		HEIGHT = vdp.getScreenHeight();
		LINES_TOP_BORDER = vdp.getLinesTopBorder();
		// The renderers give setColor coordinates relative to this origin and setColorDirect
		// coordinates in whole-frame terms.
		displayWindow.setOrigin(13, LINES_TOP_BORDER);
		renderer.renderLine();
		// The frame ends with the last bottom border line. The top border lines drawn after it
		// fall into the next frame.
		if (vdp.getLine() == HEIGHT + vdp.getLinesBottomBorder() - 1) {
			displayWindow.finishFrame();
		}
	}

	/**
	 * Finds the sprites of the VDP's current line, in table order, up to the length of
	 * spriteBuffer; the VDP's status tells the sprite past that limit (the 5th one).
	 */
	public void prepareSprites() {
		spriteCount = 0;
		int line = vdp.getLine();
		// An empty spriteBuffer (text mode) finds no sprites. Border lines and lines with the
		// display off search nothing.
		if (spriteBuffer.length == 0 || line >= vdp.getScreenHeight() || !vdp.isDisplayOn() || vdp.isSpritesDisabled()) {
			return;
		}
		int y = (line + vdp.getDisplayOffset()) & 0xff;
		int size = getSpriteHeight();
		int sat = vdp.getSpriteAttributeTableAddress();
		int last = 31;
		for (int i = 0; i < 32; i++) {
			// A sprite starts one line below its Y: an 8-line sprite at Y 255 covers rows 0-7, and
			// one at Y 10 covers rows 11-18.
			int spriteY = vram[sat + i * 4];
			// A Y equal to the end marker ends the table, so later sprites are not shown.
			if (spriteY == vdp.getSpritesDoneY()) {
				last = i;
				break;
			}
			// The sprite starts on the line after its Y.
			if (((y - spriteY - 1) & 0xff) < size) {
				if (spriteCount == spriteBuffer.length) {
					// This is one sprite too many: its number goes to the status with the flag
					// set, and the search stops.
					vdp.setSpriteStatus(i, true);
					return;
				}
				spriteBuffer[spriteCount++] = i;
			}
		}
		// With no overflow, the status gets the sprite that ended the search: the end marker's, or
		// 31.
		vdp.setSpriteStatus(last, false);
	}

	/** The lines a sprite covers: 8 or 16, doubled when magnified. */
	private int getSpriteHeight() {
		int reg1 = vdpState.getReg(1);
		// Bit 1 picks 16-line sprites and bit 0 doubles them, so a register value of 3 gives 32
		// lines.
		return ((reg1 & 0x02) != 0 ? 16 : 8) << (reg1 & 0x01);
	}

	public void setMode(int mode) {
		HEIGHT = vdp.getScreenHeight();
		LINES_TOP_BORDER = vdp.getLinesTopBorder();
		displayWindow.setDimensions(13 + 256 + 15, HEIGHT + vdp.getLinesTopBorder() + vdp.getLinesBottomBorder());
		// Each mode starts with 4 sprites per line; text mode replaces this with none.
		spriteBuffer = new int[4];
		switch (mode) {
			case 0:
				renderer = new Mode0Renderer();
				break;
			case 1:
				renderer = new Mode1Renderer(40);
				// Text mode shows no sprites.
				spriteBuffer = new int[0];
				break;
			case 2:
				renderer = new Mode2Renderer();
				break;
			// Multicolor is mode value 4. Every value without a case draws only the backdrop.
			case 4:
				renderer = new Mode3Renderer();
				break;
			default:
				// The mixed mode bits show only the backdrop here.
				renderer = new TMSRenderer();
				break;
		}
	}

	public abstract void updateColor(int index);

	public abstract void updateColor(int index, int dot, boolean changed);

	/** The display color of a palette entry. */
	protected abstract int getTmsColor(int index);

	public abstract int getColor(int index);

	public abstract String[] getPaletteNames();

	/** Byte byteIndex (0 Y, 1 X, 2 pattern, 3 early clock and color) of the sprite's entry. */
	protected int getTmsSpriteAttributes(int index, int byteIndex) {
		return vram[vdp.getSpriteAttributeTableAddress(index) + index * 4 + byteIndex];
	}

	public abstract boolean hasSpriteAttributes();

	public String getSpriteAttributes(int index) {
		int attributes = getTmsSpriteAttributes(index, 3);
		// For example, attributes 0x8F print as "$8F | EC: true".
		return String.format("$%02X", attributes) + " | EC: " + ((attributes & 0x80) != 0);
	}

	public abstract int getAddressOfSpriteAttributes(int index);

	/** Whether the display is on; it is the same for every name table entry. */
	public boolean isDisplayOn(int baseAddress) {
		return vdp.isDisplayOn();
	}

	/** The chip cannot scroll horizontally. */
	public int getHorizontalScroll(int baseAddress) {
		return 0;
	}

	/**
	 * The size of the tile map picture; with grid a line of one pixel parts each row and
	 * column of tiles.
	 */
	public Dimension getTilemapDimension(boolean grid) {
		int columns = getTilemapColumns();
		int tileWidth = renderer instanceof Mode1Renderer ? 6 : 8;
		int height = vdp.getScreenHeight();
		if (grid) {
			// Grid lines go only between tiles: 32 columns of 8 pixels take 32 * 9 - 1 = 287
			// pixels, and 192 lines take 192 + 23 = 215.
			return new Dimension(columns * (tileWidth + 1) - 1, height + (height - 1) / 8);
		}
		return new Dimension(columns * tileWidth, height);
	}

	/**
	 * The name table in use (mapIndex below 0) or the one at mapIndex KB.
	 */
	public int[] getTilemapData(int mapIndex) {
		// For example, mapIndex 2 reads from 0x0800.
		int start = mapIndex < 0 ? vdp.getScreenMapBaseAddress(0) : mapIndex << 10;
		// One byte per tile: 32 x 24 = 768 bytes for 192 lines, 40 x 24 = 960 in text mode.
		int[] data = new int[getTilemapColumns() * vdp.getScreenHeight() / 8];
		// Entries past the end of VRAM stay 0.
		System.arraycopy(vram, start, data, 0, Math.min(vram.length - start, data.length));
		return data;
	}

	private int getTilemapColumns() {
		return renderer instanceof Mode1Renderer text ? text.columns : 32;
	}

	/**
	 * Draws the lines of a mode: picture lines with sprites, border lines and lines with the
	 * display off. This one fills the picture with the backdrop color.
	 */
	class TMSRenderer {
		public void renderLine() {
			int line = vdp.getLine();
			if (line < HEIGHT) {
				if (vdp.isDisplayOn()) {
					// With transparency, color 0 shows the backdrop color; otherwise it stays
					// palette entry 0.
					colorsPointersPicture[0] = vdp.hasTransparency() ? vdp.getBackDropColor() : 0;
					colorsPointers = colorsPointersPicture;
					// The row wraps at 256 after the display offset.
					renderPicture((line + vdp.getDisplayOffset()) & 0xff);
					// Must come right after renderPicture: Mode1Renderer fills its right margin
					// with setNextColor, going on from where the picture stopped.
					renderVerticalBorders();
					// Sprites come last so they cover the picture.
					renderSprites();
				} else {
					renderDisabledLine();
				}
			} else if (line < HEIGHT + vdp.getLinesBottomBorder()) {
				// Bottom border lines come after the top border and the picture in the frame.
				renderBlankLine(LINES_TOP_BORDER + line);
				// Until the next picture line, colors map unchanged.
				colorsPointers = colorsPointersUnmodified;
			} else if (line >= vdp.getScanlines() - LINES_TOP_BORDER) {
				renderBlankLine(line - vdp.getScanlines() + LINES_TOP_BORDER);
				colorsPointers = colorsPointersUnmodified;
			}
		}

		/** Draws the 256 picture pixels of the current line from the given row of the screen. */
		protected void renderPicture(int row) {
			int color = getColor(vdp.getBackDropColor());
			// setColor places the first pixel and setNextColor each one after it.
			displayWindow.setColor(0, vdp.getLine(), color);
			for (int x = 1; x < 256; x++) {
				displayWindow.setNextColor(color);
			}
		}

		/** Draws a whole line (y in frame lines) in the backdrop color. */
		protected void renderBlankLine(int y) {
			// 284 frame columns: both borders and the picture.
			displayWindow.setColorDirect(0, y, 13 + 256 + 15, getColor(vdp.getBackDropColor()));
		}

		protected void renderDisabledLine() {
			renderBlankLine(LINES_TOP_BORDER + vdp.getLine());
		}

		protected void renderVerticalBorders() {
			int color = getColor(vdp.getBackDropColor());
			int y = LINES_TOP_BORDER + vdp.getLine();
			displayWindow.setColorDirect(0, y, 13, color);
			displayWindow.setColorDirect(13 + 256, y, 15, color);
		}

		protected int getColor(int index) {
			// Goes through colorsPointers, so on picture lines color 0 can show the backdrop.
			return getTmsColor(colorsPointers[index]);
		}

		/** The early clock bit and color of the sprite on one of its lines. */
		protected int getSpriteAttributes(int index, int offset) {
			// The same byte serves every line of the sprite; offset is not used here.
			return vram[vdp.getSpriteAttributeTableAddress(index) + index * 4 + 3];
		}

		protected boolean isIgnoreSpriteCollisions(int index, int line) {
			return false;
		}

		protected boolean isSpriteXdoubled() {
			return false;
		}

		/**
		 * A sprite has a pixel where an earlier sprite has one (flags of that pixel): the
		 * earlier sprite stays in front and the collision flag is set.
		 */
		protected void handleSpriteCollision(int flags, int index, int tx, int row, int color) {
			// Both the earlier pixel's flags and the current sprite must allow collisions.
			if ((flags & IGNORE_COLLISIONS) == 0 && !isIgnoreSpriteCollisions(index, row)) {
				vdp.setSpriteCollision();
			}
		}

		/** Draws 8 pixels of the current line from x: set bits in the upper color, others in the lower. */
		protected void renderPattern(int x, int pattern, int colors) {
			int foreground = getColor(colors >> 4);
			int background = getColor(colors & 0x0f);
			displayWindow.setColor(x, vdp.getLine(), (pattern & 0x80) != 0 ? foreground : background);
			for (int k = 1; k < 8; k++) {
				// 0x80 >> k picks bit 7 - k, so the leftmost pixel is the high bit.
				displayWindow.setNextColor((pattern & 0x80 >> k) != 0 ? foreground : background);
			}
		}

		/** Draws the sprites prepared for this line over the picture. */
		protected void renderSprites() {
			if (spriteCount == 0) {
				return;
			}
			// Cleared for each line: a nonzero entry means an earlier sprite owns the pixel.
			Arrays.fill(lineBuffer, 0);
			int y = (vdp.getLine() + vdp.getDisplayOffset()) & 0xff;
			int reg1 = vdpState.getReg(1);
			boolean large = (reg1 & 0x02) != 0;
			int magnify = reg1 & 0x01;
			int sat = vdp.getSpriteAttributeTableAddress();
			int patterns = vdp.getSpritePatternAddress();
			for (int k = 0; k < spriteCount; k++) {
				int index = spriteBuffer[k];
				int entry = sat + index * 4;
				// Magnified sprites repeat each pattern row on two lines: rows 0-15 of a magnified
				// 8-line sprite read pattern rows 0-7.
				int row = ((y - vram[entry] - 1) & 0xff) >> magnify;
				int attributes = getSpriteAttributes(index, row);
				int color = attributes & 0x0f;
				// The early clock bit moves the sprite 32 pixels left, so it can enter from the
				// left edge.
				int x = vram[entry + 1] - ((attributes & 0x80) != 0 ? 32 : 0);
				// 16-pixel sprites use four patterns starting at a multiple of 4.
				int pattern = large ? vram[entry + 2] & 0xfc : vram[entry + 2];
				int address = patterns + pattern * 8 + row;
				// 16 pixel sprites take their right half 16 bytes further on.
				int bits = vram[address] << 8 | (large ? vram[address + 16] : 0);
				int width = (large ? 16 : 8) << magnify;
				// Color sits from bit 8 up and flags in the low bits, the layout
				// handleSpriteCollision reads.
				int pixel = color << 8 | SPRITE_PIXEL | (isIgnoreSpriteCollisions(index, row) ? IGNORE_COLLISIONS : 0);
				for (int px = 0; px < width; px++) {
					int tx = x + px;
					// A magnified sprite repeats each bit over two pixels. Pixels outside the
					// 256-pixel line are dropped.
					if ((bits & 0x8000 >> (px >> magnify)) == 0 || tx < 0 || tx >= 256) {
						continue;
					}
					// The earlier sprite (lower table index) keeps the pixel; the later one is
					// only checked for a collision.
					if (lineBuffer[tx] != 0) {
						handleSpriteCollision(lineBuffer[tx], index, tx, row, color);
					} else {
						lineBuffer[tx] = pixel;
					}
				}
			}
			int line = vdp.getLine();
			// When a subclass doubles sprites horizontally, each pixel is drawn twice.
			int scale = isSpriteXdoubled() ? 2 : 1;
			for (int tx = 0; tx < 256; tx++) {
				int color = lineBuffer[tx] >> 8 & 0x0f;
				// A sprite of color 0 still takes its pixels in lineBuffer, so it collides and
				// hides later sprites, but it is not drawn.
				if (color != 0) {
					int c = getColor(color);
					displayWindow.setColor(tx * scale, line, c);
					for (int k = 1; k < scale; k++) {
						displayWindow.setNextColor(c);
					}
				}
			}
		}
	}

	/** Graphics 1: 32 x 24 tiles, 8 tiles share a color byte. */
	class Mode0Renderer extends TMSRenderer {
		@Override
		protected void renderPicture(int row) {
			// 32 names per tile row: row 100 uses names 384-415.
			int names = vdp.getScreenMapBaseAddress(row) + (row >> 3) * 32;
			int patterns = vdp.getPatternGeneratorTableAddress() + (row & 7);
			int colors = vdp.getColorTableAddress();
			for (int column = 0; column < 32; column++) {
				int name = vram[names + column];
				// One color byte per 8 names: names 0x40-0x47 share color byte 8.
				renderPattern(column * 8, vram[patterns + name * 8], vram[colors + (name >> 3)]);
			}
		}
	}

	/** Text 1: columns x 24 characters of 6 x 8 pixels in the text and backdrop colors. */
	class Mode1Renderer extends TMSRenderer {
		private final int columns;
		/** Backdrop pixels left and right of the text. */
		private final int margin;

		public Mode1Renderer(int columns) {
			this.columns = columns;
			// Centres the text: 40 columns of 6 pixels leave (256 - 240) / 2 = 8 pixels on each
			// side, and 80 columns leave (512 - 480) / 2 = 16.
			this.margin = ((columns > 40 ? 512 : 256) - columns * 6) / 2;
		}

		@Override
		protected void renderPicture(int row) {
			int names = vdp.getScreenMapBaseAddress(row) + (row >> 3) * columns;
			int patterns = vdp.getPatternGeneratorTableAddress() + (row & 7);
			int blinkTable = vdp.getColorTableAddress();
			int backdrop = getColor(vdp.getBackDropColor());
			displayWindow.setColor(0, vdp.getLine(), backdrop);
			for (int k = 1; k < margin; k++) {
				displayWindow.setNextColor(backdrop);
			}
			for (int column = 0; column < columns; column++) {
				int pattern = vram[patterns + vram[names + column] * 8];
				int text = getColor(vdp.getTextColor(column, blinkTable));
				for (int k = 0; k < 6; k++) {
					int x = column * 6 + k;
					// A background pixel can take its color per column from the blink table.
					displayWindow.setNextColor((pattern & 0x80 >> k) != 0 ? text : getColor(vdp.getBackDropColor(x, blinkTable)));
				}
			}
		}

		@Override
		protected void renderVerticalBorders() {
			int backdrop = getColor(vdp.getBackDropColor());
			// The right margin goes on from the last text pixel, before the border outside the
			// picture.
			for (int k = 0; k < margin; k++) {
				displayWindow.setNextColor(backdrop);
			}
			super.renderVerticalBorders();
		}
	}

	/**
	 * Graphics 2: 32 x 24 tiles; each third of the screen has its own 256 patterns and colors,
	 * with the low bits of registers 3 and 4 masking the tile number.
	 */
	class Mode2Renderer extends TMSRenderer {
		@Override
		protected void renderPicture(int row) {
			int names = vdp.getScreenMapBaseAddress(row) + (row >> 3) * 32;
			// The table bases are taken at 8 KB boundaries; the masks then select within them.
			int patterns = vdp.getPatternGeneratorTableAddress() & ~0x1fff;
			int colors = vdp.getColorTableAddress() & ~0x1fff;
			// Register 4 bits 0-1 keep or clear offset bits 11-12, the third. With both clear, all
			// thirds share the first third's patterns.
			int patternMask = (vdpState.getReg(4) & 0x03) << 11 | 0x7ff;
			// Register 3 bits 0-6 mask offset bits 6-12; 0x7F keeps them all, giving 0x1FFF.
			int colorMask = (vdpState.getReg(3) & 0x7f) << 6 | 0x3f;
			// Rows 0-63 are third 0, 64-127 third 1 and 128-191 third 2. Each third adds 256 to
			// the tile number.
			int third = (row >> 6) << 8;
			for (int column = 0; column < 32; column++) {
				// For example, row 70 with name 5 gives (256 + 5) * 8 + 6 = 2094.
				int offset = (third | vram[names + column]) << 3 | (row & 7);
				renderPattern(column * 8, vram[patterns | (offset & patternMask)], vram[colors | (offset & colorMask)]);
			}
		}
	}

	/** Multicolor: each tile shows 4 x 4 pixel blocks of two colors per byte. */
	class Mode3Renderer extends TMSRenderer {
		@Override
		protected void renderPicture(int row) {
			int names = vdp.getScreenMapBaseAddress(row) + (row >> 3) * 32;
			int patterns = vdp.getPatternGeneratorTableAddress() + ((row >> 3) & 3) * 2 + ((row >> 2) & 1);
			for (int column = 0; column < 32; column++) {
				// 0xF0 puts the high nibble's color on the left 4 pixels and the low nibble's on
				// the right 4.
				renderPattern(column * 8, 0xf0, vram[patterns + vram[names + column] * 8]);
			}
		}
	}
}
