package components.cartridge;

import components.sound.SCC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import msx.MSXDevice;

import util.io.IOUtilities;

/**
 * A cartridge ROM in an MSX slot. ROMs of up to 48 KB are placed whole: 16 KB at 0x4000, 32 KB at
 * 0x4000-0xBFFF, 48 KB at 0x0000-0xBFFF. Larger ROMs are paged in 16 KB banks: writing to
 * 0x6000-0x6FFF selects the bank at 0x4000 (bank 1), writing to 0x7000-0x7FFF the bank at 0x8000
 * (bank 2). Writing 0x3F to 0x9000-0x97FF opens the window of an SCC handed in with setSCC at
 * 0x9800-0x9FFF.
 */
public class MSXCartridge implements Cartridge, MSXDevice {

	protected final int[] rom;
	/** first address of a whole placed ROM */
	private final int base;
	private final boolean mapper;
	private final int numberOfBanks;
	private int bank1;
	private int bank2;
	private SCC scc;
	private boolean sccWindow;

	public MSXCartridge(final File file) throws IOException {
		// The whole file is read at once. An empty file gives a zero-length ROM that reads 0xFF at
		// every address.
		final byte[] bytes = IOUtilities.toByteArray(new FileInputStream(file));
		rom = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns Java's signed bytes into 0-255.
			rom[i] = bytes[i] & 0xFF;
		}
		// Only ROMs over 48 KB are paged. Exactly 48 KB (0xC000) is still placed whole.
		mapper = rom.length > 0xC000;
		// Rounded up to whole 16 KB banks, and at least 1 so the modulo in setBank1/setBank2 never
		// divides by zero. For example, 0x20001 bytes give 9 banks.
		numberOfBanks = Math.max(1, (rom.length + 0x3FFF) / 0x4000);
		// An unpaged ROM over 32 KB is a 48 KB one and starts at 0x0000. Smaller ones start at
		// 0x4000.
		if (rom.length > 0x8000 && !mapper) {
			base = 0x0000;
		}
		else {
			base = 0x4000;
		}
		reset();
	}

	public void setSCC(final SCC scc) {
		this.scc = scc;
	}

	public int[] getRom() {
		return rom;
	}

	public boolean isROMaddress(final int address) {
		if (mapper) {
			return address >= 0x4000 && address < 0xC000;
		}
		return address >= base && address < base + rom.length;
	}

	public int mapAddress(final int address) {
		// Addresses below 0x8000 use bank 1 and the rest bank 2. isROMaddress already limits a
		// paged ROM to 0x4000-0xBFFF.
		return mapAddress(address, (address < 0x8000) ? bank1 : bank2);
	}

	public int mapAddress(final int address, final int bank) {
		if (mapper) {
			// Bank times 16 KB plus the offset within the page. For example, bank 3 at address
			// 0x6123 gives 0xE123.
			return bank * 0x4000 | (address & 0x3FFF);
		}
		return address - base;
	}

	@Override
	public int readByte(final int address, final int cycles) {
		if (sccWindow && address >= 0x9800 && address < 0xA000) {
			return scc.readByte(address, cycles);
		}
		return getByte(address);
	}

	@Override
	public int getByte(final int address) {
		if (!isROMaddress(address)) {
			return 0xFF;
		}
		final int ad = mapAddress(address);
		// A ROM that is not a whole number of banks reads 0xFF past its end.
		return (ad < rom.length) ? rom[ad] : 0xFF;
	}

	@Override
	public void writeByte(final int address, final int value, final int cycles) {
		if (mapper && address >= 0x6000 && address < 0x7000) {
			setBank1(value);
		}
		else if (mapper && address >= 0x7000 && address < 0x8000) {
			setBank2(value);
		}
		else if (scc != null && address >= 0x9000 && address < 0x9800) {
			// Only the low six bits are compared, so any value with all of them set opens the
			// window and any other value closes it.
			sccWindow = (value & 0x3F) == 0x3F;
			scc.writeByte(address, value, cycles);
		}
		else if (sccWindow && address >= 0x9800 && address < 0xA000) {
			scc.writeByte(address, value, cycles);
		}
	}

	public void setBank1(final int bank) {
		// Bank numbers wrap at the bank count, so 9 with 8 banks selects bank 1.
		bank1 = bank % numberOfBanks;
	}

	public void setBank2(final int bank) {
		bank2 = bank % numberOfBanks;
	}

	/**
	 * @return the bank in the page at 0x0000, 0 for a whole placed ROM
	 */
	public int getBank0() {
		return 0;
	}

	/**
	 * @return the bank in the page at 0x4000
	 */
	public int getBank1() {
		// An unpaged ROM reports the bank its base puts in this page: 1 for base 0x0000, 0 for
		// base 0x4000.
		return mapper ? bank1 : (0x4000 - base) / 0x4000;
	}

	/**
	 * @return the bank in the page at 0x8000
	 */
	public int getBank2() {
		return mapper ? bank2 : (0x8000 - base) / 0x4000;
	}

	/**
	 * MSX cartridge ROMs read here carry no battery-backed RAM.
	 */
	public boolean hasSRAM() {
		return false;
	}

	public int[] getSRAM() {
		return new int[0];
	}

	public boolean isSRAMaddress(final int address) {
		return false;
	}

	public boolean isSRAMenabled() {
		return false;
	}

	public int getSRAMbank() {
		return 0;
	}

	@Override
	public void reset() {
		bank1 = 0;
		bank2 = 0;
		sccWindow = false;
	}

	public void eject() {
		// nothing held open
	}

	public State getState() {
		// The state shares this ROM array. Clone it to keep a copy that later changes to the ROM
		// leave alone.
		return new State(bank1, bank2, sccWindow, rom);
	}

	/**
	 * @param restoreRom whether the ROM's (a disk's) contents are put back too
	 */
	public void setState(final State state, final boolean restoreRom) {
		bank1 = state.bank1;
		bank2 = state.bank2;
		sccWindow = state.sccWindow;
		// Skipped when the state holds this very array. Only the shorter of the two lengths is
		// copied.
		if (restoreRom && state.rom != rom) {
			System.arraycopy(state.rom, 0, rom, 0, Math.min(rom.length, state.rom.length));
		}
	}

	/** The banks, whether the SCC window is open, and the ROM (a disk's contents). */
	public static final class State implements Cloneable {
		private final int bank1;
		private final int bank2;
		private final boolean sccWindow;
		private final int[] rom;

		private State(final int bank1, final int bank2, final boolean sccWindow, final int[] rom) {
			this.bank1 = bank1;
			this.bank2 = bank2;
			this.sccWindow = sccWindow;
			this.rom = rom;
		}

		@Override
		public State clone() {
			return new State(bank1, bank2, sccWindow, rom.clone());
		}
	}
}
