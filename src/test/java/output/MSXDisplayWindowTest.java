package output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.KeyEvent;

import org.junit.Test;

import components.video.V9938;

import msx.MSXKeyboard;

import platform.DisplayWindow;

/**
 * The MSX picture: the VDP's ports are written, its events drive the display window as
 * system.MSX wires them, and the pixels of the shown frame are checked.
 */
public class MSXDisplayWindowTest {

	private static final int WHITE = 0xffffff;
	private static final int DARK_BLUE = 0x5455ed;
	private static final int GREEN = 0x21c842;
	private static final int YELLOW = 0xd4c154;
	private static final int RED = 0xfc5554;
	private static final int BLACK = 0x000000;

	private final V9938 vdp = new V9938(false);
	private final DisplayWindow displayWindow = new DisplayWindow();
	private final MSXDisplayWindow window = new MSXDisplayWindow(displayWindow);

	public MSXDisplayWindowTest() {
		window.setVDP(vdp);
		// The codes map the VDP's output events to the window calls. Without this listener nothing
		// is drawn.
		vdp.addOutputListener((type, value, dot) -> {
			switch (type) {
				case 0x110000 -> window.renderLine();
				case 0x110001 -> window.setMode(value);
				case 0x110003 -> window.updateColor(value & 0x0f, dot, (value & 0x10) != 0);
				case 0x110006 -> window.prepareSprites();
				default -> { }
			}
		});
		vdp.reset();
	}

	/**
	 * A register write is the value, then 0x80 | the register number, both on port 1. For example,
	 * reg(7, 0xf4) sends 0xf4 and then 0x87.
	 */
	private void reg(int reg, int value) {
		vdp.processInput(1, value, 0);
		vdp.processInput(1, 0x80 | reg, 0);
	}

	/**
	 * The low address byte goes first, then 0x40 | the high bits to mark a write. The data bytes
	 * then land at consecutive addresses.
	 */
	private void write(int address, int... values) {
		vdp.processInput(1, address & 0xff, 0);
		vdp.processInput(1, 0x40 | address >> 8, 0);
		for (int value : values) {
			vdp.processInput(0, value, 0);
		}
	}

	/** A command through R#32 to R#46; coordinates and counts go as low, high byte pairs. */
	private void command(int sx, int sy, int dx, int dy, int nx, int ny, int clr, int arg, int cmd) {
		// R#17 = 32 points port 3 at R#32. The 15 values fill R#32 to R#46, and the last one, the
		// command byte, starts the command.
		reg(17, 32);
		for (int value : new int[] {sx, sx >> 8, sy, sy >> 8, dx, dx >> 8, dy, dy >> 8, nx, nx >> 8, ny, ny >> 8, clr, arg, cmd}) {
			vdp.processInput(3, value & 0xff, 0);
		}
	}

	private void runFrames() {
		// Two frames, so that a whole frame is drawn after the setup writes.
		vdp.update(2 * vdp.getCyclesPerFrame());
	}

	/** A pixel of the picture, past the 13 pixel left border and the top border. */
	private int pixel(int x, int y) {
		return displayWindow.getPixel(13 + x, vdp.getLinesTopBorder() + y);
	}

	@Test
	public void textModeShowsCharactersInTheTextColorBetweenBackdropMargins() {
		reg(1, 0x50); // display on, text mode
		reg(2, 0x00); // names at 0
		reg(4, 0x01); // patterns at 0x800
		reg(7, 0xf4); // white on dark blue
		// Character 1 sits in columns 0 and 2. Its pattern is at 0x800 + 1 * 8: 0xa8 lights pixels
		// 0, 2 and 4 of row 0, and 0xfc lights all six shown pixels of row 7.
		write(0x0000, 1, 0, 1);
		write(0x0808, 0xa8, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xfc);
		runFrames();
		// 284 is 13 + 256 + 15, the same width as screen 5.
		assertEquals(284, displayWindow.getFrameWidth());
		assertEquals(240, displayWindow.getFrameHeight());
		// 8 backdrop pixels, then 6 pixel wide characters.
		assertEquals(DARK_BLUE, pixel(7, 0));
		assertEquals(WHITE, pixel(8, 0));
		assertEquals(DARK_BLUE, pixel(9, 0));
		assertEquals(WHITE, pixel(10, 0));
		assertEquals(DARK_BLUE, pixel(14, 0));
		assertEquals(WHITE, pixel(20, 0));
		assertEquals(WHITE, pixel(8 + 5, 7));
		assertEquals(DARK_BLUE, pixel(8 + 6, 7));
		assertEquals(DARK_BLUE, displayWindow.getPixel(0, 0));
	}

	@Test
	public void graphics2UsesTheTablesOfEachThirdAndShowsSpritesOverIt() {
		reg(0, 0x02);
		reg(1, 0x40);
		reg(2, 0x06); // names at 0x1800
		reg(3, 0xff); // colors at 0x2000
		reg(4, 0x03); // patterns at 0
		reg(5, 0x36); // sprite attributes at 0x1b00
		reg(6, 0x07); // sprite patterns at 0x3800
		reg(7, 0x01);
		// Each third has its own pattern and color tables, 2 KB apart. Tile 5 uses 0x0028/0x2028
		// in the first third and 0x0828/0x2828 in the second. Color 0x2a means foreground 2
		// (green) and background 10 (yellow), so 0xf0 is green then yellow and 0x0f the reverse.
		write(0x1800 + 32, 5); // second tile row, first third
		write(0x1800 + 256, 5); // first tile row, second third
		write(0x0028, 0xf0);
		write(0x2028, 0x2a);
		write(0x0828, 0x0f);
		write(0x2828, 0x2a);
		// Y 99, X 50, pattern 1, color 15; 208 as the next Y ends the list. Pattern 1 is at 0x3800
		// + 8, and 0x80 shows only its leftmost pixel.
		write(0x1b00, 99, 50, 1, 15, 208);
		write(0x3808, 0x80);
		runFrames();
		assertEquals(GREEN, pixel(0, 8));
		assertEquals(YELLOW, pixel(4, 8));
		assertEquals(YELLOW, pixel(0, 64));
		assertEquals(GREEN, pixel(4, 64));
		// Sprite 0 starts on the line after its Y.
		assertEquals(WHITE, pixel(50, 100));
		assertEquals(BLACK, pixel(51, 100));
		assertEquals(BLACK, pixel(50, 99));
	}

	@Test
	public void screen5ShowsTwoPixelsPerByteInThePaletteColors() {
		vdp.setV9938mode(true);
		reg(0, 0x06);
		reg(1, 0x40);
		reg(2, 0x1f);
		reg(8, 0x02); // no sprites
		reg(16, 9);
		// R#16 selects palette entry 9. Port 2 then takes red and blue in the first byte and green
		// in the second, which gives 0xff0000.
		vdp.processInput(2, 0x70, 0); // color 9: red 7, blue 0
		vdp.processInput(2, 0x00, 0); // green 0
		// Screen 5 uses 128 bytes per line, with the high nibble as the left pixel: 0x9f is color
		// 9, then color 15.
		write(10 * 128, 0x9f);
		runFrames();
		assertEquals(13 + 256 + 15, displayWindow.getFrameWidth());
		assertEquals(0xff0000, pixel(0, 10));
		assertEquals(WHITE, pixel(1, 10));
		assertEquals(BLACK, pixel(2, 10));
	}

	@Test
	public void commandsFeedFullWidthRowsCopyLeftwardFromColumn0AndPointReadsOnlyBitmaps() {
		vdp.setV9938mode(true);
		reg(0, 0x06);
		reg(1, 0x40);
		reg(2, 0x1f);
		reg(8, 0x02); // no sprites
		// LMMC with NX 0: two full rows of red fed through R#44.
		command(0, 0, 0, 20, 0, 2, 8, 0, 0xb0);
		for (int i = 1; i < 2 * 256; i++) {
			reg(44, 8);
		}
		// Leftward YMMM copies from DX to column 0: from X 2 to line 30, from X 0 to line 0 of
		// page 0 without running past the start of VRAM.
		command(0, 20, 2, 30, 0, 1, 0, 0x04, 0xe0);
		command(0, 21, 0, 0, 0, 1, 0, 0x04, 0xe0);
		assertEquals(0, vdp.getVRAM()[0x1ffff]);
		// A leftward LMMV from X 0 there wraps to the end of VRAM, leaving pixel 1 alone.
		command(0, 0, 0, 0, 3, 1, 15, 0x04, 0x80);
		assertEquals(0xff, vdp.getVRAM()[0x1ffff]);
		command(255, 21, 0, 0, 0, 0, 0, 0, 0x40); // POINT: 8 into status register 7
		runFrames();
		assertEquals(RED, pixel(255, 21));
		assertEquals(RED, pixel(0, 30));
		assertEquals(RED, pixel(3, 30));
		assertEquals(BLACK, pixel(4, 30));
		assertEquals(WHITE, pixel(0, 0));
		assertEquals(RED, pixel(1, 0));
		assertEquals(BLACK, pixel(2, 0));
		// A leftward LMMM from X 0 in screen 6 takes pixel -1 from the last VRAM byte: pixels
		// -1 and 0, both 3, go to X 9 and 10 of line 40.
		reg(0, 0x08);
		command(0, 0, 10, 40, 2, 1, 0, 0x04, 0x90);
		assertEquals(0x3c, vdp.getVRAM()[40 * 128 + 2]);
		// POINT in a text mode leaves status register 7 as it was.
		reg(0, 0x00);
		reg(1, 0x50);
		command(0, 0, 0, 0, 0, 0, 0, 0, 0x40);
		// Selects S#7 for the status read on port 1, which must still hold the 8 from the earlier
		// POINT.
		reg(15, 7);
		assertEquals(8, vdp.readByte(1, 0));
	}

	@Test
	public void fifthSpriteOnALineIsFlaggedAndHiddenAndOverlapsSetTheCollisionFlag() {
		reg(1, 0x40);
		reg(5, 0x36);
		reg(6, 0x07);
		reg(7, 0x01);
		// Five 8x8 sprites on line 50, each showing its first column.
		int[] x = { 100, 100, 20, 40, 60 };
		for (int i = 0; i < x.length; i++) {
			write(0x1b00 + i * 4, 49, x[i], 0, i == 0 ? 15 : 2);
		}
		write(0x1b00 + x.length * 4, 208);
		write(0x3800, 0x80);
		runFrames();
		// 0x40 is the fifth-sprite flag, 0x20 the collision flag and 4 the fifth sprite's number.
		// Bit 7 is masked off.
		assertEquals(0x40 | 0x20 | 4, vdp.readByte(1, 0) & 0x7f);
		// Reading the status cleared the flags but keeps the sprite number.
		assertEquals(4, vdp.readByte(1, 0) & 0x7f);
		// The lower sprite number is in front; the 5th sprite is not drawn.
		assertEquals(WHITE, pixel(100, 50));
		assertEquals(GREEN, pixel(40, 50));
		assertEquals(BLACK, pixel(60, 50));
		// Outside the V9938 modes each sprite has 4 bytes of attributes.
		assertEquals(0x1b10, window.getAddressOfSpriteAttributes(4));
	}

	@Test
	public void keysHeldOnTheDisplayReachTheMsxKeyboard() {
		MSXKeyboard keyboard = new MSXKeyboard(displayWindow);
		keyboard.setSelectedLine(3);
		KeyEvent c = new KeyEvent(displayWindow, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c');
		displayWindow.getKeyListeners()[0].keyPressed(c);
		assertEquals(0xfe, keyboard.readData(0));
		displayWindow.getKeyListeners()[0].keyReleased(c);
		assertEquals(0xff, keyboard.readData(0));
		assertFalse(displayWindow.isKeyDown(KeyEvent.VK_C));
	}
}
