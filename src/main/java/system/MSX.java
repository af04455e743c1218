/*
 * Emulates an MSX computer by wiring a Z80 CPU, a V9938 video chip, several sound chips, an RTC, a
 * keyboard and slot-mapped memory devices into one machine that a debugger can inspect. CPU memory
 * accesses go through readByte/writeByte, which pick a device per 16 KB page from the primary slot
 * register; port accesses go through readPort/writePort, which dispatch to the chips. execute
 * advances the CPU in slices bounded by the VDP timer and then hands the used cycles to every
 * chip. Listeners installed in init turn chip output codes into rendering, sound, system events
 * and, once createEventModel has been called, debugger events. insertCartridge picks the slot
 * layout from the cartridge type and the ROM files present, then resets. ramSource, ramSources and
 * vramSources record which disk or VRAM byte each RAM byte was loaded from.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.MSXCartridge;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.FrameInputDevice;
import components.input.InputDevice;
import components.sound.AY38910;
import components.sound.MSXAudioMidiInterface;
import components.sound.MSXAudioMixer;
import components.sound.SCC;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;
import components.video.V9938;

import events.AbstractArrayListEventModel;
import events.Event;
import events.EventModel;
import events.systems.MSXEventTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import msx.ExpandedSlot;
import msx.MSXDOS2;
import msx.MSXDevice;
import msx.MSXDisk;
import msx.MSXFmPac;
import msx.MSXKeyboard;
import msx.MSXRTC;
import msx.MSXZ80Info;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.Emulicious;

import util.io.IOUtilities;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.IntBiMap;
import util.map.IntMap;

/**
 * Shared state: devices holds the four primary slots, and primarySlotRegister selects one of them
 * for each 16 KB page. cartridgeEnabled and ramSource are read and written both by the inner
 * device classes and by the outer methods, so device code and machine code must agree on when each
 * is set and cleared.
 */
public class MSX implements DebuggableSystem, PortMap {

	/**
	 * Passed to every sound chip constructor in init and reported by getCyclesPerSecond.
	 */
	public static final int CYCLES_PER_SECOND = 3579545;

	/**
	 * Error types passed to fireErrorOccurred. RamMapper also passes -1 when uninitialized RAM is
	 * read.
	 */
	public static final int ERROR_BREAKPOINT = 0;
	public static final int ERROR_INVALID_VDP_ACCESS = 1;
	
	/**
	 * Returned unchanged by getErrorCodes. It has one element, which is never assigned and so
	 * keeps Java's default of 0.
	 */
	private static final int[] ERROR_CODES = new int[1]; 
	/**
	 * Indexed by getAdditionalMemoryLocationName. Its length is the count that
	 * getNumberOfAdditionalMemoryLocations reports.
	 */
	private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = { "VDP", "PSG", "FM" };
	/**
	 * Names for additional register indices 4 to 7. Indices 0 to 3 take their names from CPU
	 * register names 8 to 11 instead (see getAdditionalRegisterName).
	 */
	private static final String[] ADDITIONAL_REGISTER_NAMES = { "R", "I", "VA", "Line" };

	/**
	 * Disk ROM device. It serves its image in page 1 (0x4000-0x7FFF). When the CPU fetches an
	 * instruction at one of the entry points 0x4010-0x401F, the disk work is done in Java on up to
	 * two MSXDisk images, and a RET opcode is returned so the Z80 goes straight back to its
	 * caller.
	 */
	private class DiskRom implements MSXDevice {

		private final boolean DEBUG = false;
		
		private final byte[] rom;
		/**
		 * Indexed by drive number. Only drives 0 and 1 exist, and a null entry means the drive is
		 * empty.
		 */
		private final MSXDisk[] disks = new MSXDisk[2];
		
		/**
		 * Loads the whole file into rom. Both drives stay empty until insertDisk is called.
		 */
		public DiskRom(final File file, MSXDisk disk) throws IOException {
			this.rom = IOUtilities.toByteArray(new FileInputStream(file));
		}

		/**
		 * A null disk empties the drive. A drive number outside 0-1 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void insertDisk(int drive, MSXDisk disk) {
			disks[drive] = disk;
		}

		@Override
		public int readByte(final int address, int cycles) {
			// The prevPC == address check means only an instruction fetch at the entry point
			// triggers the handler. Data reads of the same bytes fall through to the ROM image.
			if (address >= 0x4010 && address < 0x4022 && cpu.getPrevPC() == address) {
				// disk ROM entry points
				cartridgeEnabled = true;

				switch (address) {
				case 0x4010:
				{
					// PHYDIO
					int result = handlePHYDIO(getA(), isCarrySet(), getB(), getC(), getDE(), getHL(), cycles);
					// Packs a handler result into the Z80 registers. Bits 0-6 go into A, and bit 7
					// becomes the carry flag (bit 0 of F). Example: result 0x0382 gives A=0x02
					// with carry set and BC=0x0300.
					cpu.setRegValue(3, (result & 0x007F) << 8 | ((result & 0x0080) >> 7)); // AF
					// Bits 8-15 of the result become B, and C is cleared. For PHYDIO this is the
					// number of sectors not transferred.
					cpu.setRegValue(0, result & 0xFF00); // BC
					// Returning 0xC9 as the fetched opcode makes the CPU execute RET, so the ROM
					// code at the entry point never runs.
					return 0xC9; // RET
				}
				case 0x4013:
				{
					// DSKCHG
					int result = handleDSKCHG(getA(), getB(), getC(), getHL(), cycles);
					cpu.setRegValue(3, (result & 0x007F) << 8 | ((result & 0x0080) >> 7)); // AF
					cpu.setRegValue(0, result & 0xFF00); // BC
					return 0xC9; // RET
				}
				case 0x4016:
				{
					// GETDPB
					int result = handleGETDPB(getA(), getB(), getC(), getHL(), cycles);
					cpu.setRegValue(3, (result & 0x007F) << 8 | ((result & 0x0080) >> 7)); // AF
					cpu.setRegValue(0, result & 0xFF00); // BC
					return 0xC9; // RET
				}
				case 0x4019:
					// CHOICE: not supported
					return 0xC9; // RET
				case 0x401C:
					// DSKFMT: not supported
					return 0xC9; // RET
				case 0x401F:
					// not supported
					return 0xC9; // RET
				default:
					break;
				}
			}

			// Matched on the low 14 bits, so any address ending in 0x3FF8 within its page reads 0.
			// This check runs before the ROM lookup, so, for example, 0x7FF8 returns 0 and not the
			// image byte.
			if ((address & 0x3FFF) == 0x3FF8) {
				return 0x00; // signature (missing)
			}
			if (address >= 0x4000 && address < 0x8000) {
				return rom[address - 0x4000] & 0xFF;
			}
			// Any address outside page 1 reads 0xFF.
			return 0xFF;
		}

		@Override
		public void writeByte(final int address, final int value, int cycles) {
			// Writes are never stored. Most are printed to standard output, but writes to 0xBF00
			// and 0xFE00 are dropped silently.
			if (address != 0xBF00 && address != 0xFE00) {
				System.out.println(
						Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
			}
		}

		/**
		 * Reads or writes sectors between a disk and memory.
		 * 
		 * @return error code (bits 0-6), error flag (bit 7) and the number of sectors not processed (bits 8-15)
		 */
		private int handlePHYDIO(int drive, boolean write, int count, int c, int logicalSector, int address, int cycles) {
			// The drive number comes from A (0-255), so only 0 and 1 can pass. The error result
			// reports every requested sector as unprocessed.
			if (drive >= disks.length || disks[drive] == null) {
				// invalid drive
				return 0x82 | (count << 8);
			}

			final int sectorSize = disks[drive].getBytesPerLogicalSector();
			int sectorsLeft = count;
			// Clamps the transfer so it stops at the top of the 64 KB address space. Example:
			// address 0xF000, 512-byte sectors, count 10 needs 0x1400 bytes. That passes 0x10000,
			// so sectorsLeft becomes 0x1000/512 = 8, and count ends at 2 in the result.
			if (address + sectorsLeft*sectorSize > 0x10000) {
				sectorsLeft = (0x10000 - address) / sectorSize;
			}
			
			// Saves the current slot via getSlt, then switches page 0x4000 to the slot value
			// stored at RAM address 0xF342 through the emulated routine. Every exit path below
			// restores the saved slot with enaSlt.
			final int slt = getSlt();
			enaSlt(getByte(0xF342), 0x4000);

			if (write) {
				try {
					// sectorsLeft counts the sectors left to transfer and count counts the sectors still
					// unprocessed. On an exception, count goes into bits 8-15 of the error result.
					for (int sector = logicalSector; sectorsLeft > 0; sectorsLeft--, count--, sector++) {
						for (int i = 0; i < sectorSize; i++) {
							// Each source byte is read through getByte, so the current slot
							// mapping decides which memory supplies it.
							disks[drive].writeFilesystem(sector * sectorSize + i, getByte(address++));
							if (drive == 0) {
								// getByte(address++) has already advanced address, so address - 1
								// is the byte just copied.
								ramSources.removeValue(address - 1);
								fireMemoryChanged(address - 1);
							}
						}
					}
				}
				catch (Exception e) {
					// count is decremented only after a whole sector finishes, so the sector that
					// failed still counts as unprocessed in bits 8-15.
					e.printStackTrace();
					enaSlt(slt, 0x4000);
					return 0x8A | (count << 8);
				}
			}
			else {
				try {
					for (int sector = logicalSector; sectorsLeft > 0; sectorsLeft--, count--, sector++) {
						for (int i = 0; i < sectorSize; i++) {
							// Before each store, ramSource is set to the byte's offset in the
							// combined disk space. RamMapper.writeByte can then record in
							// ramSources which disk byte the RAM location came from. Drive 1
							// offsets start after drive 0's image, matching getDiskMemory.
							// Example: image length 737280, drive 1, sector 2, byte 5, 512-byte
							// sectors gives 737280 + 1029.
							ramSource = ((drive == 0) ? (sector * sectorSize + i) : // drive 1
										(drive == 1) ? (disks[0].getRom().length + sector * sectorSize + i) : // drive 2
										-1);
							setByte(address++, disks[drive].readFilesystem(sector * sectorSize + i));
							// Cleared after every byte, and in the catch block too, so later
							// ordinary writes are not attributed to the disk.
							ramSource = -1;
						}
					}
				}
				catch (Exception e) {
					ramSource = -1;
					e.printStackTrace();
					enaSlt(slt, 0x4000);
					return 0x84 | (count << 8);
				}
			}
			enaSlt(slt, 0x4000);
			// On success count is 0, unless the 64 KB clamp dropped sectors, which are then
			// reported as unprocessed.
			return 0 | (count << 8);
		}

		/**
		 * Checks whether the disk in the given drive has been changed.
		 * 
		 * @return the disk's result in bits 8-15, or 0x82 if the drive has no disk
		 */
		private int handleDSKCHG(int drive, int b, int c, int hl, int cycles) {
			if (drive >= disks.length || disks[drive] == null) {
				// invalid drive
				return 0x82;
			}
			// The disk decides what counts as changed. A negative result from drive 1 makes every
			// offset of the second image in the combined disk space be reported as changed.
			int result = disks[drive].handleDSKCHG(drive, b, c, hl, cycles);
			if (drive > 0 && result < 0) {
				// notify listeners about the changed memory of the second disk
				for (int i = 0; i < disks[0].getRom().length; i++) {
					fireMemoryChanged(disks[0].getRom().length + i);
				}
			}
			return result << 8;
		}
		
		/**
		 * Lets the disk in the given drive set up its drive parameter block.
		 * 
		 * @return 0 on success, 0x84 on failure, 0x82 if the drive has no disk
		 */
		private int handleGETDPB(int drive, int b, int c, int hl, int cycles) {
			if (drive >= disks.length || disks[drive] == null) {
				// invalid drive
				return 0x82;
			}

			try {
				// Passes the whole machine so the disk can reach emulated memory through it. Any
				// exception is reported as error 0x84.
				disks[drive].handleGETDPB(MSX.this, drive, b, c, hl, cycles);
				return 0x00;
			}
			catch (Exception e) {
				return 0x84;
			}
		}

		/**
		 * Builds the combined view used for source tracking. It is drive 0's image followed by
		 * drive 1's bytes, read one at a time for drive 0's length. With only drive 0 present, the
		 * result of disks[0].getRom() is returned directly.
		 */
		public int[] getDiskMemory() {
			if (disks.length <= 0) {
				return null;
			}
			else if (disks.length > 1 && disks[1] != null) {
				final int[] arr = new int[disks[0].getRom().length * 2];
				System.arraycopy(disks[0].getRom(), 0, arr, 0, disks[0].getRom().length);
				for (int i = 0; i < disks[0].getRom().length; i++) {
					arr[disks[0].getRom().length + i] = disks[1].readByte(i, 0);
				}
				return arr;
			}
			else {
				return disks[0].getRom();
			}
		}

		/**
		 * Returns the length of the array getDiskMemory would build: twice drive 0's image length
		 * when drive 1 holds a disk.
		 */
		public int getDisksSize() {
			if (disks.length <= 0) {
				return 0;
			}
			else if (disks.length > 1 && disks[1] != null) {
				return disks[0].getRom().length * 2;
			}
			else {
				return disks[0].getRom().length;
			}
		}

		@Override
		public int getByte(final int address) {
			// Goes through the machine's memory map with cycles 0, so slot selection applies and
			// SRAM read events can be recorded.
			return MSX.this.readByte(address, 0);
		}

		private void setByte(final int address, final int value) {
			// Masks to 8 bits before writing through the machine's memory map.
			MSX.this.writeByte(address, value & 0xFF, 0);
		}

		/**
		 * CPU register indices used in this class: 0 = BC, 1 = DE, 2 = HL, 3 = AF, 6 = SP, 7 = PC.
		 * 8-bit halves are taken by shifting or masking the 16-bit value.
		 */
		private int getA() {
			return cpu.getRegisterValue(3) >> 8; // AF
		}

		private boolean isCarrySet() {
			return cpu.isFlagSet(0); // carry
		}

		private int getB() {
			return cpu.getRegisterValue(0) >> 8; // BC
		}

		private int getC() {
			return cpu.getRegisterValue(0) & 0xFF; // BC
		}

		private int getDE() {
			return cpu.getRegisterValue(1);
		}

		private int getHL() {
			return cpu.getRegisterValue(2);
		}

		private void setA(final int value) {
			// Replaces only the high byte of AF, so the flags in F are kept.
			cpu.setRegValue(3, (value & 0xFF) << 8 | (cpu.getRegisterValue(3) & 0xFF)); // AF
		}

		private void setHL(final int value) {
			cpu.setRegValue(2, value);
		}

		private int getSP() {
			return cpu.getRegisterValue(6);
		}

		private void decSP() {
			cpu.setRegValue(6, getSP() - 1);
		}

		private int getSlt() {
			// Runs the emulated routine at 0x402D and takes the slot value it leaves in A.
			call(0x402D);
			return getA();
		}

		private void enaSlt(int a, int hl) {
			// Sets A to the slot and HL to an address in the page to switch, then runs the routine
			// at 0x0024.
			setA(a);
			setHL(hl);
			call(0x0024);
		}

		/**
		 * Runs an emulated subroutine to completion inside the current call. SP is lowered by two
		 * as if a return address had been pushed, though nothing is written there. Single
		 * instructions are then executed until SP climbs back to its starting value, and PC is
		 * restored. The routine must balance its stack, or the loop never ends.
		 */
		private void call(int addr) {
			final int sp = getSP();
			decSP();
			decSP();
			final int pc = cpu.getPC();
			cpu.setRegValue(7, addr); // PC
			while (cpu.getSP() < sp) {
				cpu.execute(0);
			}
			cpu.setRegValue(7, pc); // PC
		}
		
		@Override
		public void reset() {
			// do nothing
		}
	}
	
	/**
	 * Read-only ROM device. An address is folded with mask (size - 1) and offset is added.
	 * Example: size 0x4000, offset 0 maps 0x4123 to image byte 0x0123. size must be a power of two
	 * for the mask to fold correctly.
	 */
	private class Bios implements MSXDevice {
		private final byte[] rom;
		private final int offset, mask;

		public Bios(final File file) throws IOException {
			this(file, 0, 0x0000);
		}

		public Bios(final File file, final int offset, int size) throws IOException {
			this.rom = IOUtilities.toByteArray(new FileInputStream(file));

			// size 0 or less means the whole file. A 32 KB file then gives mask 0x7FFF, so
			// 0x8000-0xFFFF mirror 0x0000-0x7FFF.
			if (size <= 0) {
				size = rom.length;
			}
			
			if (pal && "cbios_msx1.rom".equals(file.getName())) {
				// mark the BIOS as 50 Hz
				rom[0x2B] |= 0x80;
			}
			
			this.offset = offset;
			this.mask = size - 1;
		}

		@Override
		public int readByte(final int address, int cycles) {
			return rom[offset + (address & mask)] & 0xFF;
		}
		
		@Override
		public int getByte(final int address) {
			return readByte(address, 0);
		}

		@Override
		public void writeByte(final int address, final int value, int cycles) {
			// ignore
		}

		@Override
		public void reset() {
			// do nothing
		}
	}

	/**
	 * BIOS that intercepts two routines on instruction fetch and does their work in Java,
	 * returning RET to skip the ROM code. When a hook's condition fails, the ROM byte is returned
	 * unchanged. Reads of its RAM variables go through the whole machine.
	 */
	private class PatchedBios extends Bios {
		/**
		 * Addresses in the system memory map, reached through the machine and not through this ROM
		 * image.
		 */
		private static final int LINL40 = 0xF3AE;
		private static final int LINLEN = 0xF3B0;
		private static final int CGPBAS = 0xF924;
		
		/**
		 * ROM address whose following 16-bit word holds the address that addrSETTXT hooks.
		 */
		private static final int SETTXT = 0x78;
		
		private final int addrSETTXT;
		
		public PatchedBios(final File file) throws IOException {
			super(file);
			// Reads the little-endian word at 0x79-0x7A when the object is built, using the
			// unhooked Bios read.
			this.addrSETTXT = readWord(SETTXT + 1);
		}

		@Override
		public int readByte(final int address, int cycles) {
			if (hook(address, addrSETTXT)) {
				// Only a stored width of 40 or more is handled in Java. Narrower widths run the
				// ROM routine as usual.
				if (getByte(LINL40) >= 40) {
					// set character pattern table address to 0x1000
					setWord(CGPBAS, 0x1000);
					vdp.setReg(0, vdp.getState().getReg(0) | 4); // enable text80
					vdp.setReg(3, 0x20); // color table: 0x0800
					vdp.setReg(4, 2); // pattern generator table: 0x1000

					Arrays.fill(vdp.getVRAM(), 0x0000, 0x0800, 0x20); // writing ' ' to screen map
					Arrays.fill(vdp.getVRAM(), 0x0800, 0x1000, 0x00); // clearing color table
					return 0xC9; // RET
				}
			}
			else if (hook(address, 0xBF2)) {
				// Turns H = column and L = row, both counted from 1, into a linear offset.
				// Example: H=5, L=3, 80 columns gives (3-1)*80 + (5-1) = 164 in HL. Then RET is
				// returned.
				if (getNumberOfColumns() >= 40) {
					int hl = getHL();
					hl = ((hl & 0xFF) - 1 /* y */) * getNumberOfColumns() + ((hl >> 8) - 1 /* x */);
					setHL(hl);
					return 0xC9; // RET
				}
			}

			return super.readByte(address, cycles);
		}

		private int getNumberOfColumns() {
			return getByte(LINLEN);
		}

		private boolean hook(final int address, final int addrBIOS) {
			// Requiring prevPC to match means a hook fires only when the CPU fetches an opcode
			// there, not on a data read of that address.
			if (address == addrBIOS && cpu.getPrevPC() == addrBIOS) {
				return true;
			}
			return false;
		}

		private int readWord(final int address) {
			// Uses Bios.readByte, so the hooks in this class's readByte cannot trigger while the
			// word is read.
			return (super.readByte(address + 1, 0) << 8) | super.readByte(address, 0);
		}

		@Override
		public int getByte(final int address) {
			// Overrides Bios.getByte so LINL40 and LINLEN are read from the live memory map and
			// not from the ROM image.
			return MSX.this.readByte(address, 0);
		}

		private void setWord(final int address, final int value) {
			setByte(address, value & 0xFF);
			setByte(address + 1, value >> 8);
		}

		private void setByte(final int address, final int value) {
			MSX.this.writeByte(address, value, 0);
		}
		
		private int getHL() {
			return cpu.getRegisterValue(2);
		}

		private void setHL(final int value) {
			cpu.setRegValue(2, value);
		}
	}

	/**
	 * Memory mapper over the shared RAM array. Each 16 KB CPU page is redirected to one 16 KB
	 * segment chosen by its register. The class also tracks which bytes were ever written, records
	 * RAM events, and fills ramSources for copied bytes.
	 */
	public class RamMapper implements MSXDevice {
		private final int[] ram;
		private final boolean[] ramInitialized;
		/**
		 * Page n starts on segment 3 - n. reset restores the same layout.
		 */
		private final int[] memoryMapperRegisters = new int[] { 3, 2, 1, 0 };
		
		public RamMapper(final int[] ram) {
			this.ram = ram;
			this.ramInitialized = new boolean[ram.length];
		}

		@Override
		public int readByte(final int address, int cycles) {
			final int ad = mapAddress(address);
			if (ad < 0) {
				return 0xFF;
			}
			// A read of a byte never written fires an error of type -1 with the CPU address. The
			// read still returns the stored value.
			if (!ramInitialized[ad]) {
				fireErrorOccurred(-1, address);
			}
			// Reads are logged with new value -1, which getDetails shows as a read. The dot is
			// (228 - vdp timer + cycles) * 3 / 2. Example: timer 100, cycles 10 gives
			// (228-100+10)*3/2 = 207.
			addEvent(MSXEventTypes.RAM, ram[ad], -1, (228 - vdp.getTimer() + cycles) * 3 / 2, ad);
			return ram[ad];
		}

		@Override
		public int getByte(final int address) {
			// Same mapping as readByte, but without the initialization check or an event, for
			// debugger views.
			final int ad = mapAddress(address);
			if (ad < 0) {
				return 0xFF;
			}
			return ram[ad];
		}

		public void printMemoryRegisters() {
			System.out.println("RAM mapper registers: " + memoryMapperRegisters[0] + " " + memoryMapperRegisters[1] + " " + memoryMapperRegisters[2] + " " + memoryMapperRegisters[3]);
		}

		@Override
		public void writeByte(final int address, final int value, int cycles) {
			final int ad = mapAddress(address);
			if (ad >= 0) {
				ramInitialized[ad] = true;
				// The event is logged before the store, so it carries both the old byte and the
				// new value.
				addEvent(MSXEventTypes.RAM, ram[ad], value, (228 - vdp.getTimer() + cycles) * 3 / 2, ad);
				ram[ad] = value;

				// Checks the instruction the CPU just fetched. For the Z80 block copy ED B0, the
				// value's source is looked up from the RAM byte HL points to. For the block input
				// ED B2, it is looked up from the VRAM byte before the current VDP address.
				if (getByte(cpu.getPrevPC()) == 0xED) {
					if (getByte(cpu.getPrevPC() + 1) == 0xB0 && isRAMaddress(cpu.getRegisterValue(2))) {
						ramSource = ramSources.get(mapAddress(cpu.getRegisterValue(2)));
					}
					else if (getByte(cpu.getPrevPC() + 1) == 0xB2) {
						ramSource = vramSources.get(vdp.getAddress() - 1);
					}
				}
				// Without a known source, any earlier entry for this RAM byte is removed, so a
				// stale source never outlives an overwrite.
				if (ramSource >= 0) { ramSources.put(ad, ramSource); }
				else { ramSources.remove(ad); }
				// Each ramSource value is used for exactly one write.
				ramSource = -1;
			}
		}

		public int mapAddress(final int address) {
			// Bits 14-15 of the address pick the register. Example with registers {3,2,1,0}:
			// 0x1234 uses segment 3, giving 0xD234, and 0xC123 uses segment 0, giving 0x0123.
			// Addresses above 0xFFFF index past the register array and throw.
			return mapAddress(address, memoryMapperRegisters[address >> 14]);
		}

		public int mapAddress(final int address, final int bank) {
			return bank * 0x4000 | (address & 0x3FFF);
		}

		public void writeMemoryMapperRegister(final int index, final int value) {
			// Clamped to the last segment. With 2 MB of RAM that is (0x200000-1)/0x4000 = 127, so
			// writing 200 stores 127.
			memoryMapperRegisters[index & 3] = Math.min((ram.length - 1) / 0x4000, value);
		}
		
		public int readMemoryMapperRegister(final int index) {
			return memoryMapperRegisters[index & 3];
		}

		public boolean isInitialized(final int address) {
			return ramInitialized[address];
		}
		
		@Override
		public void reset() {
			// Clears only the written flags and the registers. RAM contents survive a reset.
			Arrays.fill(ramInitialized, false);
			for (int i = 0; i < memoryMapperRegisters.length; i++) {
				memoryMapperRegisters[i] = 3 - i;
			}
		}
	}
	
	/**
	 * 128 segments of 16 KB. The length is a power of two, which getRAMvalue and setMemoryAt rely
	 * on when they mask addresses.
	 */
	protected final int[] ram = new int[2048*1024]; // 2 MB

	/**
	 * Replaced by a differently timed Z80 in setupMSX2 when MSXDOS2.ROM is present. Code reaches
	 * the CPU only through this field.
	 */
	protected Z80 cpu = new Z80(MSXZ80Info.getInstance(), this, this);

	protected final boolean pal;
	
	protected final MSXRTC rtc = new MSXRTC();
	protected MSXCartridge cartridge;
	/** BIOS assigned to slot 0 */
	private File biosFile;
	private DiskRom diskROM;
	protected V9938 vdp;
	protected SN76489 psgSN;
	protected AY38910 psg;
	protected SCC scc;
	protected YM2413 fm;
	protected MSXKeyboard keyboard;
	protected MSXAudioMidiInterface msxAudio;
	/**
	 * Last value written to port 0xAA. setRegisterCbitValue changes one bit of it and writes it
	 * back.
	 */
	private int ppiRegisterC;
	
	/**
	 * Two bits per page, with bits 0-1 for page 0. Example: 0xF0 puts pages 0 and 1 on slot 0 and
	 * pages 2 and 3 on slot 3. reset sets it to 0.
	 */
	private int primarySlotRegister;
	private final RamMapper ramMapper = new RamMapper(ram);
	/**
	 * All four slots start empty. insertCartridge fills them and shutdown empties them again.
	 */
	private final MSXDevice[] devices = new MSXDevice[] { ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY };

	/**
	 * Cleared by reset. It is set by the first fetch from a cartridge slot, by any disk ROM entry
	 * call, and by every read of the patched MSX2 BIOS.
	 */
	protected boolean cartridgeEnabled;
	
	/** Source of the value currently being written to RAM, or -1 */
	protected int ramSource;
	/** Maps RAM addresses to the source their values were loaded from */
	protected final IntBiMap ramSources = new HashIntBiMap();
	/** Maps VRAM addresses to the source their values were loaded from */
	protected final IntMap vramSources = new HashIntMap();

	/**
	 * Built on ramSources. setAddress uses it to turn a disk offset into the RAM address loaded
	 * from it.
	 */
	private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);

	private AbstractArrayListEventModel eventModel;
	/**
	 * Each list has a matching array snapshot that the fire methods iterate over. Add and remove
	 * rebuild the snapshot, so a change made during dispatch takes effect at the next event.
	 */
	private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<SystemEventListener>();
	private SystemEventListener[] systemEventListeners = new SystemEventListener[0];
	private final LinkedList<OutputListener> portListenerList = new LinkedList<OutputListener>();
	private OutputListener[] portListeners = new OutputListener[0];
	
	public MSX(final boolean pal, final MSXDisplayWindow window, final MSXSoundOutput soundOutput) {
		this.pal = pal;
		// The VDP must exist before init, which hands it to the window and registers a listener on
		// it.
		vdp = new V9938(pal);
		init(window, soundOutput);
	}

	protected void init(final MSXDisplayWindow window, final MSXSoundOutput soundOutput) {
		// Every chip is created here and gets CYCLES_PER_SECOND and 60. reset and execute call all
		// of them, so init must complete first.
		psg = new AY38910(CYCLES_PER_SECOND, 60);
		psgSN = new SN76489(CYCLES_PER_SECOND, 60, 0);
		fm = new YM2413(CYCLES_PER_SECOND, 60);
		scc = new SCC(CYCLES_PER_SECOND, 60);

		window.setVDP(vdp);
		soundOutput.setPSG(psg);
		soundOutput.setSCC(scc);
		soundOutput.setAudioMixer(new MSXAudioMixer(psgSN, fm));
		
		// Translates the VDP's 0x11xxxx output codes into window calls, system events and
		// event-model entries.
		vdp.addOutputListener(new OutputListener() {
			
			private final TMS9918A.State state = vdp.getState();
			
			@Override
			public void outputAvailable(final int type, final int value, final int dot) {
				switch (type) {
				case 0x110000: { // new line
					// On the last scanline, the keyboard and the event model are told the frame
					// ended before that line is rendered.
					if (value == vdp.getScanlines() - 1) {
						// finish frame drawing and perhaps pause for 50 Hz simulation
						if (keyboard instanceof FrameInputDevice) {
							((FrameInputDevice)keyboard).frameFinished();
						}
						frameFinished();
					}

					window.renderLine();
					break;
				}
				case 0x110001: { // new mode
					window.setMode(value);
					break;
				}
				case 0x110002: // CRAM write
				{
					fireCRAMwrite(value & 0x1F, vdp.getCRAM()[value & 0x0F], value >> 8);
					// value bits 8 and up hold the new byte. Example: 0x1203 writes 0x12 into the
					// high byte (bit 0 set) of palette entry 1, and the old byte is taken from
					// CRAM bits 8-15.
					if (eventModel != null) {
						// Bits 1-4: palette index, bit 0: which byte of it; CRAM still holds the old entry.
						addEvent(MSXEventTypes.CRAM, vdp.getCRAM()[(value & 0x1F) >> 1] >> ((value & 1) * 8) & 0xFF, value >> 8, dot, (value & 0x1F) >> 1);
					}
					break;
				}
				case 0x110003: // point changed color
				{
					window.updateColor(value & 0x0F, dot, (value & 0x10) != 0);
					break;
				}
				case 0x110004: // VRAM write
				{
					// Bits 0-16 hold the VRAM address and bits 20-27 the byte. Example: 0x4A01234
					// is address 0x01234 with byte 0x4A. The full value is kept as details data so
					// getDetails can mask out the address.
					fireVRAMwrite(value & 0x1FFFF, vdp.getVRAM()[value & 0x1FFFF], (value & 0xFF00000) >> 20);
					if (eventModel != null) {
						addEvent(MSXEventTypes.VRAM, (value & 0xFF00000) >> 20, vdp.getVRAM()[value & 0x1FFFF], dot, value);
					}
					// Called after the listeners so source tracking sees the VDP's state after the
					// write.
					handleVRAMwrite(value & 0x1FFFF);
					break;
				}
				case 0x110005: // VRAM read
				{
					fireVRAMread(value & 0x1FFFF, vdp.getVRAM()[value & 0x1FFFF]);
					if (eventModel != null) {
						// Logged with new value -1, which getDetails renders as a VRAM read.
						addEvent(MSXEventTypes.VRAM, vdp.getVRAM()[value & 0x1FFFF], -1, dot, value);
					}
					break;
				}
				case 0x110006: { // prepare sprites
					window.prepareSprites();
					break;
				}
				case 0x110010: // VRAM address write
				{
					fireVRAMaddressWritten();
					break;
				}
				case 0x110011: { // VDP register write
					// The low byte is the register number and the rest is the new value. The value
					// passed as old is whatever the VDP state reports for that register.
					fireVdpRegisterWrite(value & 0xFF, state.getReg(value & 0xFF), value >> 8);
					break;
				}
				case 0x110012: { // VDP register event
					// Unpacks bits 0-7 as the register, bits 8-15 as the new value and bits 16 and
					// up as the old value.
					handleVdpRegisterEvent(value & 0xFF, (value >> 8) & 0xFF, value >> 16, dot);
					break;
				}
				case 0x1100BF: // interrupt
				{
					// The CPU interrupt line follows value > 0. An IRQ event is recorded only when
					// the line is raised.
					cpu.setInterruptLine(1, value > 0);
					if (value > 0) {
						addEvent(MSXEventTypes.IRQ);
					}
					break;
				}
				case 0x1100FF: // internal error
				{
					// The value is reported in the position fireErrorOccurred uses for a PC.
					fireErrorOccurred(MSX.ERROR_INVALID_VDP_ACCESS, value);
					break;
				}
				}
			}
		});
		
		psg.addOutputListener(new OutputListener() {

			private final AY38910.State state = psg.getState();
			
			@Override
			public void outputAvailable(final int type, final int value, final int dot) {
				switch (type) {
				// The register number is in the low four bits and the new value from bit 8 upward.
				case 0x440000: // register write
				{
					final int reg = value & 0x0F;
					firePsgRegisterWrite(reg, state.getReg(reg), (value >> 8));
					break;
				}
				case 0x44007F: // sound output
				{
					// A negative sample from the AY chip ends the sound frame. The SN, SCC and FM
					// listeners drop negative samples instead.
					if (value < 0) {
						soundOutput.finishFrame();
						break;
					}
					soundOutput.updateBuffer(value);
					break;
				}
				}
			}
		});
		
		psgSN.addOutputListener(new OutputListener() {

			private final SN76489.State state = psgSN.getState();
			
			@Override
			public void outputAvailable(final int type, final int value, final int dot) {
				switch (type) {
				case 0x220000: // register write
				{
					final int channel = (value & 0x7F) >> 1;
					// Gives each channel three slots: channel*3 + 0 or 1 for tone (offset 0 when
					// bit 7 is set, 1 when clear) and +2 for volume. Channel 3 uses 9 for noise
					// and 10 for volume. Examples: 0x0503 is index 5 (channel 1 volume), 0x0580 is
					// index 0, and 0x0007 is index 10.
					final int index = (channel == 3 && (value & 1) != 0) ? (channel * 3 + 1) : ((channel * 3) + (((value & 1) != 0) ? 2 : ((((value & 0x80) >> 7) ^ 1)))); 
					firePsgSnRegisterWrite(index, getOldValue(index), (value >> 8));
					break;
				}
				case 0x22007F: // sound output
				{
					if (value >= 0) {
						soundOutput.updateBuffer(value);
					}
					break;
				}
				}
			}

			// Inverse of the index layout above. For tone slots, the offset 0 or 1 selects which
			// byte of the tone register is shifted down.
			private int getOldValue(int index) {
				final int channel = index / 3;
				if (channel == 3) {
					if (index % 3 == 0) {
						return state.getRegNoise();
					}
					else {
						return state.getRegVolume(channel);
					}
				}
				else {
					if (index % 3 == 2) {
						return state.getRegVolume(channel);
					}
					else {
						return state.getRegTone(channel) >> (8 * (index % 3));
					}
				}
			}
			
		});
		
		scc.addOutputListener(new OutputListener() {
			
			@Override
			public void outputAvailable(final int type, final int value, final int dot) {
				switch (type) {
				case 0x55007F: // sound output
				{
					if (value >= 0) {
						soundOutput.updateBuffer(value);
					}
					break;
				}
				}
			}
		});
		
		fm.addOutputListener(new OutputListener() {
			
			private final YM2413.State state = fm.getState();
			
			@Override
			public void outputAvailable(final int type, final int value, final int dot) {
				switch (type) {
				case 0x330000: // register write
				{
					// The register number is in the low six bits and the new value from bit 6
					// upward. Example: 0x1430 is register 0x30 with value 0x50.
					fireFmRegisterWrite(value & 0x3F, state.getReg(value & 0x3F), (value >> 6));
					break;
				}
				case 0x33007F: // sound output
				{
					if (value >= 0) {
						soundOutput.updateBuffer(value);
					}
					break;
				}
				}
			}
		});
	}

	@Override
	public int readPort(final int a, int cycles) {
		// The value is computed first and then reported to port listeners, which see it with bit
		// 31 set to mark a read.
		final int value = doReadPort(a, cycles);
		firePortRead(a, value, cycles);
		return value;
	}

	private int doReadPort(final int a, int cycles) {
		// Ports 0x100 and above match no case and end up logged in the default branch.
		int port = a >= 0x100 ? -1 : a;
		
		switch (a) {
		case 0x98: // VRAM read
		case 0x99:
		{
			// Maps 0x98 to VDP input 0 and 0x99 to input 1.
			return vdp.readByte(port & 0x01, cycles);
		}
		case 0xA2: // PSG read
		{
			return 0xFF;
		}
		case 0xA8: // read current slot configuration
		{
			return primarySlotRegister;
		}
		case 0xA9: // keyboard row data
		{
			// Needs a keyboard plugged in via plugInInputDevice. The row comes from the last write
			// to port 0xAA.
			return keyboard.readData(cycles); // row data
		}
		case 0xAA: // keyboard / cassette state
		{
			return 0xFF;
		}
		case 0xB4: // RTC
		case 0xB5:
		{
			return rtc.readByte(port & 0x01);
		}
		case 0xBA:
		{
			// Returns 0xFF like the default branch, but without printing.
			break;
		}
		case 0xC0: // MSX AUDIO
		case 0xC1: // MSX AUDIO update status
		{
			if (msxAudio != null) {
				// Without an attached MSX-AUDIO interface, these ports read 0xFF.
				return msxAudio.readByte(port & 0x01);
			}
			break;
		}
		case 0xFC: // RAM mapper registers
		case 0xFD:
		case 0xFE:
		case 0xFF:
		{
			// Ports 0xFC-0xFF map to mapper registers 0-3.
			return ramMapper.readMemoryMapperRegister(port - 0xFC);
		}
		default:
			System.out.println(Integer.toHexString(a) + " --> " + Integer.toHexString(0xFF));
			break;
		}
		return 0xFF;
	}

	@Override
	public void writePort(final int port, final int value, int cycles) {
		// Ports 0x100 and above are handled here only. 0x100 reports a breakpoint, 0x152 prints a
		// message from the code at PC, and 0x176 logs a HALT event with new value equal to the
		// written value and old value its inverse in bit 0. None of them reach the port listeners.
		if (port >= 0x100) {
			switch (port) {
			case 0x100: {
				fireErrorOccurred(ERROR_BREAKPOINT, value);				
				break;
			}
			case 0x152: {
				handleMessage();
				break;
			}
			case 0x176: {
				addEvent(MSXEventTypes.HALT, value ^ 1, value, (228 - vdp.getTimer() + cycles) * 3 / 2);
				break;
			}
			}
			return;
		}
		
		// Listeners hear the write before it reaches the device.
		firePortWritten(port, value, cycles);
		
		switch (port) {
		case 0x06: // SN76489 (with MSX-DOS 2)
			// Reaches the SN chip only when slot 2 holds MSXDOS2. The chip then gets 0x06 itself
			// as the input selector, not port & 1.
			if (devices[2] instanceof MSXDOS2) {
				psgSN.processInput(0x06, value, cycles);
			}
			break;
		case 0x3C: // SN76489
		case 0x3F:
		{
			// 0x3C becomes SN input 0 and 0x3F input 1.
			psgSN.processInput(port & 0x01, value, cycles);			
			break;
		}
		case 0x7C: // YM2413
		case 0x7D:
		{
			fm.processInput(port & 0x01, value, cycles);
			break;
		}
		case 0x90: // printer data out
		{
			break;
		}
		case 0x98: // VRAM write
		case 0x99: // VRAM register
		case 0x9A: // Palette write
		case 0x9B: // indirect register write
		{
			// Ports 0x98-0x9B map to VDP inputs 0-3.
			vdp.processInput(port & 0x03, value, cycles);
			break;
		}
		case 0xA0: // set register
		case 0xA1: // set value
		{
			psg.processInput(port & 0x01, value, cycles);
			break;
		}
		case 0xA8: // set slot configuration
		{
			// Takes effect for the very next memory access, because getDevice reads this field on
			// every call.
			primarySlotRegister = value;
			break;
		}
		case 0xAA: // keyboard / cassette multiplexing
		{
			// Only the low four bits pick the keyboard row. The whole byte is kept for later
			// single-bit updates.
			keyboard.setSelectedLine(value & 0x0F);
			ppiRegisterC = value;
			break;
		}
		case 0xAB: // PPI command register
		{
			// Bits 1-3 pick a bit of register C and bit 0 gives its new value. Example: 0x0F sets
			// bit 7. The change is written back through port 0xAA, so listeners see both port
			// writes.
			setRegisterCbitValue((value >> 1) & 0x07, value & 0x01, cycles);
			break;
		}
		case 0xB4: // RTC
		case 0xB5:
		{
			rtc.writeByte(port & 0x01, value);
			break;
		}
		case 0xC0: // MSX AUDIO
		case 0xC1: // MSX AUDIO
		{
			if (msxAudio != null) {
				msxAudio.processInput(port & 0x01, value, cycles);
			}
			break;
		}
		case 0xFC: // RAM mapper registers
		case 0xFD:
		case 0xFE:
		case 0xFF:
		{
			ramMapper.writeMemoryMapperRegister(port - 0xFC, value);
			break;
		}
		default:
			System.out.println(Integer.toHexString(port) + " <-- " + Integer.toHexString(value));
			break;
		}
	}

	private void setRegisterCbitValue(final int index, final int bitValue, int cycles) {
		// Goes through writePort so the keyboard row selection is updated exactly as for a direct
		// write to 0xAA.
		writePort(0xAA, (ppiRegisterC & (~(1 << index))) | (bitValue << index), cycles);
	}

	public void setBIOS(String filename) {
		// Only stores the path. The file is read when insertCartridge builds the BIOS device.
		if (filename == null) {
			filename = new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_msx1.rom").getAbsolutePath();
		}
		biosFile = new File(filename);
	}

	public void setDiskROM(final String filename) {
		try {
			// If loading fails, the exception is printed and the previously loaded disk ROM stays
			// in place.
			diskROM = (filename != null) ? new DiskRom(new File(filename), null) : null;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getMemoryLength() {
		return 0x10000;
	}

	@Override
	public int readByte(int ad, int cycles) {
		final MSXDevice device = getDevice(ad);
		
		// Runs once per reset, when the CPU first fetches an opcode from a slot whose device is
		// itself the cartridge (not one inside an expanded slot). For DI, LD SP,nn and LD A,n, PC
		// is moved back by the instruction's length of 1, 3 or 2 bytes.
		if (!cartridgeEnabled && device instanceof MSXCartridge && ad == getPrevPC()) {
			// first instruction fetched from the cartridge: rewind PC to the start of the instruction
			final int ins = getByte(ad);
			if (ins == 0xF3) { // DI
				cpu.setRegValue(7, cpu.getPC() - 1); // PC
			}
			else if (ins == 0x31) { // LD SP, **
				cpu.setRegValue(7, cpu.getPC() - 3); // PC
			}
			else if (ins == 0x3E) { // LD A, *
				cpu.setRegValue(7, cpu.getPC() - 2); // PC
			}
			cartridgeEnabled = true;
		}

		final int value = device.readByte(ad, cycles);
		// SRAM reads are logged with the offset inside the 16 KB page as details.
		if (isSRAMaddress(ad)) {
			addEvent(MSXEventTypes.SRAM, value, -1, (228 - vdp.getTimer() + cycles) * 3 / 2, ad & 0x3FFF);
		}
		return value;
	}

	@Override
	public void writeByte(int ad, int value, int cycles) {
		if (eventModel != null && isSRAMaddress(ad)) {
			// The old value is read from the device directly, not through readByte, so this write
			// does not also produce an SRAM read event.
			addEvent(MSXEventTypes.SRAM, getDevice(ad).readByte(ad, cycles), value, (228 - vdp.getTimer() + cycles) * 3 / 2, ad & 0x3FFF);
		}
		getDevice(ad).writeByte(ad, value, cycles);
	}
	
	private int getSlot(final int bank) {
		// Example: primary register 0xF0 and page 3 give (0xF0 >> 6) & 3 = 3.
		return (primarySlotRegister >> (bank * 2)) & 3;
	}

	private int getSecondarySlot(final int bank) {
		final MSXDevice device = devices[getSlot(bank)];
		// Slots that are not expanded always report secondary slot 0.
		return (device instanceof ExpandedSlot) ? ((ExpandedSlot)device).getSlot(bank) : 0;
	}
	
	private MSXDevice getDevice(final int ad) {
		// The returned device may be an ExpandedSlot, which dispatches further by itself.
		return devices[getSlot(ad >> 14)];
	}

	public void setMSXAudio(final MSXAudioMidiInterface msxAudio) {
		this.msxAudio = msxAudio;
	}
	
	@Override
	public void plugInInputDevice(int plugIn, InputDevice inputDevice) {
		// Only MSXKeyboard is accepted, and it becomes the single keyboard. Any other device
		// throws IllegalArgumentException.
		if (inputDevice instanceof MSXKeyboard) {
			this.keyboard = (MSXKeyboard) inputDevice;
		}
		else {
			throw new IllegalArgumentException(inputDevice + " is not compatible with " + getClass().getSimpleName());
		}
	}

	@Override
	public void insertCartridge(final Cartridge cartridge) {
		// Falls back to the bundled BIOS when no BIOS was set or the set file does not exist.
		if (biosFile == null || !biosFile.exists()) {
			// BIOS file is missing
			biosFile = new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_msx1.rom");
		}

		// Assigned before any setup because setupMSX2 inspects this cartridge's ROM to decide what
		// goes into slot 2.
		this.cartridge = (MSXCartridge)cartridge;
		
		if (cartridge instanceof MSXDisk) {
			// insert disk
			if (diskROM != null) {
				diskROM.insertDisk(0, (MSXDisk)cartridge);
			}

			try {
				final File msx2parent = ((MSXDisk)cartridge).getMSX2parent();
				if (msx2parent != null) {
					// The MSX2 layout is used when the disk names a parent directory. Whether
					// MSXDOS2.ROM exists there decides whether the patched CPU and BIOS are used.
					setupMSX2(msx2parent, new File(msx2parent, "MSXDOS2.ROM").exists());
				}
				else {
					setupMSX1();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			// insert ROM
			this.cartridge.setSCC(scc);
			
			final File msxDir = new File(Emulicious.getHomeDirectory(), "MSX");
			if (new File(msxDir, "MSX2.ROM").exists()) {
				// MSX2
				try {
					// Uses the MSX2 layout whenever MSX2.ROM is in the home MSX directory. The
					// cartridge replaces the SCC device in slot 1 afterwards. Slot 2 may still
					// refer to that SCC device, because it was copied from slot 1 before the
					// replacement.
					setupMSX2(msxDir, false);
					devices[1] = this.cartridge;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				// MSX 1
				try {
					// The plain MSX1 layout is BIOS in slot 0, cartridge in slot 1 and RAM mapper
					// in slot 3. Slot 2 keeps whatever it held before.
					devices[0] = new Bios(biosFile);
					devices[1] = this.cartridge;
					devices[3] = ramMapper;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Resets after the slots are filled, so every new device is reset. This also sets the
		// primary slot register to 0, putting every page on slot 0.
		reset();
	}

	public void insertDisk(final int drive, final String filename) {
		if (diskROM != null) {
			try {
				// Does nothing when no disk ROM is loaded. A null filename empties the drive.
				diskROM.insertDisk(drive, (filename != null) ? new MSXDisk(new File(filename)) : null);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setupMSX1() throws IOException {
		vdp.setV9938mode(true);
		
		// setup MSX 1 slots
		devices[0] = new PatchedBios(biosFile);
		// Slot 3 becomes an ExpandedSlot built from the disk ROM and the RAM mapper.
		devices[3] = new ExpandedSlot(null, diskROM, ramMapper, null);
	}

	private void setupMSX2(final File dir, final boolean msxDos2available) throws IOException {
		Bios bios, extBios;
		
		vdp.setV9938mode(true);

		if (msxDos2available) {
			// This timing table charges cycles only for unprefixed HALT (100 times its usual
			// cost), the conditional JP cc,nn opcodes and RST 38h. Every other instruction costs 0
			// cycles.
			cpu = new Z80(new MSXZ80Info() {
				@Override
				public int getMinCycles(int opcode, int table) {
					if (table == 0) {
						// only unprefixed opcodes consume cycles
						if (opcode == 0x76) { // HALT
							return 100 * super.getMinCycles(opcode, table);
						}
						else if ((opcode & 0xC7) == 0xC2) { // JP
							return super.getMinCycles(opcode, table);
						}
						else if (opcode == 0xFF) { // RST $38
							return super.getMinCycles(opcode, table);
						}
					}
					return 0;
				}
			}, this, this);
			
			// Each patch first checks that the ROM holds the expected opcode at its address, so an
			// image without those bytes reads unchanged. Every read also sets cartridgeEnabled.
			bios = new Bios(new File(dir, "MSX2.ROM")) {
				@Override
				public int readByte(final int address, int cycles) {
					cartridgeEnabled = true;
					if ((address == 0x0D6E || address == 0x0D6F || address == 0x0D70) && super.readByte(0x0D6E, cycles) == 0xCD) {
						// replace the call at 0x0D6E and load A from 0xFCAF
						if (address == 0x0D6E) {
							return 0x76; // HALT
						}
						int a = MSX.this.readByte(0xFCAF, cycles);
						int af = cpu.getRegisterValue(3);
						cpu.setRegValue(3, a << 8 | (af & 0xFF));
						return super.readByte(0x0B51 + address - 0x0D6F, cycles);
					}
					else if ((address == 0x7BC4 || address == 0x7BC5) && super.readByte(0x7BC4, cycles) == 0x20) {
						// skip the JR NZ at 0x7BC4
						return 0;
					}
					else if ((address == 0x7FF8 || address == 0x7FF9) && super.readByte(0x7FF8, cycles) == 0x30) {
						// skip the JR NC at 0x7FF8
						return 0;
					}
					else {
						return super.readByte(address, cycles);
					}
				}
			};

			// Maps 16 KB, so addresses anywhere in the page fold onto image bytes 0x0000-0x3FFF.
			extBios = new Bios(new File(dir, "MSX2EXT.ROM"), 0, 0x4000) {
				@Override
				public int readByte(int address, int cycles) {
					if ((address == 0x2ABE || address == 0x2ABF) && super.readByte(0x2ABE, cycles) == 0x20) {
						// skip the JR NZ at 0x2ABE
						return 0;
					}
					// Fills VRAM in one step from HL (start), BC (count) and A (value), then
					// returns RET. Example: HL=0x1800, BC=0x300, A=0x20 fills 0x1800-0x1AFF. The
					// fill writes the array directly.
					if (address == 0x0977 && super.readByte(0x0978, cycles) == 0xCD && super.readByte(0x0979, cycles) == 0xE3 && super.readByte(0x097A, cycles) == 0x08) {
						// fill VRAM directly and return
						final int hl = cpu.getRegisterValue(2);
						final int bc = cpu.getRegisterValue(0);
						final int a = cpu.getRegisterValue(3) >> 8;
						Arrays.fill(getVRAM(), hl, hl + bc, a);
						return 0xC9;
					}

					if ((address == 0x041D || address == 0x041E || address == 0x041F || address == 0x0420) && super.readByte(0x041D, cycles) == 0x20) {
						// replace the loop at 0x041D with NOPs
						return 0;
					}

					// Applies only when 0x1036-0x1038 hold CD 8B 29. Flag 6 is bit 6 of F, the Z80
					// zero flag.
					if (super.readByte(0x1036, cycles) == 0xCD && super.readByte(0x1037, cycles) == 0x8B && super.readByte(0x1038, cycles) == 0x29) {
						if (address == 0x1039) {
							address = address + 1 - 1;
						}
						if (address == 0x103B || address == 0x103C) { // sync CPU with VDP to have flag set
							if (address == 0x103B && !isFlagSet(6)) {
								vdp.update((313 - vdp.getLine()) * 228);
							}
							return 0x00; // NOP
						}
						else if (address == 0x1044 || address == 0x1045) { // sync CPU with VDP to have flag reset again instead
							if (address == 0x1044 && isFlagSet(6)) {
								vdp.update((192 - vdp.getLine()) * 228);
							}
							return 0x00; // NOP
						}
					}

					return super.readByte(address, cycles);
				}
			};
		}
		else {
			bios = new Bios(new File(dir, "MSX2.ROM"));
			extBios = new Bios(new File(dir, "MSX2EXT.ROM"), 0, 0x4000);
		}

		// setup MSX 2 slots
		devices[0] = bios;
		// Slot 1 forwards every access to the SCC chip.
		devices[1] = new MSXDevice() {

			@Override
			public int readByte(int address, int cycles) {
				return scc.readByte(address, cycles);
			}

			@Override
			public void writeByte(int address, int value, int cycles) {
				scc.writeByte(address, value, cycles);
			}

			@Override
			public int getByte(int address) {
				return readByte(address, 0);
			}

			@Override
			public void reset() {
				// do nothing
			}
		};
		
		final File msxdos2 = new File(dir, "MSXDOS2.ROM");
		// MSXDOS2 goes into slot 2 unless the cartridge ROM has 'M' and 'B' at bytes 3 and 4. A
		// ROM shorter than 5 bytes also gets MSXDOS2. Needs the cartridge field to be set.
		if (msxdos2.exists() && (cartridge.getRom().length < 5 || cartridge.getRom()[3] != 'M' || cartridge.getRom()[4] != 'B')) {
			devices[2] = new MSXDOS2(msxdos2);
		}
		else {
			devices[2] = devices[1]; // SCC
		}
		final File fmpac = new File(dir, "FMPAC.ROM");
		// FM-PAC is optional. When FMPAC.ROM exists, the device drives the shared YM2413.
		MSXFmPac msxFmPac = fmpac.exists() ? new MSXFmPac(fmpac, fm) : null;
		
		devices[3] = new ExpandedSlot(extBios, diskROM, ramMapper, msxFmPac);
	}

	public int[] getDiskMemory() {
		// Disk memory is only available while a disk is the inserted cartridge and a disk ROM is
		// loaded.
		if (diskROM != null && cartridge instanceof MSXDisk) {
			return diskROM.getDiskMemory();
		}
		return null;
	}

	@Override
	public void ejectCartridge() {
		if (cartridge != null) {
			// Only the cartridge field is cleared. The slot array still refers to the device until
			// shutdown or the next insertCartridge.
			cartridge.eject();
		}
		cartridge = null;
	}

	@Override
	public void shutdown() {
		ejectCartridge();
		// clear all slots
		Arrays.fill(devices, ExpandedSlot.EMPTY);
		// remove disk rom
		diskROM = null;
	}

	@Override
	public boolean isCartridgeEnabled() {
		return cartridgeEnabled;
	}

	@Override
	public boolean isBiosEnabled() {
		return true;
	}

	@Override
	public void reset() {
		// The chips are reset first, then the cartridge, then every slot device (empty ones
		// included), and finally the source tracking and the slot register. RAM contents are kept.
		ppiRegisterC = 0;
		cpu.reset();
		vdp.reset();
		psg.reset();
		psgSN.reset();
		fm.reset();
		cartridgeEnabled = false;
		if (cartridge != null) {
			cartridge.reset();
		}
		for (MSXDevice device : devices) {
			device.reset();
		}

		ramSource = -1;
		ramSources.clear();
		vramSources.clear();
		primarySlotRegister = 0;
	}

	@Override
	public int execute(int cycles) {
		do {
			// advance CPU
			final int cyclesUsed = cpu.execute(Math.min(cycles, vdp.getTimer()));
			cycles -= cyclesUsed;
			vdp.update(cyclesUsed); // hand over number of passed Z80 cycles
			psg.update(cyclesUsed);
			psgSN.update(cyclesUsed);
			scc.update(cyclesUsed);
			fm.update(cyclesUsed);
		}
		while (cycles > 0);
		// The loop always runs at least once. The last instruction can overrun, so the result is 0
		// or below. Example: asking for 300 cycles when the final instruction ends 3 cycles late
		// returns -3.
		return cycles; // negative count possible
	}

	@Override
	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	@Override
	public int getCyclesPerFrame() {
		return vdp.getCyclesPerFrame();
	}

	@Override
	public void uninitializeMemory(final int value) {
		final int[] vram = vdp.getVRAM();
		final int[] cram = vdp.getCRAM();
		
		// Any value outside 0-255 fills RAM, VRAM and CRAM with random bytes. Otherwise all three
		// are filled with that value. RamMapper's written flags are not changed.
		if (value < 0 || value >= 0x100) {
			final Random rnd = new Random();
			for (int i = 0; i < ram.length; i++) {
				ram[i] = rnd.nextInt(256);
			}
			for (int i = 0; i < vram.length; i++) {
				vram[i] = rnd.nextInt(256);
			}
			for (int i = 0; i < cram.length; i++) {
				cram[i] = rnd.nextInt(256);
			}
		}
		else {
			Arrays.fill(ram, value);
			Arrays.fill(vram, value);
			Arrays.fill(cram, value);
		}
	}

	@Override
	public int[] getRAM() {
		return ram;
	}

	@Override
	public int[] getSRAM() {
		return cartridge != null ? cartridge.getSRAM() : new int[0];
	}

	@Override
	public int[] getVRAM() {
		return vdp.getVRAM();
	}
	
	public int getNumberOfVdpRegisters() {
		// A V9938 reports 47 registers and a TMS9918A-compatible mode reports 8.
		return vdp.isV9938mode() ? 47 : 8;
	}

	/**
	 * @return 1 or 2 (palettes are 1 or 2 bytes wide)
	 */
	private int calcNumberOfBytesPerPaletteEntry() {
		// n is the number of levels per color component. Example: maximum intensity 7 gives 8^3 =
		// 512 colors, which needs 2 bytes, while 3 gives 64, which fits in 1.
		final int n = vdp.getColorMaxIntensity() + 1;
		return (n * n * n < 256) ? 1 : 2;
	}
	
	@Override
	public int getNumberOfPaletteBytes() {
		return getNumberOfPaletteEntries() * calcNumberOfBytesPerPaletteEntry();
	}

	@Override
	public int getNumberOfPaletteEntries() {
		return vdp.getCRAM().length;
	}

	@Override
	public int getPaletteByte(final int index) {
		final int b = calcNumberOfBytesPerPaletteEntry();
		// Bytes are numbered little-endian within each entry. Example: with 2 bytes per entry,
		// index 5 is bits 8-15 of CRAM entry 2.
		return (vdp.getCRAM()[index / b] >> (8 * (index % b))) & 0xFF;
	}

	@Override
	public void setPaletteByte(final int index, final int value) {
		final int b = calcNumberOfBytesPerPaletteEntry();
		final int mask = 0xFF << (8 * (index % b));
		// Clears only the addressed byte of the entry before merging in the new value.
		vdp.getCRAM()[index / b] = (vdp.getCRAM()[index / b] & ~mask) | value << (8 * (index % b));
	}

	@Override
	public String getPaletteName(int index) {
		return null;
	}

	@Override
	public void setAddress(int adr, int bank) {
		// Disk code runs from RAM. The RAM address loaded from the disk offset has its top two
		// bits flipped, so 0xD234 becomes PC 0x1234.
		if (cartridge instanceof MSXDisk) {
			// disk contents are executed from RAM
			setRegValue(7, getRamRomMap().toRamAddress(adr) ^ 0xC000); // PC
		}
		else {
			if (bank == 3) {
				setRegValue(7, adr); // PC
			}
			else if (bank == 2) {
				// The cartridge bank is switched so the address becomes visible in that page.
				// Example: adr 0x12345 with bank 2 selects bank 4 and sets PC to 0xA345.
				cartridge.setBank2(adr / 0x4000);
				setRegValue(7, 0x8000 | (adr & 0x3FFF)); // PC
			}
			else if (bank == 1) {
				cartridge.setBank1(adr / 0x4000);
				setRegValue(7, 0x4000 | (adr & 0x3FFF)); // PC
			}
			else if (bank == 0) {
				setRegValue(7, adr & 0x3FFF); // PC
			}
		}
	}

	@Override
	public int getPrevPC() {
		return cpu.getPrevPC();
	}

	@Override
	public int getPC() {
		return cpu.getPC();
	}

	@Override
	public int getSP() {
		return cpu.getSP();
	}

	@Override
	public int getReturnAddress() {
		// Scans up to 16 bytes upward from SP's offset within its page, reading words straight
		// from the RAM array. Words below 0xC000 are mapped through the cartridge. The first one
		// preceded by RST n (other than RST 38h), or by CALL or CALL cc three bytes earlier, is
		// returned as a ROM address. -1 means none was found. Needs a cartridge.
		for (int sp = getSP() & 0x3FFF; sp + 1 < ram.length && (sp & 0x3FFF) >= (getSP() & 0x3FFF) && sp - (getSP() & 0x3FFF) < 16; sp++) {
			final int addr = (ram[sp + 1] << 8) | ram[sp];
			if (addr < 0xC000) {
				final int mappedAddress = cartridge.mapAddress(addr);
				if (mappedAddress >= 1 && mappedAddress < cartridge.getRom().length && (cartridge.readByte(addr - 1, 0) & 0xC7) == 0xC7 // RST n
						&& cartridge.readByte(addr - 1, 0) != 0xFF) { // do not show RST 38h
					return mappedAddress;
				}
				if (mappedAddress >= 3 && mappedAddress < cartridge.getRom().length && (cartridge.readByte(addr - 3, 0) == 0xCD || (cartridge.readByte(addr - 3, 0) & 0xC7) == 0xC4)) { // CALL nnnn / CALL cc, nnnn
					return mappedAddress;
				}
			}
		}
		return -1;
	}

	@Override
	public int getVirtualAddress() {
		final int a = getPC();
		// device type (bit 20) | secondary slot (bits 18-19) | slot (bits 16-17) | address
		final int bank = a >> 14;
		final int slot = getSlot(bank);
		final MSXDevice device = getDevice(a);
		final int secondarySlot = getSecondarySlot(bank);
		return ((((device instanceof ExpandedSlot ? ((ExpandedSlot)device).getDevice(a) : device) instanceof MSXCartridge) ? 0 : 0) << 20)
		                        | (secondarySlot << 18) | (slot << 16) | a;
	}
	
	@Override
	public int getROMsize() {
		// With a disk as the cartridge, the size covers both drives as laid out by getDiskMemory.
		if (diskROM != null && cartridge instanceof MSXDisk) {
			return diskROM.getDisksSize();
		}
		return cartridge.getRom().length;
	}

	public int getByte(final int ad, final int bank) {
		// The area is classified from the current slot mapping, and the address is then mapped
		// with the given bank number.
		if (isROMaddress(ad)) {
			return cartridge.getRom()[mapAddress(ad, bank)];
		}
		else if (isRAMaddress(ad)) {
			return ram[mapAddress(ad, bank)];
		}
		else if (isSRAMaddress(ad)) {
			return cartridge.getSRAM()[mapAddress(ad, bank)];
		}
		else {
			return 0xFF;
		}
	}
	
	@Override
	public int getByte(final int ad) {
		// Reads through the device's getByte, so no events or error checks occur.
		return getDevice(ad).getByte(ad);
	}

	@Override
	public void setByte(final int ad, final int value) {
		// Bypasses this class's writeByte, so no SRAM event is logged here. The device's own
		// writeByte still records its events.
		getDevice(ad).writeByte(ad, value, 0);
	}

	@Override
	public String getMemoryName(final int ad) {
		// Gives a name only to addresses that are multiples of 16. The number is the page, not the
		// slot: 0x4010 gives "Slot 1".
		return (ad & 0xF) == 0 ? ("Slot " + (ad >> 14)) : null;
	}

	@Override
	public void setMemoryAt(final int ad, final int[] values) {
		// The start is masked into the 2 MB array and the copy stops at its end. Example: start
		// 0x1FFFF8 with 16 values copies 8.
		System.arraycopy(values, 0, ram, ad & (ram.length-1), Math.min(ram.length - (ad & (ram.length-1)), values.length));
	}

	@Override
	public String[] getRegisterNames() {
		return cpu.getRegisterNames();
	}

	@Override
	public int indexOfPC() {
		return cpu.indexOfPC();
	}

	@Override
	public int getRegisterValue(int index) {
		return cpu.getRegisterValue(index);
	}

	@Override
	public int getVRAMaddress() {
		return vdp.getAddress();
	}

	@Override
	public boolean isAdditionalRegister(int index) {
		return cpu.isAdditionalRegister(index);
	}

	@Override
	public String getAdditionalRegisterName(int index) {
		// Indices 0-3 use CPU registers 8-11. Indices 4-7 are R, I, the VRAM address and the
		// current line.
		if (index < 4) {
			return cpu.getRegisterNames()[8 + index];
		}
		index -= 4;
		return (index < ADDITIONAL_REGISTER_NAMES.length) ? ADDITIONAL_REGISTER_NAMES[index] : null;
	}

	@Override
	public int getAdditionalRegisterValue(int index) {
		if (index < 4) {
			return cpu.getRegisterValue(8 + index);
		}
		else {
			index -= 4;
			switch (index) {
				case 0: return cpu.getRegisterValue(12); // R
				case 1: return cpu.getRegisterValue(13); // I
				case 2: return getVRAMaddress();
				case 3: return vdp.getLine();
				default: return 0;
			}
		}
	}

	@Override
	public int getAdditionalRegisterSize(int index) {
		if (index < 4) {
			return 2;
		}
		index -= 4;
		switch (index) {
			case 0: return 1;
			case 1: return 1;
			case 2: return 2;
			// The line entry reports size 0. Indices past 7 report -1.
			case 3: return 0;
		}
		return -1;
	}

	@Override
	public boolean hasSRAM() {
		if (cartridge != null && cartridge.hasSRAM()) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isROMaddress(final int ad) {
		return isROMaddress(ad, false);
	}

	@Override
	public boolean isROMaddress(int ad, boolean lowMemory) {
		// Disk contents never count as ROM. With lowMemory, every address below 0xC000 counts as
		// ROM as well.
		if (cartridge instanceof MSXDisk) {
			return false;
		}
		if ((getDevice(ad) == cartridge && cartridge.isROMaddress(ad)) || (lowMemory && (ad < 0xC000))) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean isRAMaddress(final int ad) {
		return isRAMaddress(getDevice(ad), ad);
	}

	/**
	 * An expanded slot answers for its current sub-slot. A plain slot is RAM only when it holds
	 * the RamMapper itself.
	 */
	private static boolean isRAMaddress(final MSXDevice device, final int ad) {
		if (device instanceof ExpandedSlot) {
			return ((ExpandedSlot)device).isRAMaddress(ad);
		}
		else {
			return (device instanceof RamMapper);
		}
	}
	
	@Override
	public boolean isSRAMaddress(final int ad) {
		if (cartridge instanceof MSXDisk) {
			return false;
		}
		if (getDevice(ad) == cartridge && cartridge.isSRAMaddress(ad)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isVRAMaddress(final int ad) {
		return false;
	}

	@Override
	public int mapAddress(final int ad) {
		// RAM is checked first, then cartridge ROM. Anything else is returned unmapped.
		if (isRAMaddress(ad)) {
			return ramMapper.mapAddress(ad);
		}
		else if (isROMaddress(ad)) {
			return cartridge.mapAddress(ad);
		}
		return ad;
	}
	
	@Override
	public int mapAddress(final int ad, final int bank) {
		if (isRAMaddress(ad)) {
			return ramMapper.mapAddress(ad, bank);
		}
		else if (isROMaddress(ad)) {
			return cartridge.mapAddress(ad, bank);
		}
		return ad;
	}
	
	@Override
	public int mapAddress(final int ad, final int bank, final boolean lowMemory) {
		if (isRAMaddress(ad)) {
			return ramMapper.mapAddress(ad, bank);
		}
		else if (isROMaddress(ad, lowMemory)) {
			return cartridge.mapAddress(ad, bank);
		}
		return ad;
	}
	
	@Override
	public void setRegValue(int index, int value) {
		cpu.setRegValue(index, value);
	}
	
	@Override
	public void setAdditionalRegValue(int index, int value) {
		if (index < 4) {
			cpu.setRegValue(8 + index, value);
		}
		else {
			index -= 4;
			switch (index) {
				case 0: cpu.setRegValue(12, value); break; // R
				case 1: cpu.setRegValue(13, value); break; // I
			}
		}
	}

	@Override
	public String getAdditionalRegisterDescription(int index) {
		return null;
	}

	@Override
	public String[] getFlagNames() {
		return cpu.getFlagNames();
	}

	@Override
	public boolean isFlagSet(int index) {
		return cpu.isFlagSet(index);
	}

	@Override
	public void setFlagSet(int index, boolean value) {
		// The flag index is a bit of F, the low byte of AF. Index 6, for example, is the zero flag
		// 0x40.
		int f = cpu.getRegisterValue(3); // AF
		
		if (!value) {
			f = f & ~(1 << index); 
		}
		else {	
			f = f | (1 << index);
		}
		cpu.setRegValue(3, f);
	}

	@Override
	public int getNumberOfPorts() {
		return 256;
	}
	
	@Override
	public int getPortExtension() {
		return 0;
	}

	@Override
	public int getRAMlength() {
		return ram.length;
	}

	@Override
	public int getStackStart() {
		return mapAddress(getSP() & ~(getStackLength() - 1));
	}
	
	@Override
	public int getStackLength() {
		return 0x4000;
	}

	@Override
	public int getRAMvalue(final int ad) {
		return ram[ad & (ram.length - 1)];
	}
	
	@Override
	public int getBank0() {
		return cartridge.getBank0();
	}

	@Override
	public int getBank1() {
		return cartridge.getBank1();
	}

	@Override
	public int getBank2() {
		return cartridge.getBank2();
	}

	@Override
	public boolean isSRAMenabled() {
		return cartridge.isSRAMenabled();
	}

	@Override
	public int getSRAMbank() {
		return cartridge.getSRAMbank();
	}

	@Override
	public int getScanline() {
		return vdp.getLine();
	}

	@Override
	public boolean isHalted() {
		return cpu.isHalted();
	}

	@Override
	public boolean isVBlank() {
		if (vdp.getLine() >= vdp.getScreenHeight()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isInterruptsEnabled() {
		return cpu.isInterruptsEnabled();
	}

	@Override
	public boolean isInterruptAddress(int ad) {
		if (ad == 0x38) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConditionMet(int index) {
		// The indices are the Z80 conditions NZ, Z, NC, C, PO, PE, P and M, tested on the zero
		// (0x40), carry (0x01), parity/overflow (0x04) and sign (0x80) bits. Index 8 is true when
		// B is above 1.
		final int f = cpu.getRegisterValue(3); // AF
		switch (index) {
			case 0: if ((f & 0x40) == 0) return true; return false;
			case 1: if ((f & 0x40) != 0) return true; return false;
			case 2: if ((f & 0x01) == 0) return true; return false;
			case 3: if ((f & 0x01) != 0) return true; return false;
			case 4: if ((f & 0x04) == 0) return true; return false;
			case 5: if ((f & 0x04) != 0) return true; return false;
			case 6: if ((f & 0x80) == 0) return true; return false;
			case 7: if ((f & 0x80) != 0) return true; return false;
			case 8: if ((cpu.getRegisterValue(0) >> 8) > 1) return true; return false; // B
		}
		return false;
	}

	@Override
	public boolean canStepOver() {
		final int op = getByte(getPC());
		// JR e, JP nn, RET, JP (HL) and the ED 45-family returns never fall through to the next
		// instruction, so they cannot be stepped over.
		if (op == 0x18 || op == 0xC3 || op == 0xC9 || op == 0xE9 || (op == 0xED && (getByte(getPC() + 1) & 0xC7) == 0x45)) {
			return false;
		}
		return true;
	}

	@Override
	public RamRomMap getRamRomMap() {
		return ramRomMap;
	}

	@Override
	public int[] getErrorCodes() {
		return ERROR_CODES;
	}

	@Override
	public int getNumberOfAdditionalMemoryLocations() {
		return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
	}

	@Override
	public String getAdditionalMemoryLocationName(int index) {
		return ADDITIONAL_MEMORY_LOCATION_NAMES[index];
	}

	@Override
	public String getAdditionalMemoryLocationAt(int index) {
		return null;
	}

	@Override
	public boolean isAdditionalMemoryLocationMemoryMapped(final String name) {
		return false;
	}

	@Override
	public String cpuAddressToString(final int cpuAddress) {
		final int bank = cpuAddress >> 14;
		final int slot = getSlot(bank);
		final int secondarySlot = getSecondarySlot(bank);
		// Example: with primary register 0xF0 and secondary slot 0, address 0xC000 prints as
		// "3:0:C000".
		return String.format("%X:%X:%04X", slot, secondarySlot, cpuAddress);
	}

	@Override
	public String virtualAddressToString(final int virtualAddress) {
		return String.format("%X:%X:%04X", (virtualAddress >> 16) & 3, (virtualAddress >> 18) & 3, virtualAddress & 0xFFFF);
	}

	@Override
	public String romAddressToString(final int romAddress) {
		// Uses five hex digits once the ROM is larger than 64 KB.
		return String.format((cartridge.getRom().length > 0x10000) ? "%05X" : "%04X", romAddress);
	}

	@Override
	public String ramAddressToString(final int ramAddress) {
		// Prints segment:offset. Example: 0x1D234 gives "07:1234".
		return String.format("%02X:%04X", ramAddress / 0x4000, ramAddress & 0x3FFF);
	}

	@Override
	public String vramAddressToString(final int vramAddress) {
		return String.format("%04X", vramAddress);
	}

	@Override
	public String sramAddressToString(final int sramAddress) {
		// Adds a bank prefix only when the SRAM is larger than one 16 KB page.
		return (getSRAM().length > 0x4000) ? String.format("%X:%04X", sramAddress / 0x4000, sramAddress & 0x3FFF) : String.format("%04X", sramAddress);
	}

	@Override
	public String palAddressToString(final int palAddress) {
		return "PAL" + palAddress;
	}

	@Override
	public boolean isRamInitialized(int ramAddress) {
		return ramMapper.isInitialized(ramAddress);
	}

	@Override
	public boolean isVramInitialized(int vramAddress) {
		return true;
	}

	@Override
	public boolean isSramInitialized(int sramAddress) {
		return true;
	}

	@Override
	public boolean isCpuMemoryInitialized(final int cpuAddress) {
		// Only RAM is actually tracked. isVRAMaddress is always false, and SRAM and other areas
		// always count as initialized.
		if (isRAMaddress(cpuAddress)) {
			return isRamInitialized(mapAddress(cpuAddress));
        }
		else if (isVRAMaddress(cpuAddress)) {
			return isVramInitialized(mapAddress(cpuAddress));
		}
        else if (isSRAMaddress(cpuAddress)) {
			return isSramInitialized(mapAddress(cpuAddress));
		}
		else {
			return true;
		}
	}

	@Override
	public boolean isPaletteInitialized(final int position) {
		return true;
	}

	@Override
	public EventModel createEventModel() {
		// Created once, on the first call. Until then every addEvent call is dropped.
		if (eventModel == null) {
			final MSXEventTypes[] eventTypes = MSXEventTypes.values();
			final String[][] bitLabels = new String[][] {
				new String[] { "External video input", "Mode M3", "Mode M4", "Mode M5", "H-Blank Interrupt Enable", "Light pen/mouse on", "DiGitize mode" },
				new String[] { "Sprite zoom", "Sprite size", "Unused", "Mode M2", "Mode M1", "V-Blank Interrupt Enable", "Screen output control", "VRAM size control" }
			};
			// MSX and MSX 2 video modes contain limited set of bits
			if (!vdp.isV9938mode()) {
				bitLabels[0] = Arrays.copyOf(bitLabels[0], 2);
				bitLabels[1] = Arrays.copyOf(bitLabels[1], 7);
			}
			eventModel = new AbstractArrayListEventModel(eventTypes) {

				@Override
				protected String pcToString(final int pc) {
					return virtualAddressToString(pc).trim();
				}

				@Override
				protected String getDetails(final Event event) {
					// Event types are stored as ordinals of MSXEventTypes.
					if (event.getType() >= eventTypes.length) {
						return null;
					}
					switch (eventTypes[event.getType()]) {
					case VDP0:
						final int diff = event.getNewValue() ^ event.getOldValue();
						// The mode bits in register 0 are 0x0E on a V9938 and 0x02 otherwise. The
						// remaining changed bits are listed with their labels. Example: V9938, old
						// 0x00, new 0x12 gives the mode name plus "H-Blank Interrupt Enable
						// Enabled".
						final boolean modeChanged = (diff & (vdp.isV9938mode() ? 0x0E : 0x02)) != 0;
						final int diffFlags = diff & ~(vdp.isV9938mode() ? 0x0E : 0x02);
						final StringBuilder sb0 = new StringBuilder();
						if (modeChanged) {
							sb0.append("Mode: " + vdp.getModeName(event.getDetailsData()));
						}
						int j0 = 1;
						for (int i0 = 0; i0 < bitLabels[0].length; i0++) {
							if ((diffFlags & j0) != 0) {
								if (sb0.length() > 0) {
									sb0.append(", ");
								}
								sb0.append(bitLabels[0][i0]).append(' ').append(((event.getNewValue() & j0) != 0) ? "Enabled" : "Disabled");
							}
							j0 <<= 1;
						}
						return sb0.toString();
					case VDP1:
						final int diff1 = event.getNewValue() ^ event.getOldValue();
						// Bits 3-4 of register 1 are mode bits. Every other changed bit is listed
						// by label.
						final boolean modeChanged1 = (diff1 & 0x18) != 0;
						final int diffFlags1 = diff1 & ~0x18;
						final StringBuilder sb1 = new StringBuilder();
						if (modeChanged1) {
							sb1.append("Mode: " + vdp.getModeName(event.getDetailsData()));
						}
						int j1 = 1;
						for (int i1 = 0; i1 < bitLabels[1].length; i1++) {
							if ((diffFlags1 & j1) != 0) {
								if (sb1.length() > 0) {
									sb1.append(", ");
								}
								sb1.append(bitLabels[1][i1]).append(' ').append(((event.getNewValue() & j1) != 0) ? "Enabled" : "Disabled");
							}
							j1 <<= 1;
						}
						return sb1.toString();
					case VDP2:
						return "Name Table Base Address: " + String.format("%04X", event.getDetailsData());
					case VDP3:
					case VDP10:
						return "Color Table Base Address: " + String.format("%04X", event.getDetailsData());
					case VDP4:
						return "Pattern Generator Table Base Address: " + String.format("%04X", event.getDetailsData());
					case VDP5:
					case VDP11:
						return "Sprite Attribute Table Base Address: " + String.format("%04X", event.getDetailsData());
					case VDP6:
						return "Sprite Pattern Generator Table Base Address: " + String.format("%04X", event.getDetailsData());
					case VDP7:
						return "Foreground Color: " + (event.getNewValue() >> 4) + ", Backdrop Color: " + (event.getNewValue() & 0x0F);
					case VDP14:
						return "VDP Address: " + String.format("%04X", event.getDetailsData());
					case VDP15:
						return "Status Register Index: " + event.getNewValue();
					case VDP16:
						return "Palette Index: " + String.format("%01X", event.getNewValue());
					case VDP17:
						return "Register Pointer: " + (event.getNewValue() & 0x3F) + ((event.getNewValue() & 0x80) != 0 ? " (Auto Increment)" : "");
					case VDP18:
						// Each nibble is decoded as a signed 4-bit number. Example: 0xE gives -8 |
						// 6 = -2.
						return "Horizontal Display Adjust: " + (-(event.getNewValue() & 8)|(event.getNewValue() & 7)) + ", "
								+ "Vertical Display Adjust: " + (-((event.getNewValue() >> 4) & 8)|((event.getNewValue() >> 4) & 7));
					case VDP19:
						return "Interrupt Line: " + event.getNewValue();
					case VDP23:
						return "Display Offset: " + event.getNewValue();
					case VDP32:
						return "Source X Low: " + event.getNewValue();
					case VDP33:
						return "Source X High: " + (event.getNewValue() & 1);
					case VDP34:
						return "Source Y Low: " + event.getNewValue();
					case VDP35:
						return "Source Y High: " + (event.getNewValue() & 3);
					case VDP36:
						return "Destination X Low: " + event.getNewValue();
					case VDP37:
						return "Destination X High: " + (event.getNewValue() & 1);
					case VDP38:
						return "Destination Y Low: " + event.getNewValue();
					case VDP39:
						return "Destination Y High: " + (event.getNewValue() & 3);
					case VDP40:
						return "Number of X dots Low: " + event.getNewValue();
					case VDP41:
						return "Number of X dots High: " + (event.getNewValue() & 3);
					case VDP42:
						return "Number of Y dots Low: " + event.getNewValue();
					case VDP43:
						return "Number of Y dots High: " + (event.getNewValue() & 3);
					case VDP44:
						return "Data: " + String.format("%02X", event.getNewValue());
					case VDP45:
						return "Argument: " + String.format("%02X", event.getNewValue());
					case VDP46:
						return "Command: " + String.format("%02X", event.getNewValue());
					case RAM:
						// A negative new value marks a read, as RamMapper.readByte records.
						return event.getNewValue() >= 0 ? "RAM write to " + ramAddressToString(event.getDetailsData()) : "RAM read from " + ramAddressToString(event.getDetailsData());
					case SRAM:
						return event.getNewValue() >= 0 ? "SRAM write to " + sramAddressToString(event.getDetailsData()) : "SRAM read from " + sramAddressToString(event.getDetailsData());
					case VRAM:
						return event.getNewValue() >= 0 ? "VRAM write to " + String.format("%04X", event.getDetailsData() & 0x1FFFF) : "VRAM read from " + String.format("%04X", event.getDetailsData() & 0x1FFFF);
					case CRAM:
						return "CRAM write to " + String.format("%X", event.getDetailsData() & 0x0F);
					case HALT:
						return event.getNewValue() != 0 ? "Halted" : "Unhalted";
					}
					return null;
				}

				@Override
				protected int getCurrentScanline() {
					return MSX.this.getScanline();
				}

				@Override
				protected int getCurrentDot() {
					return (228 - vdp.getTimer()) * 3 / 2;
				}

				@Override
				protected int getCurrentPC() {
					return getVirtualAddress();
				}

				@Override
				public int getBreakpointEventId() {
					return MSXEventTypes.BREAKPOINT.ordinal();
				}

				@Override
				public int getExceptionEventId() {
					return MSXEventTypes.EXCEPTION.ordinal();
				}
			};
		}
		return eventModel;
	}

	protected void handleVdpRegisterEvent(int register, int newValue, int oldValue, int dot) {
		if (eventModel != null) {
			// The register number is used as the ordinal of MSXEventTypes, so register n is logged
			// under the nth event type. Registers past the enum's end are ignored.
			final MSXEventTypes[] eventTypes = MSXEventTypes.values();
			final MSXEventTypes eventType = (register < eventTypes.length) ? eventTypes[register] : null;
			if (eventType != null) {
				switch (eventType) {
				case VDP0:
					// fall through
				case VDP1:
					// For the mode registers, the combined mode bits are stored as details so
					// getDetails can name the mode.
					addEvent(eventType, newValue, oldValue, dot, vdp.getModeBits());
					break;
				case VDP2:
					addEvent(eventType, newValue, oldValue, dot, getScreenMapBaseAddress());
					break;
				case VDP3:
					// fall through
				case VDP10:
					addEvent(eventType, newValue, oldValue, dot, getColorTableAddress());
					break;
				case VDP4:
					addEvent(eventType, newValue, oldValue, dot, getPatternGeneratorTableAddress());
					break;
				case VDP5:
					// fall through
				case VDP11:
					addEvent(eventType, newValue, oldValue, dot, getSpriteAttributeTableAddress());
					break;
				case VDP6:
					addEvent(eventType, newValue, oldValue, dot, getSpritePatternAddress());
					break;
				case VDP14:
					addEvent(eventType, newValue, oldValue, dot, vdp.getAddress());
					break;
				default:
					addEvent(eventType, newValue, oldValue, dot);
				}
			}
		}
	}
	
	protected void addEvent(final MSXEventTypes type) {
		// Old and new values default to -1, taken at the current dot of the line.
		addEvent(type, -1, -1, (228 - vdp.getTimer()) * 3 / 2);
	}

	protected void addEvent(final MSXEventTypes type, final int oldValue, final int newValue, final int dot) {
		addEvent(type, oldValue, newValue, dot, -1);
	}
	
	protected void addEvent(final MSXEventTypes type, final int oldValue, final int newValue, final int dot, final int detailsData) {
		addEvent(type, oldValue, newValue, dot, detailsData, null);
	}
	
	protected void addEvent(final MSXEventTypes type, final int oldValue, final int newValue, final int dot, final int detailsData, String details) {
		// The scanline and virtual PC are captured at the moment of the call.
		if (eventModel != null) {
			eventModel.addEvent(type, dot, getScanline(), getVirtualAddress(), oldValue, newValue, detailsData, details);
		}
	}

	@Override
	public void addDebugEvent(final DebugEvent debugEvent, final String message) {
		switch (debugEvent) {
		case BREAKPOINT:
		{
			addEvent(MSXEventTypes.BREAKPOINT, -1, -1, (228 - vdp.getTimer()) * 3 / 2, -1, message);
			break;
		}
		case EXCEPTION:
		{
			addEvent(MSXEventTypes.EXCEPTION, -1, -1, (228 - vdp.getTimer()) * 3 / 2, -1, message);
			break;
		}
		}
	}
	
	protected void frameFinished() {
		if (eventModel != null) {
			eventModel.finishFrame();
		}
	}

	@Override
	public void setDebugger(DebuggableSystem debugger) {
		// Passing null makes this machine the CPU's memory map again.
		if (debugger == null) {
			debugger = this;
		}
		cpu.setMemoryMap(debugger);
	}

	public void setVdpReg(final int reg, final int value) {
		vdp.setReg(reg, value);
	}
	
	public void setPsgSnReg(final int reg, final int value) {
		psgSN.setReg(reg, value);
	}
	
	public void setFmReg(final int reg, final int value) {
		fm.writeReg(reg, value);
	}
	
	protected void handleVRAMwrite(int ad) {
		// Checks whether the instruction just fetched was ED B3, the Z80 OTIR block output.
		if (getByte(cpu.getPrevPC()) == 0xED && getByte(cpu.getPrevPC() + 1) == 0xB3) {
			// OTIR write to VRAM
			final int source = ramSources.get(mapAddress(cpu.getRegisterValue(2))); // HL
			// Only a known source is recorded. Without one, any earlier VRAM source entry stays
			// unchanged.
			if (source >= 0) {
				vramSources.put(vdp.getAddress(), source);
			}
		}
	}

	public boolean isMSX2() {
		return false;
	}

	public int getScreenMapBaseAddress() {
		return vdp.getScreenMapBaseAddress();
	}

	public int getColorTableAddress() {
		return vdp.getColorTableAddress();
	}

	public int getPatternGeneratorTableAddress() {
		return vdp.getPatternGeneratorTableAddress();
	}

	public int getSpriteAttributeTableAddress() {
		return vdp.getSpriteAttributeTableAddress();
	}

	public int getSpritePatternAddress() {
		return vdp.getSpritePatternAddress();
	}

	// debug messages
	
	private void handleMessage() {
		// Parses a message block at the current PC. The byte at PC+1 is a length and the word at
		// PC+4 is a type. Type 0 means text follows inline at PC+6 and ends at PC+length+2.
		// Example: PC 0x1000, length 10 reads 6 characters from 0x1006 and adds a newline.
		final int retPC = getPC();
		
		final int length = getByte(retPC + 1);
		final int immediateType = getByte(retPC + 4) | (getByte(retPC + 5) << 8);
		int strAddr = retPC + 6;
		int lastAddr = length + retPC + 2;
		String str;
		if (immediateType == 0) {
			// message text follows inline
			final char[] chars = new char[lastAddr - strAddr + 1];
			for (int i = 0; i < chars.length - 1; i++) {
				chars[i] = (char)getByte(strAddr + i);
			}
			chars[chars.length - 1] = '\n';
			str = new String(chars);
		}
		else {
			// message given by address and page
			final int addr = getByte(strAddr + 1) << 8 | getByte(strAddr + 0);
			final int page = getByte(strAddr + 3) << 8 | getByte(strAddr + 2);
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 0x1000; i++) {
				final char c = (char)getByte(addr + i, page);
				if (c == 0) {
					break;
				}
				sb.append(c);
			}
			str = sb.append('\n').toString();
		}
		fireMessageSent(str);
	}

	protected void fireMessageSent(final String message) {
		// Each fire method iterates the current snapshot array, so listeners changed mid-dispatch
		// are only seen next time.
		for (SystemEventListener listener : systemEventListeners) {
			listener.messageSent(message);
		}
	}

	protected void fireMemoryChanged(final int ad) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryChanged(ad);
		}
	}

	protected void fireErrorOccurred(final int type, final int pc) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.errorOccurred(type, pc);
		}
	}

	protected void fireVRAMread(final int address, final int value) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.vramRead(address, value);
		}
	}
	
	protected void fireVRAMwrite(final int address, final int value, final int screenIndex) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.vramWrite(address, value, screenIndex);
		}
	}

	protected void fireCRAMwrite(final int address, final int value, final int screenIndex) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("palettes", address, value, screenIndex);
		}
	}

	protected void fireVRAMaddressWritten() {
		for (SystemEventListener listener : systemEventListeners) {
			listener.vramAddressWritten();
		}
	}

	protected void fireVdpRegisterWrite(final int reg, final int oldValue, final int newValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("vdp", reg, oldValue, newValue);
		}
	}

	protected void firePsgRegisterWrite(final int reg, final int oldValue, final int newValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("psg", reg, oldValue, newValue);
		}
	}

	protected void firePsgSnRegisterWrite(final int reg, final int oldValue, final int newValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("sn", reg, oldValue, newValue);
		}
	}

	protected void fireFmRegisterWrite(final int reg, final int oldValue, final int newValue) {
		for (SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("fm", reg, oldValue, newValue);
		}
	}

	@Override
	public void addSystemEventListener(final SystemEventListener listener) {
		// A duplicate is ignored. New listeners go to the front, so the most recently added one is
		// notified first.
		if (!systemEventListenerList.contains(listener)) {
			systemEventListenerList.addFirst(listener);
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}
	
	@Override
	public void removeSystemEventListener(final SystemEventListener listener) {
		// The snapshot is rebuilt only if the listener was actually present.
		if (systemEventListenerList.remove(listener)) {
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	protected void firePortWritten(final int port, final int value, int cycles) {
		for (OutputListener listener : portListeners) {
			listener.outputAvailable(port, value, cycles);
		}
	}

	protected void firePortRead(final int port, final int value, int cycles) {
		for (OutputListener listener : portListeners) {
			// set most significant bit to tell reads from writes
			listener.outputAvailable(port, 0x80000000 | value, cycles);
		}
	}

	@Override
	public void addPortListener(final OutputListener listener) {
		if (!portListenerList.contains(listener)) {
			portListenerList.addFirst(listener);
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}
	
	@Override
	public void removePortListener(final OutputListener listener) {
		if (portListenerList.remove(listener)) {
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}
	
	public void addOutputListener(final OutputListener listener) {
		// The same listener is registered on the VDP, both PSGs and the FM chip.
		vdp.addOutputListener(listener);
		psg.addOutputListener(listener);
		psgSN.addOutputListener(listener);
		fm.addOutputListener(listener);
	}

	public void removeOutputListener(final OutputListener listener) {
		vdp.removeOutputListener(listener);
		psg.removeOutputListener(listener);
		psgSN.removeOutputListener(listener);
		fm.removeOutputListener(listener);
	}

	@Override
	public State getState() {
		// The component states are captured when this is called. getRam returns the live RAM
		// array, so the snapshot keeps changing until it is cloned.
		final Z80.State cpuState = cpu.getState();
		final TMS9918A.State vdpState = vdp.getState();
		final MSXCartridge.State cartridgeState = (cartridge != null) ? cartridge.getState() : null;
		final AY38910.State psgState = psg.getState();
		final SN76489.State psgSNstate = psgSN.getState();
		final YM2413.State fmState = fm.getState();
		return new State() {
			
			@Override
			public State clone() {
				// StateClone copies RAM and clones every component state, which fixes the
				// snapshot.
				return new StateClone(this);
			}
			
			@Override
			public int[] getRam() {
				return ram;
			}
			
			@Override
			public MSXCartridge.State getCartridgeState() {
				return cartridgeState;
			}
			
			@Override
			public Z80.State getCPUstate() {
				return cpuState;
			}
			
			@Override
			public TMS9918A.State getVDPstate() {
				return vdpState;
			}
			
			@Override
			public AY38910.State getPSGstate() {
				return psgState;
			}
			
			@Override
			public SN76489.State getPSGSNstate() {
				return psgSNstate;
			}
			
			@Override
			public YM2413.State getFMstate() {
				return fmState;
			}
		};
	}

	@Override
	public void setState(final EmulatableSystem.State state, final boolean restoreRom) {
		if (state instanceof State) {
			final State st = (State)state; 
			// Other state types are ignored. RAM is copied up to the shorter length, and a
			// cartridge must be inserted.
			System.arraycopy(st.getRam(), 0, ram, 0, Math.min(ram.length, st.getRam().length));
			cartridge.setState(st.getCartridgeState(), restoreRom);
			cpu.setState(st.getCPUstate());
			vdp.setState(st.getVDPstate());
			psg.setState(st.getPSGstate());
			psgSN.setState(st.getPSGSNstate());
			fm.setState(st.getFMstate());
		}
	}

	/**
	 * A full machine snapshot: RAM plus the states of the cartridge, CPU, VDP, both PSGs and FM
	 * chip.
	 */
	public interface State extends EmulatableSystem.State {

		public int[] getRam();

		public MSXCartridge.State getCartridgeState();

		public Z80.State getCPUstate();

		public TMS9918A.State getVDPstate();

		public AY38910.State getPSGstate();

		public SN76489.State getPSGSNstate();

		public YM2413.State getFMstate();

	}

	/**
	 * Owns its own RAM array and cloned component states, so later emulation cannot change it.
	 */
	private static class StateClone implements State {

		private final int[] ram;
		private final MSXCartridge.State cartridge;
		private final Z80.State cpu;
		private final TMS9918A.State vdp;
		private final AY38910.State psg;
		private final SN76489.State psgSN;
		private final YM2413.State fm;

		public StateClone(final State state) {
			this.ram = new int[state.getRam().length];
			System.arraycopy(state.getRam(), 0, ram, 0, Math.min(ram.length, state.getRam().length));
			// The cartridge state must be present here.
			this.cartridge = state.getCartridgeState().clone();
			this.cpu = state.getCPUstate().clone();
			this.vdp = state.getVDPstate().clone();
			this.psg = state.getPSGstate().clone();
			this.psgSN = state.getPSGSNstate().clone();
			this.fm = state.getFMstate().clone();
		}
		
		@Override
		public State clone() {
			return new StateClone(this);
		}
		
		@Override
		public int[] getRam() {
			return ram;
		}

		@Override
		public MSXCartridge.State getCartridgeState() {
			return cartridge;
		}

		@Override
		public Z80.State getCPUstate() {
			return cpu;
		}

		@Override
		public TMS9918A.State getVDPstate() {
			return vdp;
		}

		@Override
		public AY38910.State getPSGstate() {
			return psg;
		}

		@Override
		public SN76489.State getPSGSNstate() {
			return psgSN;
		}

		@Override
		public YM2413.State getFMstate() {
			return fm;
		}		
	}
}
