// Stand-in: the Game Gear, standing for a whole Game Gear emulation. It has the Z80 over the
// cartridge ROM (no mapper: $0000-$BFFF) and 8 KB of RAM ($C000, mirrored at $E000), no picture,
// no sound and no buttons; its link ports $01-$05 go to a connected GearToGear.
package system;

import components.cartridge.Cartridge;
import components.cartridge.ROMCartridge;
import components.communication.GearToGear;
import components.cpu.MemoryMap;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.InputDevice;

import msx.MSXZ80Info;

/**
 * A Game Gear running its cartridge's code, with a link cable that may be connected.
 */
public class GameGear implements EmulatableSystem, MemoryMap, PortMap {

	/** 262 lines of 228 cycles. */
	public static final int CYCLES_PER_FRAME = 262 * 228;

	private static final int CYCLES_PER_LINE = 228;

	private static final int NMI_ADDRESS = 0x0066;

	private static final int SP = 6, PC = 7;

	private final int[] ram = new int[0x2000];

	private final Z80 cpu = new Z80(MSXZ80Info.getInstance(), this, this);

	private int[] rom = new int[0];

	private volatile GearToGear gearToGear;

	/** Set by assertNmi from any thread, taken by the CPU at the next line. */
	private volatile boolean nmiPending;

	public void setGearToGear(GearToGear gearToGear) {
		this.gearToGear = gearToGear;
	}

	/**
	 * Raises the CPU's NMI; the CPU takes it before its next line of cycles.
	 */
	public void assertNmi() {
		nmiPending = true;
	}

	/**
	 * The CPU takes the NMI: the PC is pushed and execution goes on at $0066. This is done
	 * through the CPU's registers, as the CPU has no NMI input.
	 */
	private void takeNmi() {
		nmiPending = false;
		final int pc = cpu.getRegisterValue(PC);
		final int sp = (cpu.getRegisterValue(SP) - 2) & 0xFFFF;
		writeByte((sp + 1) & 0xFFFF, pc >> 8, 0);
		writeByte(sp, pc & 0xFF, 0);
		cpu.setRegValue(SP, sp);
		cpu.setRegValue(PC, NMI_ADDRESS);
	}

	@Override
	public int readByte(int address, int cycles) {
		if (address < 0xC000) {
			return address < rom.length ? rom[address] : 0xFF;
		}
		return ram[address & 0x1FFF];
	}

	@Override
	public void writeByte(int address, int value, int cycles) {
		if (address >= 0xC000) {
			ram[address & 0x1FFF] = value & 0xFF;
		}
	}

	@Override
	public int readPort(int port, int cycles) {
		final GearToGear link = gearToGear;
		if (link != null && port >= 0x01 && port <= 0x05) {
			return link.readPort(port, cycles);
		}
		return 0xFF;
	}

	@Override
	public void writePort(int port, int value, int cycles) {
		final GearToGear link = gearToGear;
		if (link != null && port >= 0x01 && port <= 0x05) {
			link.writePort(port, value, cycles);
		}
	}

	@Override
	public void plugInInputDevice(int plugIn, InputDevice inputDevice) {
		// the stand-in has no buttons
	}

	@Override
	public void insertCartridge(Cartridge cartridge) {
		rom = ((ROMCartridge)cartridge).getRom();
	}

	@Override
	public void ejectCartridge() {
		rom = new int[0];
	}

	@Override
	public void shutdown() {
		gearToGear = null;
	}

	@Override
	public void reset() {
		cpu.reset();
		nmiPending = false;
	}

	/**
	 * Runs the CPU line by line, taking a raised NMI between lines and telling the link of the
	 * cycles that passed.
	 */
	@Override
	public int execute(int cycles) {
		while (cycles > 0) {
			if (nmiPending) {
				takeNmi();
			}
			final int used = cpu.execute(Math.min(cycles, CYCLES_PER_LINE));
			final GearToGear link = gearToGear;
			if (link != null) {
				link.update(used);
			}
			cycles -= used;
		}
		return cycles;
	}

	@Override
	public int getCyclesPerSecond() {
		return 3579545;
	}

	@Override
	public int getCyclesPerFrame() {
		return CYCLES_PER_FRAME;
	}

	@Override
	public State getState() {
		return new State(cpu.getState(), ram.clone());
	}

	@Override
	public void setState(EmulatableSystem.State state, boolean restoreRom) {
		if (state instanceof State) {
			cpu.setState(((State)state).cpu);
			System.arraycopy(((State)state).ram, 0, ram, 0, ram.length);
		}
	}

	/**
	 * The CPU's registers and the RAM.
	 */
	public static class State implements EmulatableSystem.State {

		private final Z80.State cpu;
		private final int[] ram;

		private State(Z80.State cpu, int[] ram) {
			this.cpu = cpu;
			this.ram = ram;
		}

		@Override
		public State clone() {
			return new State(cpu.clone(), ram.clone());
		}
	}
}
