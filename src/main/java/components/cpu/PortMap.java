package components.cpu;

/**
 * The I/O ports a CPU reads and writes. cycles is the count used so far in the current execute call.
 */
public interface PortMap {
	int readPort(int port, int cycles);

	/**
	 * Also receives the Z80's debug hook ports from 0x100 up, with an address or 0/1 as value.
	 */
	void writePort(int port, int value, int cycles);
}
