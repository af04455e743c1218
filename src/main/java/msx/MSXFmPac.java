/*
 * Maps a cartridge slot into a 16 KB window: a ROM read from a file, a small RAM and a YM2413
 * sound chip. Reads and writes fold the address to 14 bits. Registers near the top select the ROM
 * bank and enable the FM chip. Two bytes at 0x1ffe and 0x1fff unlock the RAM, which then replaces
 * ROM in the low region. reset clears the bank, the enable bits and both unlock bytes.
 */
package msx;

import components.sound.YM2413;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import util.io.IOUtilities;

public class MSXFmPac implements MSXDevice {
    private final YM2413 fm;
    private final byte[] rom;
    /**
     * RAM covers offsets 0 to 0x1ffd; the next two offsets are the unlock registers.
     */
    private int[] ram = new int[0x1ffe];
    private int ramEnableA;
    private int ramEnableB;
    private int bank;
    private int enable;

    public MSXFmPac(File romFile, YM2413 fm) throws FileNotFoundException, IOException {
        rom = IOUtilities.toByteArray(new FileInputStream(romFile));
        this.fm = fm;
    }

    @Override
    public int readByte(int address, int cycles) {
        // Folds every address into 0 to 0x3fff, so the slot page it arrives from does not change
        // the result.
        address &= 0x3fff;
        switch (address) {
            case 0x3ff6:
                return enable;
            case 0x3ff7:
                return bank;
            default:
                if (isRamEnabled()) {
                    if(address < ram.length) {
                        return ram[address];
                    } else if (address == 0x1ffe) {
                        return ramEnableA;
                    } else if (address == 0x1fff) {
                        return ramEnableB;
                    }
                    // While unlocked, offsets from 0x2000 up read 0xff, including the register
                    // area apart from 0x3ff6 and 0x3ff7.
                    return 0xff;
                }
                // The bank picks a 16 KB ROM page: bank 2 and offset 0x0100 read ROM byte 0x8100.
                return rom[address | bank << 14] & 0xff;
        }
    }

    @Override
    public void writeByte(int address, int value, int cycles) {
        address &= 0x3fff;
        switch (address) {
            case 0x1ffe:
                ramEnableA = value;
                break;
            case 0x1fff:
                ramEnableB = value;
                break;
            case 0x3ff4:
            case 0x3ff5:
                // Writes to 0x3ff4 and 0x3ff5 reach the FM chip as port 0 and port 1, and only
                // while enable bit 0 is set.
                if ((enable & 1) != 0) {
                    fm.processInput(address & 1, value, cycles);
                }
                break;
            case 0x3ff6:
                // Keeps only bits 0 and 4; bit 4 also relocks the RAM by clearing both unlock
                // bytes.
                enable = value & 0x11;
                if ((value & 0x10) != 0) {
                    ramEnableB = 0;
                    ramEnableA = 0;
                }
                break;
            case 0x3ff7:
                bank = value & 3;
                break;
            default:
                if (isRamEnabled() && address < ram.length) {
                    ram[address] = value;
                }
        }
    }

    @Override
    public void reset() {
        enable = 0;
        bank = 0;
        ramEnableB = 0;
        ramEnableA = 0;
    }

    private boolean isRamEnabled() {
        // The RAM is mapped only while 0x1ffe holds 'M' and 0x1fff holds 'i', compared against the
        // full written values with no masking.
        if (ramEnableA == 'M' && ramEnableB == 'i') {
            return true;
        }
        return false;
    }

    @Override
    public int getByte(int address) {
        return readByte(address, 0);
    }
}
