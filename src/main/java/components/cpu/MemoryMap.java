package components.cpu;

/**
 * The memory a CPU reads and writes. cycles is the count used so far in the current execute call.
 */
public interface MemoryMap {
	int readByte(int address, int cycles);

	/**
	 * Z80 passes the address masked to 0-0xFFFF and the value to 0-255.
	 */
	void writeByte(int address, int value, int cycles);
}
