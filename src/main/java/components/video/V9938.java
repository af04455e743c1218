/*
 * Emulates the extended video chip on top of the TMS9918A base class, adding paged 128K VRAM, a
 * 16-entry palette, extra registers, status registers and a drawing-command engine. processInput
 * passes ports 0 and 1 to the base class, sends palette bytes on port 2 to processInputPort2, and
 * sends port 3 writes to the register that the R17 pointer names. regWrite decodes registers 8 and
 * up; a write to register 46 runs executeCommand, whose routines all end in setPixel and getPixel.
 * LMMC and HMMC keep their position in the putPixels fields and take one value per register 44
 * write. With v9938mode off, ports fold onto 0 and 1 and register writes go to the base class.
 */
package components.video;

/**
 * TMS9918A implementation with (partial) V9938 support.
 */
public class V9938 extends TMS9918A {
    private static final boolean DEBUG_COMMANDS = false;

    /**
     * First byte of a port 1 pair, held in v9938 mode until the second byte arrives so both reach
     * the base class together.
     */
    private int addressLatch;
    /**
     * VRAM page from R14, 0 to 7, placed at bit 14 above the 14-bit address; handleIncreaseAddress
     * advances it when the lower part wraps.
     */
    private int addressUpperBits;
    /**
     * R12 value: the upper nibble is the M1-80 blink text color, the lower nibble the blink
     * background color.
     */
    private int blinkColor;
    /**
     * Status register chosen by R15 (0 to 15); readByte serves 1, 2 and 7 itself and hands 0 and
     * the rest to the base class.
     */
    private int statusRegisterIndex;
    private int paletteIndex;
    /**
     * Target of port 3 writes, 0 to 63, set by R17 and advanced after each port 3 write when
     * autoIncrementRegisterPointer is set.
     */
    private int registerPointer;
    /**
     * Two bits from R11 that sit above regs[5] when makeSATaddress builds the sprite attribute
     * table address.
     */
    private int satUpperBits;
    /**
     * Line number from R19, compared in latchValues with (line + displayOffset) & 0xff.
     */
    private int interruptLine;
    /**
     * Three bits from R10, placed at bit 14 of the color table address in modes 8 and 9.
     */
    private int colorTableUpperBits;
    /**
     * Raw R18 value; only its low nibble is read, as a signed horizontal adjust.
     */
    private int displayAdjust;
    private int displayOffset;
    /**
     * Raw R13 value; isBlinkOn tests only its upper nibble.
     */
    private int blinkPeriod;
    private boolean autoIncrementRegisterPointer;
    /**
     * False while the next port 2 byte is the low byte of the current palette entry, true while it
     * is the high byte.
     */
    private boolean paletteHiByteNext;
    /**
     * R9 bit 7; when set, getScreenHeight reports 212 lines.
     */
    private boolean overscan;
    /**
     * Starts from the constructor argument, and R9 bit 1 replaces it; getScanlines follows it.
     */
    private boolean pal;

    /**
     * Command operands built from the low/high register pairs 32 to 43; the X-side values keep 9
     * bits and the Y-side values keep 10.
     */
    private int commandSourceX;
    private int commandSourceY;
    private int commandDestinationX;
    private int commandDestinationY;
    private int commandNumDotsX;
    private int commandNumDotsY;
    /**
     * R44 value: the color for PSET, LINE and the fills, and the pixel or byte that each LMMC/HMMC
     * step writes.
     */
    private int commandData;
    /**
     * R45 bits as executeCommand reads them: 0x01 swaps the line axes, 0x04 and 0x08 turn X and Y
     * stepping negative, 0x10 and 0x20 select external VRAM.
     */
    private int commandArgument;
    /**
     * Low nibble of R46: bits 0 to 2 choose setPixel's logical operation and bit 3 makes color 0
     * transparent.
     */
    private int commandFlags;
    /**
     * Result of the last POINT command, returned by status register 7.
     */
    private int commandColorCode;
    /**
     * Continuation state of an LMMC/HMMC transfer between register 44 writes; pixelsToPutX and
     * pixelsToPutY count what is left and make isBusy true.
     */
    private int putPixelsX;
    private int putPixelsY;
    private int putPixelsIncrementX;
    private int putPixelsIncrementY;
    private int pixelsToPutX;
    private int pixelsToPutY;
    private int putPixelsNumDotsX;
    private boolean putPixelsHighSpeed;
    /**
     * R8 bit 1.
     */
    private boolean spritesDisabled;
    /**
     * True while R8 bit 5 is clear.
     */
    private boolean transparency;

    /**
     * Selects the extended behavior in processInput, processInputPort1, regWrite and
     * getSpritesDoneY.
     */
    private boolean v9938mode;

    /**
     * Set when the line interrupt matches, even if the interrupt is disabled, and cleared only by
     * reading status register 1.
     */
    protected boolean lineInterruptPending;

    /**
     * Create a new V9938 instance.
     *
     * @param pal PAL <abbr>VDP</abbr>
     */
    public V9938(boolean pal) {
        // The scanline count given to the base class follows the pal argument: 313 lines for PAL,
        // otherwise 262.
        super(pal ? 313 : 262,
                new int[128 * 1024],
                new int[16],
                new int[0x2f]);
        // Stored so that getScanlines can answer; a later R9 write may change it.
        this.pal = pal;
    }

    public void setV9938mode(boolean v9938mode) {
        this.v9938mode = v9938mode;
    }

    public boolean isV9938mode() {
        return v9938mode;
    }

    /**
     * Constraint emulation stays on only while the extended mode is off.
     */
    @Override
    protected boolean isEmulateVdpConstraints() {
        return !isV9938mode();
    }

    /**
     * Moves regs[0] bits 2 and 3 up to bits 3 and 4 above the base mode bits, so every extended
     * mode is 8 or more; for example regs[0] = 0x06 adds 0x08.
     */
    @Override
    protected int makeModeBits() {
        return (regs[0] & 0x0c) << 1 | super.makeModeBits();
    }

    @Override
    public String getModeName(int mode) {
        if (mode >= 8) {
            // Map the extended modes to the TMS9918A mode enumeration plus new mode values.
            mode = mode &~ 0x06 | (mode & 0x02) << 1 | (mode & 0x04) >> 1;
            // The remap clears bits 1 and 2 and then swaps them. Raw mode 10 (binary 01010)
            // becomes 8 with bit 2 set, which is 12 and names SCREEN 5. Raw 18 becomes 20 (SCREEN
            // 7) and raw 26 becomes 28 (SCREEN 8), while 8, 9 and 16 keep their values.
            return switch (mode) {
                case 8 -> "SCREEN 4";
                case 9 -> "M1-80";
                case 12 -> "SCREEN 5";
                case 16 -> "SCREEN 6";
                case 20 -> "SCREEN 7";
                case 28 -> "SCREEN 8";
                default -> "Unsupported Mode: " + mode;
            };
        } else {
            return super.getModeName(mode);
        }
    }

    /**
     * The table address is R11:R5 shifted left by 7. In the extended modes the low 9 bits are
     * cleared and bit 9 is forced on, so regs[5] = 0x01 gives 0x80 in the older modes but 0x200 in
     * the extended ones.
     */
    @Override
    protected int makeSATaddress() {
        if (getModeBits() >= 8) {
            return ((satUpperBits << 8 | regs[5]) << 7 & ~0x1ff) | 0x200;
        } else {
            return (satUpperBits << 8 | regs[5]) << 7;
        }
    }

    // Make sure all VRAM access is to the currently addressed 16KB "page".

    @Override
    protected int readVRAM(int index) {
        // The index is assumed to fit in 14 bits, so page 2 with index 0x0010 reaches 0x8010.
        return super.readVRAM((addressUpperBits << 14) | index);
    }

    @Override
    protected void writeVRAM(int index, int value) {
        super.writeVRAM((addressUpperBits << 14) | index, value);
    }

    // The palette has 16 entries, so only the lower 4 bits of the index are used.

    @Override
    protected void cramWrite(int index, int value) {
        super.cramWrite(index & 0x0f, value);
    }

    // Include the upper address bits from register 14.

    @Override
    public int getAddress() {
        return (addressUpperBits << 14) | super.getAddress();
    }

   @Override
    protected void latchValues() {
        super.latchValues();

        int line = getLine();
        int lineInterrupt = (line + displayOffset) & 0xff;

        if (lineInterrupt == interruptLine) {
            lineInterruptPending = true;
            if (isLineInterruptEnabled()) {
                fireOutputAvailable(0x1100BF, 1);
            }
        }
    }

    /**
     * Enabled by regs[0] bit 4.
     */
    @Override
    protected boolean isLineInterruptEnabled() {
        if ((regs[0] & 0x10) != 0) return true;
        return false;
    }

    /**
     * The older modes use plain base-class incrementing. In the extended modes a drop in the
     * combined address shows that the lower 14 bits wrapped, so the page is moved on: 0x13FFF
     * becomes 0x10000 after the base increment, and the page goes from 4 to 5, giving 0x14000.
     * Page 7 wraps to 0.
     */
    @Override
    protected void handleIncreaseAddress() {
        if (getModeBits() < 8) {
            super.handleIncreaseAddress();
            return;
        }

        int oldAddress = getAddress();
        super.handleIncreaseAddress();

        // If we wrapped in the lower 14bits, increase the address 16KB "page" (wrapping around after 8 pages).
        if (getAddress() < oldAddress) {
            addressUpperBits = (addressUpperBits + 1) & 7;
        }
    }

    @Override
    public int getTextColor(int column, int blinkTable) {
        if (getModeBits() == 9) {
            // In M1-80 mode, characters marked in the blink table use the blink text color.
            int line = getLine();
            if (line >= getScreenHeight()) return super.getTextColor(column, blinkTable);
            if (! isBlinkOn()) return super.getTextColor(column, blinkTable);
            int address = blinkTable + ((line/8) * 10) + (column/8);
            if ((vram[address] & (1 << ((column&7)^7))) != 0) {
                return blinkColor >> 4;
            }
        }
        return super.getTextColor(column, blinkTable);
    }

    /**
     * In M1-80 mode, x is divided by 6 to get a character column, and every branch passes 0 as x
     * to the base class. For x = 100 the column is 16, so the byte is blinkTable + row * 10 + 2
     * with mask 0x80. Columns 80 and above, and x = 0, get the plain backdrop.
     */
    @Override
    public int getBackDropColor(int x, int blinkTable) {
        if (getModeBits() == 9) {
            // In M1-80 mode, characters marked in the blink table use the blink background color.
            if (x == 0) return super.getBackDropColor(0, blinkTable);
            x /= 6;
            if (x >= 80) {
                return super.getBackDropColor(0, blinkTable);
            }
            if (! isBlinkOn()) return super.getBackDropColor(0, blinkTable);
            int line = getLine();
            int address = blinkTable + ((line/8) * 10) + (x/8);
            if ((vram[address] & (1 << ((x & 7)^7))) != 0) {
                return blinkColor & 0x0f;
            } else {
                return super.getBackDropColor(0, blinkTable);
            }
        }
        return super.getBackDropColor(x, blinkTable);
    }

    private boolean isBlinkOn() {
        // Blinking is on while the on-period (upper nibble of the blink period register) is non-zero.
        if (blinkPeriod >> 4 > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * regs[4] bits 0 to 5 go to bit 11. Mode 8 then clears the low 13 bits, so regs[4] = 0x03
     * gives 0x0000 there but 0x1800 in mode 9.
     */
    @Override
    public int getPatternGeneratorTableAddress() {
        if (getModeBits() == 8) {
            return (regs[4] & 0x3f) << 11 & ~0x01fff;
        } else if (getModeBits() == 9) {
            return (regs[4] & 0x3f) << 11;
        }
        return super.getPatternGeneratorTableAddress();
    }

    /**
     * From mode 10 up, only regs[2] bits 5 and 6 count, so the base is 0, 0x8000, 0x10000 or
     * 0x18000; regs[2] = 0x3F gives 0x8000. Lower modes use 7 bits, so 0x1F gives 0x7C00. setPixel
     * and getPixel use this value as the bitmap origin.
     */
    @Override
    public int getScreenMapBaseAddress() {
        if (getModeBits() >= 10) {
            return ((regs[2] & 0x60) << 10);
        } else {
            return ((regs[2] & 0x7f) << 10);
        }
    }

    // In M1-80 mode the lower 12 bits of the screen map base address are cleared.

    @Override
    public int getScreenMapBaseAddress(int line) {
        if (getModeBits() == 9) {
            return super.getScreenMapBaseAddress(line) &~ 0xfff;
        } else {
            return super.getScreenMapBaseAddress(line);
        }
    }

    /**
     * R10 supplies bits 14 to 16. Mode 8 clears the low 13 bits of the base address and mode 9
     * clears the low 9 bits.
     */
    @Override
    public int getColorTableAddress() {
        if (getModeBits() == 8) {
            return colorTableUpperBits << 14 | (super.getColorTableAddress() & ~0x01fff);
        } else if (getModeBits() == 9) {
            return colorTableUpperBits << 14 | (super.getColorTableAddress() & ~0x001ff);
        } else {
            return super.getColorTableAddress();
        }
    }

    /**
     * Six bits of regs[6] at bit 11, in every mode, reaching up to 0x1F800.
     */
    @Override
    public int getSpritePatternAddress() {
        return (regs[6] & 0x3f) << 11;
    }

    @Override
    public int getScreenHeight() {
        if (overscan) return 212;
        else return super.getScreenHeight();
    }

    /**
     * The upper bits of R18 are ignored. 0x0F gives -8 | 7 = -1, 0x08 gives -8 and 0x07 gives 7.
     */
    @Override
    public int getDisplayAdjustHorizontal() {
        // Two's complement, 4 bit signed number.
        return -(displayAdjust & 0x08) | (displayAdjust & 0x07);
    }

    @Override
    public int getDisplayOffset() {
        return displayOffset;
    }

    @Override
    public boolean hasTransparency() {
        return transparency;
    }

    @Override
    public boolean isSpritesDisabled() {
        return spritesDisabled;
    }

    /**
     * Follows the current pal flag, so an R9 write that flips bit 1 changes the count.
     */
    @Override
    public int getScanlines() {
        return pal ? 313 : 262;
    }

    /**
     * Outside v9938 mode, ports 2 and 3 fold onto 0 and 1. In v9938 mode, ports 2 and above first
     * bring the chip up to the write time with update(delta); ports other than 2 and 3 then only
     * advance the timer. Register 17 is skipped on indirect writes, but the pointer still advances
     * and wraps at 64.
     */
    @Override
    public void processInput(int port, int data, int delta) {
        if (! v9938mode) port &= 0x01;
        if (port >= 2) {
            update(delta);
            switch (port) {
                case 2: // Palette port
                    processInputPort2(data);
                    break;
                case 3: // Indirect register port
                    if (registerPointer != 17) regWrite(registerPointer, data);
                    if (autoIncrementRegisterPointer) {
                        registerPointer = (registerPointer + 1) & 0x3f;
                    }
                    break;
            }
            timer += delta;
        } else {
            super.processInput(port, data, delta);
        }
    }

    /**
     * In v9938 mode both bytes of a pair go to the base class back to back, after the second one
     * arrives.
     */
    @Override
    protected void processInputPort1(int data) {
        if (! v9938mode) {
            super.processInputPort1(data);
        } else {
            // Collect both bytes before passing them on together.

           if (! hiByteNext) {
               // Latch the first write until the second one comes in.
               addressLatch = data;
               hiByteNext = ! hiByteNext;
            } else {
               hiByteNext = false;

               // Keep the current address in case the second byte is a register write.
               int regAddress = this.regAddress;

               // Pass on the latched first byte and the second byte.
               super.processInputPort1(addressLatch);
               super.processInputPort1(data);

               // Bit 7 of the second byte marks a register write; restoring regAddress undoes any
               // change the two base calls made to it.
               if ((data & 0x80) != 0) this.regAddress = regAddress;
            }
        }
    }

    /**
     * Each entry is 16 bits: the low-byte write keeps bits 8 to 15, and the high-byte write
     * replaces them. With paletteIndex 3, writing 0x52 and then 0x07 reports (0x52 << 8) | 6 and
     * (0x07 << 8) | 7 on output 0x110002, stores 0x0752 and moves on to index 4. Output 0x110002
     * fires before the store, so it carries the byte and the target.
     */
    private void processInputPort2(int data) {
        int newColor;
        if (paletteHiByteNext) {
            newColor = (data << 8) | (cram[paletteIndex] & 0xff);
        } else {
            newColor = (cram[paletteIndex] & 0xff00) | data;
        }
        boolean changed = cram[paletteIndex] != newColor;
        fireOutputAvailable(0x110002, (data << 8) | (paletteHiByteNext ? paletteIndex << 1 | 1: paletteIndex << 1));
        cram[paletteIndex] = newColor;
        // Report the palette index, with bit 4 set if the entry changed.
        fireOutputAvailable(0x110003, changed ? 0x10 | paletteIndex : paletteIndex);

        // Each entry takes two writes, the low byte first; then move on to the next entry.
        paletteHiByteNext = ! paletteHiByteNext;
        if (! paletteHiByteNext) {
            paletteIndex = (paletteIndex + 1) & 0x0f;
        }
    }

    /**
     * True only while an LMMC/HMMC transfer has pixels left; the other commands finish inside
     * executeCommand, so they never show as busy.
     */
    private boolean isBusy() {
        if (pixelsToPutX + pixelsToPutY > 0) return true;
        return false;
    }

    private boolean isDataReady() {
        return isBusy();
    }

    @Override
    public int getSpritesDoneY() {
        // In the extended modes, a Y value of 216 ends the sprite attribute table.
        if (v9938mode && getModeBits() >= 8) return 216;
        else return super.getSpritesDoneY();
    }

    /**
     * The flag is saved before any read so that status register 1 can return its value from before
     * the read clears it.
     */
    @Override
    public int readByte(int port, int delta) {
        update(delta);
        boolean lineInterruptPending = this.lineInterruptPending;

        if (port == 0 || statusRegisterIndex == 0) {
            // Reading through the base class must not clear the line interrupt flag.
            timer += delta;
            int data = super.readByte(port, delta);
            this.lineInterruptPending = lineInterruptPending;

            return data;
        }
        // A non-zero status read drops a half-written address pair, and output 0x110013 reports
        // the address at that point.
        if (hiByteNext) fireOutputAvailable(0x110013, getAddress());
        hiByteNext = false;

        int data = -1;
        switch (statusRegisterIndex) {
            case 1:
                this.lineInterruptPending = false;
                // With a frame interrupt still flagged and enabled, the output line stays
                // asserted; otherwise -1 on 0x1100BF releases it.
                if ((regStatus & 0x80) != 0 && isFrameInterruptEnabled()) {
                    // Frame interrupt still is enabled. Keep the IO lines asserted.
                } else {
                    fireOutputAvailable(0x1100BF, -1);
                }
                data = lineInterruptPending ? 0x01: 0x00;
                break;
            case 2:
                data = (isDataReady() ? 0x80 : 0x00)
                        | (getLine() >= getScreenHeight() ? 0x40 : 0x00)
                        | (timer >= 20 && timer <= 212 ? 0x20 : 0x00)
                        | (isBusy() ? 0x01 : 0x00);
                break;
            case 7:
                data = commandColorCode;
                break;
            default:
                System.err.println("Reading unsupported VDP status register " + statusRegisterIndex);
                break;
        }

        timer += delta;

        // Registers without a case leave data at -1 and fall back to the base read.
        if (data >= 0) {
            return data;
        } else {
            return super.readByte(port, delta);
        }
    }

    /**
     * The index is folded into 0 to 63, and writes at or beyond regs.length are dropped. Registers
     * 8 and up store the raw byte in regs and report it on 0x110011 before the store and on
     * 0x110012 with the old value after it, then set the decoded fields. For example R17 = 0x8F
     * points at register 15 without auto-increment, while 0x0F points there with it.
     */
    @Override
    protected void regWrite(int index, int data) {
        index &= 0x3f;
        if (index >= regs.length) return;

        if (! v9938mode || index < 8) {
            super.regWrite(index, data);
            return;
        }

        int oldValue = regs[index];
        fireOutputAvailable(0x110011, data << 8 | index);
        regs[index] = data;
        fireOutputAvailable(0x110012, data << 16  | oldValue << 8 | index);
        switch (index) {
            case 8:
                spritesDisabled = (data & 2) != 0;
                transparency = (data & 0x20) == 0; // TP - "Transparency"
                // Only bits 1 and 5 set fields; bits outside mask 0x2a are logged.
                if ((data &~ 0x2a) != 0) {
                    System.err.println("Unhandled write of value " + Integer.toHexString(data) + " to VDP register " + Integer.toHexString(index));
                }
                break;
            case 9:
                boolean oldValueLN = overscan;
                boolean oldValuePal = pal;
                overscan = (data & 0x80) != 0; // LN - "Line Number" - overscan
                pal = (data & 0x02) != 0; // PAL video mode
                // The mode bits go out on 0x110001 only when LN or PAL actually flips.
                if (overscan ^ oldValueLN || pal ^ oldValuePal) {
                    fireOutputAvailable(0x110001, getModeBits());
                }
                if ((data &~ 0x82) != 0) {
                    System.err.println("Unhandled write of value " + Integer.toHexString(data) + " to VDP register " + Integer.toHexString(index));
                }
                break;
            case 10:
                colorTableUpperBits = data & 0x07; // R10 - "Color Table Register"
                break;
            case 11:
                satUpperBits = data & 0x03; // R11 - "Sprite Attributes Register"
                break;
            case 12: // R12 - "Text and Blinking Color Register"
                blinkColor = data;
                break;
            case 13: // R13 - "Blink Period Register"
                blinkPeriod = data;
                break;
            case 14: // R14 - "VRAM Address Register"
                addressUpperBits = data & 0x07;
                break;
            case 15: // R15 - "Status Register Pointer"
                statusRegisterIndex = data & 0x0f;
                break;
            case 16: // R16 - "Color Palette Pointer"
                paletteIndex = data & 0x0f;
                break;
            case 17: // R17 - Register Pointer and Increment
                registerPointer = data & 0x3f;
                autoIncrementRegisterPointer = (data & 0x80) == 0x00;  // 7th bit is the increment, active low.
                break;
            case 18: // R18 - "Display Adjust Register"
                displayAdjust = data;
                break;
            case 19: // R19 - Display Interrupt Line Register
                interruptLine = data;
                break;
            case 20: // R20 - Color Burst 1 Register
            case 21: // R21 - Color Burst 2 Register
            case 22: // R22 - Color Burst 3 Register
                break;
            case 23: // R23 - "Display Offset Register"
                displayOffset = data;
                break;
            case 0x20: // Register 32 - "SX Low Register"
                // The low and high writes each keep the other half: 0x34 to R32 and then 0x01 to
                // R33 give SX = 0x134 = 308. The Y registers keep bits 8 and 9.
                commandSourceX = commandSourceX & 0x100 | data;
                break;
            case 0x21: // Register 33 - "SX High Register"
                commandSourceX = commandSourceX & 0xff | (data & 1) << 8;
                break;
            case 0x22: // Register 34 - "SY Low Register"
                commandSourceY = commandSourceY & 0x300 | data;
                break;
            case 0x23: // Register 35 - "SY High Register"
                commandSourceY = commandSourceY & 0xff | (data & 3) << 8;
                break;
            case 0x24: // Register 36 - "DX Low Register"
                commandDestinationX = commandDestinationX & 0x100 | data;
                break;
            case 0x25: // Register 37 - "DX High Register"
                commandDestinationX = commandDestinationX & 0xff | (data & 1) << 8;
                break;
            case 0x26: // Register 38 - "DY Low Register"
                commandDestinationY = commandDestinationY & 0x300 | data;
                break;
            case 0x27: // Register 39 - "DY High Register"
                commandDestinationY = commandDestinationY & 0xff | (data & 3) << 8;
                break;
            case 0x28: // Register 40 - "NX Low Register"
                commandNumDotsX = commandNumDotsX & 0x300 | data;
                break;
            case 0x29: // Register 41 - "NX High Register"
                commandNumDotsX = commandNumDotsX & 0xff | (data & 1) << 8;
                break;
            case 0x2a: // Register 42 - "NY Low Register"
                commandNumDotsY = commandNumDotsY & 0x300 | data;
                break;
            case 0x2b: // Register 43 - "NY High Register"
                commandNumDotsY = commandNumDotsY & 0xff | (data & 3) << 8;
                break;
            case 0x2c: // Register 44 - "CLR Register"
                commandData = data;
                putNextPixel(); // Each write feeds the next pixel of a running pixel transfer command.
                break;
            case 0x2d: // Register 45 - "ARG Register"
                commandArgument = data;
                break;
            case 0x2e: // Register 46 - "CMD Register"
                // The logical operation is stored before the command runs, because setPixel reads
                // commandFlags while drawing.
                commandFlags = data & 0x0f;
                executeCommand(data >> 4);
                break;
            default:
                System.err.println("Unhandled write of value " + Integer.toHexString(data) + " to VDP register " + Integer.toHexString(index));
                break;
        }
    }

    /**
     * The direction terms become +1 when the R45 bit is clear (-0 | 1) and -1 when it is set (-1 |
     * 1). Commands 1 to 3 reach the default branch. POINT stores its result for status register 7.
     * LMMC and HMMC are the only commands that continue after this call; the others complete here.
     */
    private void executeCommand(int command) {
        switch (command) {
            case 0: // STOP
                System.out.println("STOP");
                break;
            case 4: // POINT
                if ((commandArgument & 0x20) != 0) {
                    System.err.println("External VRAM not supported");
                    break;
                }
                commandColorCode = getPixel(commandSourceX, commandSourceY, false);
                break;
            case 5: // PSET
                putPixel(commandDestinationX, commandDestinationY, commandData, (commandArgument & 0x20) != 0);
                break;
            case 6: // SRCH
                System.out.println("Search Pixel");
                break;
            case 7: // LINE
                drawLine(commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsX, commandNumDotsY, commandData, (commandArgument & 0x01) != 0, (commandArgument & 0x20) != 0);
                break;
            case 8: // LMMV
                fillRectangle(commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsX, commandNumDotsY, commandData, (commandArgument & 0x20) != 0, false);
                break;
            case 9: // LMMM
                copyRectangle(commandSourceX, commandSourceY, commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsX, commandNumDotsY, (commandArgument & 0x10) != 0, (commandArgument & 0x20) != 0, false);
                break;
            case 10: // LMCM
                System.out.println("Logical Get Pixels");
                break;
            case 11: // LMMC
                putPixels(commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsX, commandNumDotsY, (commandArgument & 0x20) != 0, false);
                break;
            case 12: // HMMV
                fillRectangle(commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsX, commandNumDotsY, commandData, (commandArgument & 0x20) != 0, true);
                break;
            case 13: // HMMM
                copyRectangle(commandSourceX, commandSourceY, commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsX, commandNumDotsY, (commandArgument & 0x10) != 0, (commandArgument & 0x20) != 0, true);
                break;
            case 14: // YMMM
                copyVertically(commandSourceY, commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsY, (commandArgument & 0x20) != 0);
                break;
            case 15: // HMMC
                putPixels(commandDestinationX, commandDestinationY, -((commandArgument & 0x04) >> 2) | 0x01, -((commandArgument & 0x08) >> 3) | 0x01, commandNumDotsX, commandNumDotsY, (commandArgument & 0x20) != 0, true);
                break;
            default:
                System.err.println("Unhandled command " + Integer.toHexString(command));
                break;
        }
    }

    /**
     * Bresenham stepping, with both endpoints drawn. With x = 10, y = 10, NX = 4, NY = 2 and
     * positive steps, it plots (10,10), (11,10), (12,11), (13,11) and (14,12). With swapXY, NY
     * becomes the X extent and NX the Y extent. Each dot goes through setPixel's logical
     * operation.
     */
    private void drawLine(int x, int y, int incrementX, int incrementY, int numDotsX, int numDotsY, int color, boolean swapXY, boolean externalVram) {
        if (externalVram) {
            System.err.println("External VRAM not supported");
            return;
        }
        // Bresenham line drawing.
        int runLength = swapXY ? numDotsY : numDotsX;
        int raiseLength = swapXY ? numDotsX : numDotsY;
        int dx = runLength;
        int dy = -raiseLength;

        int x2 = x + runLength * incrementX;
        int y2 = y + raiseLength * incrementY;

        int er = dx + dy;

        for (;;) {
            setPixel(x, y, color, false);
            if (x == x2 && y == y2) {
                break;
            }
            int e2 = 2 * er;
            if (e2 > dy) {
                er += dy;
                x += incrementX;
            }
            if (e2 < dx) {
                er += dx;
                y += incrementY;
            }
        }
    }

    private void putPixel(int x, int y, int color, boolean externalVram) {
        if (externalVram) {
            System.err.println("External VRAM not supported");
            return;
        }
        setPixel(x, y, color, false);
    }

    /**
     * Outside the extended modes it returns before any state changes, so no transfer starts. NX =
     * 0 means a full line. In high speed X advances by pixels per byte and starts on a byte
     * boundary: in SCREEN 5 x = 13 becomes 12 and each R44 write stores one byte for two pixels.
     * The first value is written from the R44 contents at command time.
     */
    @SuppressWarnings("SameParameterValue")
    private void putPixels(int x, int y, int incrementX, int incrementY, int numDotsX, int numDotsY, boolean externalVram, boolean fastVramCommand) {
        if (externalVram) {
            System.err.println("External VRAM not supported");
            return;
        }

        int width;
        int bitsPerPixel;

        int currentmode = getModeBits();
        if (currentmode >= 8) {
            // Map the extended modes to the TMS9918A mode enumeration plus new mode values.
            int mode = currentmode &~ 0x06 | (currentmode & 0x02) << 1 | (currentmode & 0x04) >> 1;
            switch (mode) {
                case 16:
                    width = 512; bitsPerPixel = 2;
                    break;
                case 20:
                    width = 512; bitsPerPixel = 4;
                    break;
                case 28:
                    width = 256; bitsPerPixel = 8;
                    break;
                default:
                    width = 256; bitsPerPixel = 4;
                    break;
            }
        } else {
            return;
        }

        if (numDotsX == 0) numDotsX = width;
        int pixelsPerByte = 8 / bitsPerPixel;
        // Save state for the continuation.
        putPixelsIncrementX = (fastVramCommand ? pixelsPerByte : 1) * incrementX;
        putPixelsIncrementY = incrementY;
        if (fastVramCommand) x &= ~(pixelsPerByte - 1);
        pixelsToPutX = putPixelsNumDotsX = numDotsX; pixelsToPutY = numDotsY; putPixelsX = x; putPixelsY = y;
        putPixelsHighSpeed = fastVramCommand;

        // Perform the first write immediately.
        putNextPixel();
    }

    /**
     * Does nothing once both counts run out, so extra R44 writes are ignored. For NX = 2 and NY =
     * 2 in logical mode, four values are written: the first by putPixels and three by R44 writes.
     * On the last row pixelsToPutY reaches 0 and pixelsToPutX is 0 or less, which ends isBusy.
     */
    private void putNextPixel() {
        if (pixelsToPutX + pixelsToPutY > 0) {
            setPixel(putPixelsX, putPixelsY, commandData, putPixelsHighSpeed);
            putPixelsX += putPixelsIncrementX;
            pixelsToPutX -= Math.abs(putPixelsIncrementX);
            if (pixelsToPutX > 0) return;
            pixelsToPutY--;
            if (pixelsToPutY > 0) {
                // The next row restarts X from the command register, not from the start value
                // passed to putPixels, and takes the row's dot count saved there (0 became the
                // full line width).
                putPixelsX = commandDestinationX;
                pixelsToPutX = putPixelsNumDotsX;
                putPixelsY += putPixelsIncrementY;
            }
        }
    }

    /**
     * Each row is copied from x to the screen edge in the X direction: moving right from x = 100
     * in a 256-wide mode gives 156 dots, and moving left gives x + 1. The external VRAM flag is
     * passed as both the source and destination flag, and the copy runs byte-wise. Outside the
     * extended modes nothing happens.
     */
    private void copyVertically(int sourceY, int x, int destinationY, int incrementX, int incrementY, int numDotsY, boolean externalVram) {
        int width;

        int currentmode = getModeBits();
        if (currentmode >= 8) {
            // Map the extended modes to the TMS9918A mode enumeration plus new mode values.
            int mode = currentmode &~ 0x06 | (currentmode & 0x02) << 1 | (currentmode & 0x04) >> 1;
            switch (mode) {
                case 16:
                    width = 512;
                    break;
                case 20:
                    width = 512;
                    break;
                case 28:
                    width = 256;
                    break;
                default:
                    width = 256;
                    break;
            }
            // Copy from x to the edge of the screen in the direction of the increment.
            copyRectangle(x, sourceY, x, destinationY, incrementX, incrementY, incrementX > 0 ? width - x : x + 1, numDotsY, externalVram, externalVram, true);
        }
    }

    /**
     * Each pixel is read just before it is written, in the chosen directions, so overlapping areas
     * are copied in that scan order. High speed aligns both X values to a byte and moves whole
     * bytes. NY = 0 copies no rows, while NX = 0 means a full line.
     */
    @SuppressWarnings("SameParameterValue")
    private void copyRectangle(int sourceX, int sourceY, int destinationX, int destinationY, int incrementX, int incrementY, int numDotsX, int numDotsY, boolean sourceVram, boolean destinationVram, boolean highSpeed) {
        if (sourceVram || destinationVram) {
            System.err.println("External VRAM not supported");
            return;
        }

        int width;
        int bitsPerPixel;

        int currentmode = getModeBits();
        if (currentmode >= 8) {
            // Map the extended modes to the TMS9918A mode enumeration plus new mode values.
            int mode = currentmode &~ 0x06 | (currentmode & 0x02) << 1 | (currentmode & 0x04) >> 1;
            switch (mode) {
                case 16:
                    width = 512;
                    bitsPerPixel = 2;
                    break;
                case 20:
                    width = 512;
                    bitsPerPixel = 4;
                    break;
                case 28:
                    width = 256;
                    bitsPerPixel = 8;
                    break;
                default:
                    width = 256;
                    bitsPerPixel = 4;
                    break;
            }
        } else {
            return;
        }

        if (numDotsX == 0) numDotsX = width;
        int pixelsPerByte = 8 / bitsPerPixel;
        int step = highSpeed ? pixelsPerByte : 1;
        if (highSpeed) {
            sourceX &= ~(pixelsPerByte - 1);
            destinationX &= ~(pixelsPerByte - 1);
        }
        for (int y = 0; y < numDotsY; y++) {
            for (int x = 0; x < numDotsX; x += step) {
                setPixel(destinationX + (x * incrementX), destinationY + (y * incrementY), getPixel(sourceX + (x * incrementX), sourceY + (y * incrementY), highSpeed), highSpeed);
            }
        }
    }

    /**
     * Zero counts widen to the full line width and the screen height. In high speed the color is
     * stored as a whole byte, so in SCREEN 5, 0x11 gives two pixels of color 1; in logical mode
     * setPixel masks it to one pixel.
     */
    private void fillRectangle(int sx, int sy, int incrementX, int incrementY, int numDotsX, int numDotsY, int color, boolean externalVRAM, boolean highSpeed) {
        if (externalVRAM) {
            System.err.println("External VRAM not supported");
            return;
        }

        int width;
        int bitsPerPixel;

        int currentmode = getModeBits();
        if (currentmode >= 8) {
            // Map the extended modes to the TMS9918A mode enumeration plus new mode values.
            int mode = currentmode &~ 0x06 | (currentmode & 0x02) << 1 | (currentmode & 0x04) >> 1;
            switch (mode) {
                case 16:
                    width = 512; bitsPerPixel = 2;
                    break;
                case 20:
                    width = 512; bitsPerPixel = 4;
                    break;
                case 28:
                    width = 256; bitsPerPixel = 8;
                    break;
                default:
                    width = 256; bitsPerPixel = 4;
                    break;
            }
        } else {
            return;
        }

        if (numDotsX == 0) numDotsX = width;
        if (numDotsY == 0) numDotsY = getScreenHeight();
        int pixelsPerByte = 8 / bitsPerPixel;
        int step = highSpeed ? pixelsPerByte : 1;
        if (highSpeed) sx &= ~(pixelsPerByte - 1);
        for (int y = 0; y < numDotsY; y++) {
            for (int x = 0; x < numDotsX; x += step) {
                setPixel(sx + (x * incrementX), sy + (y * incrementY), color, highSpeed);
            }
        }
    }

    /**
     * The byte is at base + y * bytes per line + floorDiv(x, pixels per byte), masked into VRAM.
     * In SCREEN 5 with base 0, y = 3 and x = 101 give byte 384 + 50 = 434, low nibble. The
     * leftmost pixel uses the highest bits. High speed stores the raw byte, with no logical
     * operation and no transparency.
     */
    private void setPixel(int x, int y, int color, boolean fastVramCommand) {
        int width;
        int bitsPerPixel;

        int currentmode = getModeBits();
        if (currentmode >= 8) {
            // Map the extended modes to the TMS9918A mode enumeration plus new mode values.
            int mode = currentmode &~ 0x06 | (currentmode & 0x02) << 1 | (currentmode & 0x04) >> 1;
            switch (mode) {
                case 16:
                    // SCREEN 6: 4 pixels == 1 byte, 512 pixels/line.
                    width = 512; bitsPerPixel = 2;
                    break;
                case 20:
                    // SCREEN 7: 2 pixels == 1 byte, 512 pixels/line.
                    width = 512; bitsPerPixel = 4;
                    break;
                case 28:
                    // SCREEN 8: 1 pixel == 1 byte, 256 pixels/line.
                    width = 256; bitsPerPixel = 8;
                    break;
                default:
                    // 2 pixels == 1 byte, 256 pixels/line.
                    width = 256; bitsPerPixel = 4;
                    break;
            }
        } else {
            return;
        }
        int pixelsPerByte = 8 / bitsPerPixel;

        // Pointer to the byte storing the addressed pixel.
        int bitsPerLine = width * bitsPerPixel;
        int address = (getScreenMapBaseAddress() + (y * bitsPerLine/8));
        address += Math.floorDiv(x, pixelsPerByte);
        // Wrap around within VRAM (its length is a power of two).
        address = (address & (vram.length - 1));

        // In the AND branch with 2 pixels per byte and even x, value 3 uses mask 0x3F: the high
        // nibble is ANDed with 3 and the low nibble is kept. Operation codes 5 to 7 change
        // nothing.
        int pixelsMaskPerByte = (1 << bitsPerPixel) - 1;
            if (fastVramCommand) {
                vram[address] = color;
            } else {
                int value = color & pixelsMaskPerByte;
                // Transparent logical operations skip color 0.
                if ((commandFlags & 0x08) != 0) {
                    if (value == 0) return;
                }
                switch (commandFlags & 0x07) {
                    case 4: // NOT
                        value = ~value & pixelsMaskPerByte;
                        // fall through
                    case 0: // IMP
                        if (pixelsPerByte == 1) {
                            vram[address] = value;
                        } else if (pixelsPerByte == 2) {
                            vram[address] = x % 2 == 0 ? (value << 4) | (vram[address] & 0x0f) : (vram[address] & 0xf0) | value;
                        } else if (pixelsPerByte == 4) {
                            switch (x % 4) {
                                case 0 -> vram[address] = value << 6 | (vram[address] & 0x3f);
                                case 1 -> vram[address] = value << 4 | (vram[address] & 0xcf);
                                case 2 -> vram[address] = value << 2 | (vram[address] & 0xf3);
                                case 3 -> vram[address] = (vram[address] & 0xfc) | value;
                            }
                        }
                        break;
                    case 1: // AND
                        if (pixelsPerByte == 1) {
                            vram[address] &= value;
                        } else if (pixelsPerByte == 2) {
                            vram[address] &= x % 2 == 0 ? (value << 4) | 0x0f : 0xf0 | value;
                        } else if (pixelsPerByte == 4) {
                            switch (x % 4) {
                                case 0 -> vram[address] &= (value << 6) | 0x3f;
                                case 1 -> vram[address] &= (value << 4) | 0xcf;
                                case 2 -> vram[address] &= (value << 2) | 0xf3;
                                case 3 -> vram[address] &= 0xfc | value;
                            }
                        }
                        break;
                    case 2: // OR
                        if (pixelsPerByte == 1) {
                            vram[address] |= value;
                        } else if (pixelsPerByte == 2) {
                            vram[address] |= x % 2 == 0 ? value << 4 : value;
                        } else if (pixelsPerByte == 4) {
                            switch (x % 4) {
                                case 0 -> vram[address] |= value << 6;
                                case 1 -> vram[address] |= value << 4;
                                case 2 -> vram[address] |= value << 2;
                                case 3 -> vram[address] |= value;
                            }
                        }
                        break;
                    case 3: // XOR
                        if (pixelsPerByte == 1) {
                            vram[address] ^= value;
                        } else if (pixelsPerByte == 2) {
                            vram[address] ^= x % 2 == 0 ? value << 4 : value;
                        } else if (pixelsPerByte == 4) {
                            switch (x % 4) {
                                case 0 -> vram[address] ^= value << 6;
                                case 1 -> vram[address] ^= value << 4;
                                case 2 -> vram[address] ^= value << 2;
                                case 3 -> vram[address] ^= value;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
    }

    /**
     * Uses the same address rule as setPixel. High speed and 8-bit modes return the whole byte.
     * bitsPerPixel is 2, 4 or 8 in every branch, so the final throw is not reached.
     */
    private int getPixel(int x, int y, boolean fastVramCommand) {
        int width;
        int bitsPerPixel;
        int currentmode = getModeBits();
        if (currentmode >= 8) {
            // Map the extended modes to the TMS9918A mode enumeration plus new mode values.
            int mode = currentmode &~ 0x06 | (currentmode & 0x02) << 1 | (currentmode & 0x04) >> 1;
            switch (mode) {
                case 16:
                    // SCREEN 6: 4 pixels == 1 byte, 512 pixels/line.
                    width = 512; bitsPerPixel = 2;
                    break;
                case 20:
                    // SCREEN 7: 2 pixels == 1 byte, 512 pixels/line.
                    width = 512; bitsPerPixel = 4;
                    break;
                case 28:
                    // SCREEN 8: 1 pixel == 1 byte, 256 pixels/line.
                    width = 256; bitsPerPixel = 8;
                    break;
                default:
                    // 2 pixels == 1 byte, 256 pixels/line.
                    width = 256; bitsPerPixel = 4;
                    break;
            }
        } else {
            // Like setPixel, nothing is read outside the extended modes: the last color code is
            // returned, so POINT leaves status register 7 as it was.
            return commandColorCode;
        }
        int pixelsPerByte = 8 / bitsPerPixel;

        // Pointer to the byte storing the addressed pixel.
        int bitsPerLine = width * bitsPerPixel;
        int address = (getScreenMapBaseAddress() + (y * bitsPerLine/8));
        address += Math.floorDiv(x, pixelsPerByte);
        // Wrap around within VRAM (its length is a power of two).
        address = (address & (vram.length - 1));

        if (fastVramCommand || pixelsPerByte == 1) {
            return vram[address];
        } else if (pixelsPerByte == 2) {
            return x % 2 == 0 ? vram[address] >> 4 : vram[address] & 0x0f;
        } else if (pixelsPerByte == 4) {
            switch (Math.floorMod(x, 4)) {
                case 0:
                    return vram[address] >> 6;
                case 1:
                    return vram[address] >> 4 & 0x03;
                case 2:
                    return vram[address] >> 2 & 0x03;
                case 3:
                    return vram[address] & 0x03;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Clears the extended state before the base reset. Zeroing the transfer counts ends any
     * LMMC/HMMC transfer. The command operands, interrupt line, display offset, blink period and
     * pal keep their values. Auto-increment stays off until R17 is written with bit 7 clear.
     */
    @Override
    public void reset() {
        addressUpperBits = 0;
        blinkColor = 0x00;
        statusRegisterIndex = 0;
        paletteIndex = 0;
        registerPointer = 0;
        satUpperBits = 0;
        autoIncrementRegisterPointer = false;
        paletteHiByteNext = false;
        overscan = false;
        transparency = true;
        spritesDisabled = false;
        pixelsToPutX = pixelsToPutY = 0;
        super.reset();
    }

    /**
     * Entries hold blue in bits 0 to 2, red in bits 4 to 6 and green in bits 8 to 10, each 0 to 7.
     * Entry 0x0752 gives green 7, red 5 and blue 2.
     */
    @Override
    public int getColorGreen(int color) {
        return (cram[color] & 0x0700) >> 8;
    }

    @Override
    public int getColorRed(int color) {
        return (cram[color] & 0x070) >> 4;
    }

    @Override
    public int getColorBlue(int color) {
        return cram[color] & 0x07;
    }

    @Override
    public int getColorMaxIntensity() {
        return 7;
    }
}
