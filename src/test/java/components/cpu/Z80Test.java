package components.cpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import msx.MSXZ80Info;

import org.junit.Test;

public class Z80Test {

	/** 64 KB of RAM and ports that log their writes as "port:value", the way MSX hands them to the CPU */
	private static class Bus implements MemoryMap, PortMap {
		final int[] memory = new int[0x10000];
		final List<String> portWrites = new ArrayList<>();

		void load(final int address, final String hex) {
			for (int i = 0; i < hex.length() / 2; i++) {
				// Two hex digits per byte at consecutive addresses; a trailing odd digit is
				// ignored.
				memory[address + i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		}

		@Override
		public int readByte(final int address, final int cycles) {
			return memory[address];
		}

		@Override
		public void writeByte(final int address, final int value, final int cycles) {
			memory[address] = value;
		}

		@Override
		public int readPort(final int port, final int cycles) {
			return 0xFF;
		}

		@Override
		public void writePort(final int port, final int value, final int cycles) {
			portWrites.add(Integer.toHexString(port) + ":" + Integer.toHexString(value));
		}
	}

	private final Bus bus = new Bus();
	/**
	 * Not final, because two tests build their own CPU.
	 */
	private Z80 cpu = new Z80(MSXZ80Info.getInstance(), bus, bus);

	@Test
	public void runsProgramInMSXcycles() {
		//	ld sp,0F000h / ld hl,src / ld de,8000h / ld bc,4 / ldir / ld ix,8000h
		//	ld a,(ix+0) / add a,(ix+1) / daa / ld (ix+4),a / call sub / ld (8006h),a / halt
		// sub: ld a,(ix+2) / sub (ix+3) / ret
		// src: db 15h,27h,50h,08h
		bus.load(0, "3100f0212a00110080010400edb0dd210080dd7e00dd860127dd7704cd230032068076dd7e02dd9603c915275008");
		// Z80 T-states plus one wait state per opcode fetch: LDIR 3 x 23 + 18, CALL 18, HALT 5 ...
		assertEquals(305, cpu.execute(305));
		assertTrue(cpu.isHalted());
		// 15h + 27h gives 3Ch, which DAA turns into 42h at 8004h; 50h - 08h = 48h lands at 8006h;
		// 8005h stays 0.
		assertArrayEquals(new int[] { 0x15, 0x27, 0x50, 0x08, 0x42, 0, 0x48 }, Arrays.copyOfRange(bus.memory, 0x8000, 0x8007));
		// The CALL/RET pair leaves SP where the program set it.
		assertEquals(0xF000, cpu.getSP());
		assertEquals(0x0023, cpu.getPC());
	}

	@Test
	public void setsFlagsLikeTheZ80() {
		// { opcode bytes, AF, BC, DE, HL before, AF and HL after } with the results of a Z80 reference
		final String[][] cases = {
			{ "C601", "7F00", "0000", "0000", "0000", "8094", "0000" }, // ADD A,1: overflow, half carry
			{ "CE0F", "0101", "0000", "0000", "0000", "1110", "0000" }, // ADC A,0Fh with carry
			{ "D601", "0000", "0000", "0000", "0000", "FFBB", "0000" }, // SUB 1: borrow
			{ "DE10", "1001", "0000", "0000", "0000", "FFBB", "0000" }, // SBC A,10h with carry
			{ "FE20", "1000", "0000", "0000", "0000", "10A3", "0000" }, // CP 20h: X/Y from the operand
			{ "27", "3C00", "0000", "0000", "0000", "4214", "0000" }, // DAA after an addition
			{ "27", "0F12", "0000", "0000", "0000", "090E", "0000" }, // DAA after a subtraction
			{ "3C", "FF01", "0000", "0000", "0000", "0051", "0000" }, // INC A keeps carry
			{ "3D", "8000", "0000", "0000", "0000", "7F3E", "0000" }, // DEC A: overflow
			{ "17", "8000", "0000", "0000", "0000", "0001", "0000" }, // RLA
			{ "CB2F", "8100", "0000", "0000", "0000", "C085", "0000" }, // SRA A
			{ "CB7F", "8001", "0000", "0000", "0000", "8091", "0000" }, // BIT 7,A
			{ "ED44", "8000", "0000", "0000", "0000", "8087", "0000" }, // NEG
			{ "ED4A", "0001", "0000", "0000", "7FFF", "0094", "8000" }, // ADC HL,BC
			{ "ED52", "0000", "0000", "0001", "0000", "00BB", "FFFF" }, // SBC HL,DE
			{ "19", "00C4", "0000", "0001", "0FFF", "00D4", "1000" }, // ADD HL,DE keeps S, Z, P/V
			{ "3F", "2801", "0000", "0000", "0000", "2838", "0000" }, // CCF
		};
		for (final String[] c : cases) {
			bus.load(0, c[0]);
			// Register indices as these tests use them: 0 BC, 1 DE, 2 HL, 3 AF, 4 IX, 6 SP, 7 PC,
			// 13 I. PC goes back to 0 so each case starts at its own opcode.
			cpu.setRegValue(7, 0);
			cpu.setRegValue(3, Integer.parseInt(c[1], 16));
			cpu.setRegValue(0, Integer.parseInt(c[2], 16));
			cpu.setRegValue(1, Integer.parseInt(c[3], 16));
			cpu.setRegValue(2, Integer.parseInt(c[4], 16));
			// A budget of 0 still runs one instruction.
			cpu.execute(0);
			// Worked case: 7Fh + 1 = 80h with flags 94h, which is S, H and P/V.
			assertEquals(c[0] + " AF", Integer.parseInt(c[5], 16), cpu.getRegisterValue(3));
			assertEquals(c[0] + " HL", Integer.parseInt(c[6], 16), cpu.getRegisterValue(2));
		}
	}

	@Test
	public void repeatsBlockInstructionsUntilDone() {
		// ld hl,9000h / ld bc,10h / ld a,33h / cpir / halt: stops on the match with BC left
		bus.load(0, "2100900110003e33edb176");
		bus.load(0x9000, "11223344");
		cpu.execute(200);
		assertTrue(cpu.isHalted());
		// CPIR compares 11h, 22h, 33h, so HL stops one past the match at 9003h and BC is 10h - 3 =
		// 0Dh.
		assertEquals(0x9003, cpu.getRegisterValue(2));
		assertEquals(0x000D, cpu.getRegisterValue(0));
		assertTrue(cpu.isFlagSet(6)); // Z: found
		assertTrue(cpu.isFlagSet(2)); // P/V: BC not zero

		// ld hl,9003h / ld de,9103h / ld bc,3 / lddr / halt: copies downwards until BC is zero
		cpu.reset();
		bus.load(0, "210390110391010300edb876");
		cpu.execute(100);
		// Bytes 9003h-9001h (44h, 33h, 22h) go to 9103h-9101h; 9100h is never written, and DE ends
		// three below its start.
		assertArrayEquals(new int[] { 0, 0x22, 0x33, 0x44 }, Arrays.copyOfRange(bus.memory, 0x9100, 0x9104));
		assertEquals(0x9100, cpu.getRegisterValue(1));
		assertEquals(0, cpu.getRegisterValue(0));
		assertFalse(cpu.isFlagSet(2));
	}

	@Test
	public void addressesThroughIndexRegisters() {
		// ld iy,9002h / ld (iy-2),81h / set 3,(iy-2) / res 7,(iy-2) / bit 3,(iy-2) / inc (iy-2)
		// ld b,(iy-2) / ld ix,1234h / ex (sp),ix / rl (ix-1) / halt
		bus.load(0, "fd210290fd36fe81fdcbfedefdcbfebefdcbfe5efd34fefd46fedd213412dde3ddcbff1676");
		cpu.setRegValue(6, 0xA000); // SP
		cpu.setRegValue(3, 0); // AF
		// Little-endian 9001h for EX (SP),IX to swap in.
		bus.load(0xA000, "0190");
		bus.load(0x9000, "00");
		// Five single steps reach BIT 3, run on 81h after SET 3 and RES 7, that is on 09h.
		for (int i = 0; i < 5; i++) {
			cpu.execute(0);
		}
		assertFalse(cpu.isFlagSet(6)); // bit 3 is set
		cpu.execute(200);
		assertEquals(0x0A, cpu.getRegisterValue(0) >> 8); // ld b,(iy-2) after inc
		assertEquals(0x9001, cpu.getRegisterValue(4));
		// The old IX value goes to the stack and IX becomes 9001h, so (ix-1) is 9000h, which holds
		// 0Ah after INC; RL with carry clear gives 14h.
		assertArrayEquals(new int[] { 0x34, 0x12 }, Arrays.copyOfRange(bus.memory, 0xA000, 0xA002));
		assertEquals(0x14, bus.memory[0x9000]); // rl (ix-1) with carry clear
	}

	@Test
	public void acceptsInterruptsInIM1AndIM2() {
		// ei / nop / nop: the interrupt waits for the instruction after EI, then RST 38h
		bus.load(0, "fb000000");
		cpu.setRegValue(6, 0xF000);
		// The line is raised before EI, yet it is taken only after the instruction that follows
		// EI.
		cpu.setInterruptLine(1, true);
		cpu.execute(0);
		assertTrue(cpu.isInterruptsEnabled());
		cpu.execute(0);
		assertEquals(2, cpu.getPC());
		assertEquals(14, cpu.execute(0));
		assertEquals(0x38, cpu.getPC());
		assertFalse(cpu.isInterruptsEnabled());
		assertEquals(0xEFFE, cpu.getSP());
		// The pushed return address is 0002h, low byte at EFFEh.
		assertEquals(2, bus.memory[0xEFFE]);

		// im 2 / ei / nop with I = 12h: the MSX bus gives FFh, so the vector is read from 12FFh
		cpu.reset();
		cpu.setRegValue(6, 0xF000);
		// Register 13 is I.
		cpu.setRegValue(13, 0x12);
		bus.load(0, "ed5efb0000");
		// The vector is stored little-endian: 34h, 56h gives 5634h.
		bus.load(0x12FF, "3456");
		// The line raised above is still high here; nothing lowers it before this point.
		cpu.execute(0);
		cpu.execute(0);
		cpu.execute(0);
		assertEquals(20, cpu.execute(0));
		assertEquals(0x5634, cpu.getPC());

		// a level that has gone low is not taken
		cpu.reset();
		bus.load(0, "fb0000");
		cpu.setInterruptLine(1, false);
		cpu.execute(20);
		// Four 5-cycle instructions fill the 20-cycle budget, leaving PC at 4 with no interrupt
		// taken.
		assertEquals(4, cpu.getPC());
	}

	@Test
	public void leavesHaltOnInterruptAndReportsDebugHooks() {
		// ei / ld b,b / ld d,d / halt
		bus.load(0x100, "fb405276");
		// Started at 100h so the debug writes show the addresses of their instructions.
		cpu.setRegValue(7, 0x100);
		cpu.setRegValue(6, 0xF000);
		cpu.execute(0);
		cpu.execute(0);
		cpu.execute(0);
		assertEquals(0x103, cpu.getPC()); // the debug message follows ld d,d
		cpu.execute(0);
		assertTrue(cpu.isHalted());
		assertEquals(50, cpu.execute(50)); // NOPs of 5 cycles while halted
		assertEquals(0x104, cpu.getPC());
		cpu.setInterruptLine(1, true);
		cpu.execute(0);
		assertFalse(cpu.isHalted());
		assertEquals(0x38, cpu.getPC());
		// The pushed return address 104h is the one after HALT.
		assertEquals(0x04, bus.memory[0xEFFE]); // returns after HALT
		// ld b,b and ld d,d write their own address to ports 100h and 152h; entering and leaving
		// HALT write 1 and then 0 to port 176h.
		assertEquals(List.of("100:101", "152:102", "176:1", "176:0"), bus.portWrites);
	}

	@Test
	public void letsMemoryAccessesChangeRegistersAndRunTheCpu() {
		// call 4010h / halt; a read of 4010h as an opcode runs the routine at 2000h (ld a,77h / ret)
		// on the CPU the way the MSX disk ROM does, sets HL and returns RET
		final Bus hooked = new Bus() {
			@Override
			public int readByte(final int address, final int cycles) {
				// prevPC equal to the address means an opcode fetch at 4010h, not a data read.
				if (address == 0x4010 && cpu.getPrevPC() == 0x4010) {
					final int sp = cpu.getSP(), pc = cpu.getPC();
					// Room for a return address, so the loop can wait for the routine's RET to
					// bring SP back.
					cpu.setRegValue(6, sp - 2);
					cpu.setRegValue(7, 0x2000);
					while (cpu.getSP() < sp) {
						cpu.execute(0);
					}
					// Restores the fetch's PC so that the C9h returned below runs as a RET and
					// pops the CALL's return address 3.
					cpu.setRegValue(7, pc);
					cpu.setRegValue(2, 0xBEEF);
					return 0xC9;
				}
				return super.readByte(address, cycles);
			}
		};
		hooked.load(0, "cd104076");
		hooked.load(0x2000, "3e77c9");
		cpu = new Z80(MSXZ80Info.getInstance(), hooked, hooked);
		cpu.setRegValue(6, 0xF000);
		cpu.execute(0);
		cpu.execute(0);
		assertEquals(0x4010, cpu.getPrevPC());
		assertEquals(3, cpu.getPC());
		// A = 77h from the routine survives the hook.
		assertEquals(0x77, cpu.getRegisterValue(3) >> 8);
		assertEquals(0xBEEF, cpu.getRegisterValue(2));
		assertEquals(0xF000, cpu.getSP());
	}

	@Test
	public void chargesWhatTheTimingInfoSays() {
		// MSX-DOS 2 style timing: only HALT costs, a hundred times its cycles
		cpu = new Z80(new MSXZ80Info() {
			@Override
			public int getMinCycles(final int opcode, final int table) {
				// Only HALT in the main table costs, a hundredfold; everything else is free.
				return (table == 0 && opcode == 0x76) ? 100 * super.getMinCycles(opcode, table) : 0;
			}
		}, bus, bus);
		bus.load(0, "00000076"); // nop / nop / nop / halt
		// The NOPs cost nothing, so a budget of 1 runs on to HALT, which charges 500.
		assertEquals(500, cpu.execute(1));
		assertTrue(cpu.isHalted());
	}
}
