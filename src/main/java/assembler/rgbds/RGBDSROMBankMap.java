package assembler.rgbds;

import assembler.ROMBankMap;

/**
 * The Game Boy's ROM layout: bank 0 at $0000-$3FFF and a switchable bank (1 and up; 0 selects 1)
 * at $4000-$7FFF, each bank 16 KB in the file.
 */
public class RGBDSROMBankMap implements ROMBankMap {

	private static final int BANK_SIZE = 0x4000;

	/** Number of banks. */
	private final int banks;

	public RGBDSROMBankMap(int banks) {
		this.banks = banks;
	}

	@Override
	public int getROMOffset(int bank, int address) {
		if (address >= 0 && address < BANK_SIZE)
			return address;
		if (address < BANK_SIZE || address >= 2 * BANK_SIZE || bank >= banks)
			return -1;
		return Math.max(1, bank) * BANK_SIZE + address - BANK_SIZE;
	}
}
