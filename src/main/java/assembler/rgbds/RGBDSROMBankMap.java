package assembler.rgbds;

import assembler.ROMBankMap;

/**
 * The Game Boy's ROM layout of RGBDS sections.
 */
public class RGBDSROMBankMap implements ROMBankMap {

	public RGBDSROMBankMap(int banks) {
	}
}
