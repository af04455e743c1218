package system;

import util.map.IntBiMap;

/**
 * Reads the RAM address a ROM byte was loaded to from a map of RAM addresses to their sources.
 */
public class IntBiMapBasedRamRomMap implements RamRomMap {
	private final IntBiMap ramSources;

	public IntBiMapBasedRamRomMap(final IntBiMap ramSources) {
		this.ramSources = ramSources;
	}

	/**
	 * @return the RAM address holding the ROM byte, or -1 if it was not loaded
	 */
	@Override
	public int toRamAddress(final int romAddress) {
		if (!ramSources.containsValue(romAddress)) {
			return -1;
		}
		return ramSources.getKey(romAddress);
	}
}
