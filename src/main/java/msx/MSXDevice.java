package msx;

/**
 * A device in an MSX slot: it answers the CPU's memory accesses for the pages its slot is selected
 * in.
 */
public interface MSXDevice {

	/**
	 * Returns the byte as 0-255. Unlike getByte, a read may have side effects.
	 */
	int readByte(int address, int cycles);

	void writeByte(int address, int value, int cycles);

	/**
	 * Reads a byte for a debugger, without side effects.
	 */
	int getByte(int address);

	void reset();
}
