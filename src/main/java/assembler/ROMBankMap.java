package assembler;

/**
 * Maps the addresses that code in a ROM bank is assembled for to offsets in the ROM file.
 */
public interface ROMBankMap {

	/**
	 * Returns the offset in the ROM file of an address in a bank.
	 *
	 * @param bank
	 * 			ROM bank
	 * @param address
	 * 			CPU address
	 * @return the offset in the ROM file, or -1 if the address is not in the ROM
	 */
	int getROMOffset(int bank, int address);
}
