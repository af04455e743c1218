package msx;

import system.MSX;

/**
 * A primary slot expanded into four subslots. The subslot register at 0xFFFF holds two bits per 16
 * KB page and reads back inverted.
 */
public class ExpandedSlot implements MSXDevice {

	/** An empty slot: no device answers, so every read gives 0xFF. */
	public static final MSXDevice EMPTY = new MSXDevice() {

		@Override
		public int readByte(int address, int cycles) {
			return 0xFF;
		}

		@Override
		public void writeByte(int address, int value, int cycles) {
			// nothing to write to
		}

		@Override
		public int getByte(int address) {
			return 0xFF;
		}

		@Override
		public void reset() {
			// nothing to reset
		}
	};

	private final MSXDevice[] devices;
	private int subslotRegister;

	/**
	 * Missing (null) subslots are empty.
	 */
	public ExpandedSlot(MSXDevice subslot0, MSXDevice subslot1, MSXDevice subslot2, MSXDevice subslot3) {
		devices = new MSXDevice[] { subslot0, subslot1, subslot2, subslot3 };
		for (int i = 0; i < devices.length; i++) {
			if (devices[i] == null) {
				// Null subslots become EMPTY, so reads, writes and reset never need a null check.
				devices[i] = EMPTY;
			}
		}
	}

	/**
	 * @return the subslot selected for the 16 KB page (0-3)
	 */
	public int getSlot(int page) {
		// Each page uses two bits. Page 2 uses bits 4-5, so a register value of 0x20 selects
		// subslot 2 for page 2.
		return (subslotRegister >> (page * 2)) & 3;
	}

	/**
	 * @return the device of the subslot selected for the address's page
	 */
	public MSXDevice getDevice(int address) {
		// Address bits 14-15 give the page: 0xC000 is page 3.
		return devices[getSlot((address >> 14) & 3)];
	}

	public boolean isRAMaddress(int address) {
		// 0xFFFF is the subslot register, not memory, even when a RAM mapper fills page 3.
		return address != 0xFFFF && getDevice(address) instanceof MSX.RamMapper;
	}

	@Override
	public int readByte(int address, int cycles) {
		if (address == 0xFFFF) {
			// The register reads back inverted: after writing 0xA5, a read gives 0x5A.
			return ~subslotRegister & 0xFF;
		}
		return getDevice(address).readByte(address, cycles);
	}

	@Override
	public void writeByte(int address, int value, int cycles) {
		if (address == 0xFFFF) {
			subslotRegister = value & 0xFF;
			return;
		}
		getDevice(address).writeByte(address, value, cycles);
	}

	@Override
	public int getByte(int address) {
		if (address == 0xFFFF) {
			return ~subslotRegister & 0xFF;
		}
		return getDevice(address).getByte(address);
	}

	@Override
	public void reset() {
		// After reset every page selects subslot 0.
		subslotRegister = 0;
		for (MSXDevice device : devices) {
			device.reset();
		}
	}
}
