package msx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import util.io.IOUtilities;

/**
 * The MSX-DOS 2 cartridge ROM: one 16 KB bank of it shows at 0x4000-0x7FFF, chosen by writing the
 * bank number to 0x6000.
 */
public class MSXDOS2 implements MSXDevice {
	private final byte[] rom;
	private final int numberOfBanks;
	private int bank;

	public MSXDOS2(final File file) throws IOException {
		this.rom = IOUtilities.toByteArray(new FileInputStream(file));
		// There is at least one bank, so the modulo in writeByte never divides by zero when the
		// ROM is under 16 KB.
		this.numberOfBanks = Math.max(1, rom.length / 0x4000);
	}

	@Override
	public int readByte(final int address, final int cycles) {
		if (address >= 0x4000 && address < 0x8000) {
			// Bank 2 at address 0x4123 reads ROM offset 0x8000 | 0x123 = 0x8123.
			final int ad = bank * 0x4000 | (address & 0x3FFF);
			return (ad < rom.length) ? rom[ad] & 0xFF : 0xFF;
		}
		return 0xFF;
	}

	@Override
	public void writeByte(final int address, final int value, final int cycles) {
		if (address == 0x6000) {
			// Bank numbers wrap: with 4 banks, writing 5 selects bank 1.
			bank = value % numberOfBanks;
		}
	}

	@Override
	public int getByte(final int address) {
		return readByte(address, 0);
	}

	@Override
	public void reset() {
		bank = 0;
	}
}
