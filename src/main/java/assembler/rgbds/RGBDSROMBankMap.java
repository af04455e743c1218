package assembler.rgbds;

import assembler.ROMBankMap;

/**
 * The Game Boy's ROM layout for RGBDS sections: bank 0 at $0000-$3FFF and a switchable bank at
 * $4000-$7FFF, each bank 16 KB.
 */
public class RGBDSROMBankMap implements ROMBankMap {

	/** Number of banks. */
	private final int banks;

	public RGBDSROMBankMap(int banks) {
		this.banks = banks;
	}
}
