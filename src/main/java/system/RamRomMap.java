package system;

/**
 * Maps between ROM addresses and the RAM addresses their bytes were loaded to.
 */
public interface RamRomMap {
	int toRamAddress(int romAddress);
}
