package components.video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import components.OutputListener;

/**
 * The TMS9918A video display processor: 16 KB of VRAM behind two ports, eight write-only
 * registers and one status register.
 * <p>
 * Port 0 reads and writes VRAM at the address register, which then counts up. Port 1 takes two
 * bytes: the first is latched, the second either sets the address (bit 7 clear; bit 6 clear
 * means the address is set up for reading) or writes the latched byte to a register (bit 7 set).
 * Reading port 1 returns the status register and clears its flags.
 * <p>
 * The chip counts the CPU cycles of each line in {@code timer}, from 228 down. Each new line is
 * reported to the listeners so a display can draw it.
 */
public class TMS9918A {

	/** CPU cycles per scanline. */
	private static final int CYCLES_PER_LINE = 228;

	/** The fixed colors of the chip as 0xRRGGBB, index 0 being transparent (shown black). */
	private static final int[] PALETTE = {
		0x000000, 0x000000, 0x21c842, 0x5edc78, 0x5455ed, 0x7d76fc, 0xd4524d, 0x42ebf5,
		0xfc5554, 0xff7978, 0xd4c154, 0xe6ce80, 0x21b03b, 0xc95bba, 0xcccccc, 0xffffff
	};

	/**
	 * The three arrays belong to the caller: the chip writes into them in place, and setState
	 * copies into them rather than replacing them.
	 */
	protected final int[] regs;
	protected final int[] vram;
	protected final int[] cram;

	/** CPU cycles left in the current line. */
	protected int timer = CYCLES_PER_LINE;
	/** Whether the next byte on port 1 is the second one of a pair. */
	protected boolean hiByteNext;
	/** The 14-bit VRAM address register. */
	protected int regAddress;
	/** Status register: frame flag (bit 7), 5th sprite flag (bit 6), collision (bit 5), sprite number. */
	protected int regStatus;

	/**
	 * Lines per frame; line wraps to 0 at this count and frames counts the wraps.
	 */
	private final int scanlines;
	private final State state = new State();
	private OutputListener[] listeners = new OutputListener[0];
	private int line;
	private int latch;
	private int readBuffer;
	private long frames;
	/**
	 * Starts far in the past so the first access is never reported as too fast, and half of
	 * MIN_VALUE keeps now - lastAccess from overflowing.
	 */
	private long lastAccess = Long.MIN_VALUE / 2;

	public TMS9918A(int scanlines, int[] vram, int[] cram, int[] regs) {
		this.scanlines = scanlines;
		this.vram = vram;
		this.cram = cram;
		this.regs = regs;
	}

	/**
	 * A new array on each change, so a listener added while events are being fired is not called
	 * by the loop already running.
	 */
	public void addOutputListener(OutputListener listener) {
		listeners = Arrays.copyOf(listeners, listeners.length + 1);
		listeners[listeners.length - 1] = listener;
	}

	/**
	 * Only the first equal entry goes, so a listener added twice is still called once.
	 */
	public void removeOutputListener(OutputListener listener) {
		List<OutputListener> list = new ArrayList<>(Arrays.asList(listeners));
		list.remove(listener);
		listeners = list.toArray(new OutputListener[0]);
	}

	/**
	 * Tells every listener about an event; the dot is the position in the current line (342 dots
	 * per line of 228 cycles).
	 */
	protected void fireOutputAvailable(int type, int value) {
		// Cycles spent in the line times 1.5, e.g. timer 100 gives (228 - 100) * 3 / 2 = 192; the
		// last dot reachable with timer at 1 is 340.
		int dot = (CYCLES_PER_LINE - timer) * 3 / 2;
		for (OutputListener listener : listeners) {
			listener.outputAvailable(type, value, dot);
		}
	}

	/**
	 * VRAM and CRAM keep their contents; only registers and port state go back to zero.
	 */
	public void reset() {
		Arrays.fill(regs, 0);
		regStatus = 0;
		regAddress = 0;
		hiByteNext = false;
		latch = 0;
		readBuffer = 0;
		line = 0;
		timer = CYCLES_PER_LINE;
		fireOutputAvailable(0x1100BF, 0);
		// The display needs a renderer before the first line.
		fireOutputAvailable(0x110001, getModeBits());
	}

	/**
	 * Runs the chip for the given number of CPU cycles, one line at a time.
	 */
	public void update(int cycles) {
		// One call may cover several lines; each gets its own latch and events.
		timer -= cycles;
		while (timer <= 0) {
			timer += CYCLES_PER_LINE;
			line++;
			if (line >= getScanlines()) {
				line = 0;
				frames++;
			}
			// The frame flag is set before listeners hear of the new line.
			latchValues();
			fireOutputAvailable(0x110006, line);
			fireOutputAvailable(0x110000, line);
		}
	}

	/**
	 * Called at the start of each line: the frame flag is set when the active display ends, and
	 * raises the interrupt if it is enabled.
	 */
	protected void latchValues() {
		if (line == getScreenHeight()) {
			regStatus |= 0x80;
			if (isFrameInterruptEnabled()) {
				fireOutputAvailable(0x1100BF, 1);
			}
		}
	}

	public void processInput(int port, int data, int delta) {
		// Catches up to the moment of the access so the write is reported on the right line and
		// dot.
		update(delta);
		if ((port & 1) == 0) {
			processInputPort0(data);
		} else {
			processInputPort1(data);
		}
		// The caller hands the same cycles to update once the instruction is done.
		timer += delta;
	}

	private void processInputPort0(int data) {
		// Any data port access cancels a half-written port 1 pair.
		hiByteNext = false;
		checkAccessTime();
		int address = getAddress();
		// Old value goes above the 14-bit address in the event, e.g. 0xAB at 0x1234 gives
		// 0xAB01234.
		int old = vram[address];
		writeVRAM(regAddress, data);
		// A read right after a write returns the byte written, not the one at the next address.
		readBuffer = data;
		fireOutputAvailable(0x110004, old << 20 | address);
		handleIncreaseAddress();
	}

	protected void processInputPort1(int data) {
		if (!hiByteNext) {
			latch = data;
			hiByteNext = true;
			// The first byte goes straight into the low byte of the address register.
			regAddress = regAddress & 0x3f00 | data;
		} else {
			hiByteNext = false;
			if ((data & 0x80) != 0) {
				// Bits 5-0 pass here, but regWrite keeps only three, so register 8 lands in
				// register 0.
				regWrite(data & 0x3f, latch);
			} else {
				// Second byte gives the high six bits: 0x7A then 0x18 sets address 0x187A.
				regAddress = (data & 0x3f) << 8 | latch;
				fireOutputAvailable(0x110010, getAddress());
				if ((data & 0x40) == 0) {
					// Set up for reading: the first byte is fetched at once.
					readAhead();
				}
			}
		}
	}

	public int readByte(int port, int delta) {
		update(delta);
		int data;
		hiByteNext = false;
		if ((port & 1) == 0) {
			checkAccessTime();
			// Reads lag one byte: the buffer was filled at the previous address, then refilled
			// from the current one.
			data = readBuffer;
			readAhead();
		} else {
			data = regStatus;
			// Keeps the sprite number in bits 4-0 and clears the three flags.
			regStatus &= 0x1f;
			// Lowered only when it was raised: flag set and interrupt enabled.
			if ((data & 0x80) != 0 && isFrameInterruptEnabled()) {
				fireOutputAvailable(0x1100BF, 0);
			}
		}
		timer += delta;
		return data;
	}

	private void readAhead() {
		readBuffer = readVRAM(regAddress);
		fireOutputAvailable(0x110005, getAddress());
		handleIncreaseAddress();
	}

	/**
	 * Reports VRAM accesses that come faster than the chip can serve them during the active
	 * display: 12 cycles apart in text mode, 29 in the other modes.
	 */
	private void checkAccessTime() {
		long now = frames * getCyclesPerFrame() + (long)line * CYCLES_PER_LINE + CYCLES_PER_LINE - timer;
		if (isEmulateVdpConstraints() && isDisplayOn() && line < getScreenHeight()) {
			// Mode bits 1 means text mode, with M1 alone set.
			int minimum = getModeBits() == 1 ? 12 : 29;
			if (now - lastAccess < minimum) {
				fireOutputAvailable(0x1100FF, getAddress());
			}
		}
		// Updated on every access, also outside the active display, so the first access of a line
		// is measured against the last one.
		lastAccess = now;
	}

	protected boolean isEmulateVdpConstraints() {
		return true;
	}

	protected int readVRAM(int index) {
		return vram[index];
	}

	protected void writeVRAM(int index, int value) {
		vram[index] = value;
	}

	protected void cramWrite(int index, int value) {
		// Bit 4 flags a changed value, e.g. index 3 changed gives 0x13; this needs index below 16.
		boolean changed = cram[index] != value;
		cram[index] = value;
		fireOutputAvailable(0x110003, changed ? 0x10 | index : index);
	}

	protected void handleIncreaseAddress() {
		// Wraps at 16 KB: 0x3FFF goes to 0.
		regAddress = (regAddress + 1) & 0x3fff;
	}

	public int getAddress() {
		return regAddress;
	}

	public void setReg(int reg, int value) {
		regWrite(reg, value);
	}

	/**
	 * Writes a register. The chip decodes three bits of the register number.
	 */
	protected void regWrite(int index, int data) {
		// Register 9 writes register 1.
		index &= 0x07;
		int old = regs[index];
		int oldMode = getModeBits();
		// Comparing before and after makes enabling the interrupt with the frame flag already set
		// raise it at once, and disabling lower it.
		boolean oldInterrupt = (regStatus & 0x80) != 0 && isFrameInterruptEnabled();
		// 0x110011 goes out before the store, 0x110012 after with the old value as well.
		fireOutputAvailable(0x110011, data << 8 | index);
		regs[index] = data;
		fireOutputAvailable(0x110012, data << 16 | old << 8 | index);
		if (getModeBits() != oldMode) {
			fireOutputAvailable(0x110001, getModeBits());
		}
		boolean interrupt = (regStatus & 0x80) != 0 && isFrameInterruptEnabled();
		if (interrupt != oldInterrupt) {
			fireOutputAvailable(0x1100BF, interrupt ? 1 : 0);
		}
	}

	/**
	 * Mode bits: M1 (text) is bit 0, M3 (Graphics 2) bit 1 and M2 (Multicolor) bit 2.
	 */
	protected int makeModeBits() {
		// regs[0] 0x02 gives 2 (Graphics 2), regs[1] 0x10 gives 1 (text), regs[1] 0x08 gives 4
		// (Multicolor), matching getModeName.
		return (regs[1] & 0x10) >> 4 | (regs[0] & 0x02) | (regs[1] & 0x08) >> 1;
	}

	public int getModeBits() {
		return makeModeBits();
	}

	public String getModeName(int mode) {
		return switch (mode) {
			case 0 -> "SCREEN 1";
			case 1 -> "SCREEN 0";
			case 2 -> "SCREEN 2";
			case 4 -> "SCREEN 3";
			default -> "Unsupported Mode: " + mode;
		};
	}

	public boolean isFrameInterruptEnabled() {
		return (regs[1] & 0x20) != 0;
	}

	protected boolean isLineInterruptEnabled() {
		return false;
	}

	public boolean isDisplayOn() {
		return (regs[1] & 0x40) != 0;
	}

	/**
	 * Sets the 5th sprite flag and number (or, without overflow, the number of the last sprite
	 * looked at) unless a 5th sprite was already found since the status was last read.
	 */
	public void setSpriteStatus(int index, boolean overflow) {
		if ((regStatus & 0x40) == 0) {
			// Keeps the frame and collision flags (0xA0) and replaces the 5th sprite flag and
			// sprite number.
			regStatus = regStatus & 0xa0 | (overflow ? 0x40 : 0) | index & 0x1f;
		}
	}

	/**
	 * Sets the collision flag: two sprites had a pixel on the same spot.
	 */
	public void setSpriteCollision() {
		regStatus |= 0x20;
	}

	public int getLine() {
		return line;
	}

	public int getTimer() {
		return timer;
	}

	public int getScanlines() {
		return scanlines;
	}

	public int getCyclesPerFrame() {
		return getScanlines() * CYCLES_PER_LINE;
	}

	public int getScreenHeight() {
		return 192;
	}

	/** The border lines above the picture shown by a display: 240 lines are shown in all. */
	public int getLinesTopBorder() {
		// 192 lines give 24 lines at the top and 24 at the bottom.
		return (240 - getScreenHeight()) / 2;
	}

	public int getLinesBottomBorder() {
		return 240 - getScreenHeight() - getLinesTopBorder();
	}

	public int getDisplayAdjustHorizontal() {
		return 0;
	}

	public int getDisplayOffset() {
		return 0;
	}

	public boolean hasTransparency() {
		return true;
	}

	public boolean isSpritesDisabled() {
		return false;
	}

	/** A sprite with this Y ends the sprite attribute table. */
	public int getSpritesDoneY() {
		return 208;
	}

	public int[] getVRAM() {
		return vram;
	}

	public int[] getCRAM() {
		return cram;
	}

	public int getScreenMapBaseAddress() {
		// 1 KB steps: 0x0E gives 0x3800.
		return (regs[2] & 0x0f) << 10;
	}

	/**
	 * The name table used on the given line; it is the same for every line of this chip.
	 */
	public int getScreenMapBaseAddress(int line) {
		return getScreenMapBaseAddress();
	}

	/** The color table address; in Graphics 2 register 3's low bits mask it instead. */
	public int getColorTableAddress() {
		// 64-byte steps: 0xFF gives 0x3FC0.
		return regs[3] << 6;
	}

	/** The pattern table address; in Graphics 2 register 4's low bits mask it instead. */
	public int getPatternGeneratorTableAddress() {
		// 2 KB steps: 0x03 gives 0x1800.
		return (regs[4] & 0x07) << 11;
	}

	public int getSpritePatternAddress() {
		return (regs[6] & 0x07) << 11;
	}

	protected int makeSATaddress() {
		// 128-byte steps: 0x36 gives 0x1B00.
		return (regs[5] & 0x7f) << 7;
	}

	public int getSpriteAttributeTableAddress() {
		return makeSATaddress();
	}

	/** The attribute table of the given sprite: all sprites share one table. */
	public int getSpriteAttributeTableAddress(int index) {
		return makeSATaddress();
	}

	public int getTextColor() {
		return regs[7] >> 4 & 0x0f;
	}

	public int getBackDropColor() {
		return regs[7] & 0x0f;
	}

	/**
	 * The text color of the character in the given column, with the blink table at the given
	 * address; this chip has one text color.
	 */
	public int getTextColor(int column, int blinkTable) {
		return getTextColor();
	}

	/**
	 * The backdrop color at the given pixel of a text line, with the blink table at the given
	 * address; this chip has one backdrop color.
	 */
	public int getBackDropColor(int x, int blinkTable) {
		return getBackDropColor();
	}

	public int getColorRed(int color) {
		// color must be 0-15 or the palette index is out of bounds.
		return PALETTE[color] >> 16;
	}

	public int getColorGreen(int color) {
		return PALETTE[color] >> 8 & 0xff;
	}

	public int getColorBlue(int color) {
		return PALETTE[color] & 0xff;
	}

	public int getColorMaxIntensity() {
		return 255;
	}

	/** The color as 0xRRGGBB. */
	public int getColor(int index) {
		int max = getColorMaxIntensity();
		// Scales each channel to 0-255; with a maximum of 7, a channel at 7 becomes 255.
		return (getColorRed(index) * 255 / max) << 16 | (getColorGreen(index) * 255 / max) << 8 | getColorBlue(index) * 255 / max;
	}

	/** A live view of the chip's registers. */
	public State getState() {
		return state;
	}

	/**
	 * Copies into this chip's own arrays and takes as many entries as they hold; frames and
	 * lastAccess are not copied.
	 */
	public void setState(State state) {
		TMS9918A s = state.getChip();
		System.arraycopy(s.regs, 0, regs, 0, regs.length);
		System.arraycopy(s.vram, 0, vram, 0, vram.length);
		System.arraycopy(s.cram, 0, cram, 0, cram.length);
		line = s.line;
		timer = s.timer;
		regAddress = s.regAddress;
		regStatus = s.regStatus;
		hiByteNext = s.hiByteNext;
		latch = s.latch;
		readBuffer = s.readBuffer;
		fireOutputAvailable(0x110001, getModeBits());
	}

	/** The registers of a chip: getState's chip, or a copy made by clone. */
	public class State {
		public int getReg(int index) {
			return regs[index];
		}

		public int getLine() {
			return line;
		}

		public int getRegAddress() {
			return regAddress;
		}

		private TMS9918A getChip() {
			return TMS9918A.this;
		}

		@Override
		public State clone() {
			// The copy has no listeners, so the mode event from its setState reaches nobody.
			TMS9918A copy = new TMS9918A(scanlines, vram.clone(), cram.clone(), regs.clone());
			copy.setState(this);
			return copy.state;
		}
	}
}
