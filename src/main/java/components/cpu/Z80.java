/*
 * Emulates a Z80 one instruction at a time: execute calls step until the cycle budget is reached,
 * and step accepts a pending interrupt, idles while halted, or decodes DD/FD, ED and CB prefixes
 * and hands the opcode to executeMain, executeCB or executeED. Each instruction is first charged
 * info.getMinCycles for its opcode and prefix group (0 plain, 1 CB, 2 ED, 3 DD/FD, 4 DD/FD CB),
 * and handlers add cycles for taken branches and repeated block steps. The index field set by a
 * prefix makes getPair and getReg use IX or IY in place of HL, H and L. Every read, write and port
 * access passes the cycle count reached so far. Breakpoints, debug messages and HALT changes are
 * reported as writes to reserved ports.
 */
package components.cpu;

import msx.MSXZ80Info;

/**
 * Zilog Z80. Registers live in fields and every access goes through the memory and port maps at
 * the time it happens, so a map may change registers (or run the CPU again) from inside an access.
 * PC always points at the next byte to fetch.
 */
public class Z80 {

	/**
	 * Bit masks of F. XF and YF are bits 3 and 5, which most operations copy from a result or
	 * operand.
	 */
	private static final int CF = 0x01, NF = 0x02, PF = 0x04, XF = 0x08, HF = 0x10, YF = 0x20, ZF = 0x40, SF = 0x80;

	/** the flag each pair of conditions tests */
	private static final int[] CONDITION_FLAGS = { ZF, CF, PF, SF };

	/**
	 * The order matches getRegisterValue, so PC sits at index 7 as indexOfPC reports.
	 */
	private static final String[] REGISTER_NAMES = { "BC", "DE", "HL", "AF", "IX", "IY", "SP", "PC", "BC'", "DE'", "HL'", "AF'", "R", "I" };
	/** by bit of F */
	private static final String[] FLAG_NAMES = { "C", "N", "P/V", "X", "H", "Y", "Z", "S" };

	/** debugger hooks: ld b,b is a breakpoint, ld d,d a debug message, and the HALT state */
	private static final int PORT_BREAKPOINT = 0x100, PORT_MESSAGE = 0x152, PORT_HALT = 0x176;

	/**
	 * A flat snapshot of 25 values in the order getState writes them; clone copies the array, so
	 * the copy does not change when the original's array does.
	 */
	public static class State implements Cloneable {
		private final int[] values;

		private State(final int[] values) {
			this.values = values;
		}

		@Override
		public State clone() {
			return new State(values.clone());
		}
	}

	private final MSXZ80Info info;
	private MemoryMap memory;
	private final PortMap ports;

	/**
	 * The 8-bit registers hold 0-255 each. ix, iy, sp, pc and the shadow pairs hold 16-bit values,
	 * with af2 packed as A << 8 | F. im is 0, 1 or 2.
	 */
	private int a, f, b, c, d, e, h, l, ix, iy, sp, pc, af2, bc2, de2, hl2, r, i, im;
	/**
	 * eiDelay blocks interrupt acceptance for the one instruction after EI. interruptLine is a
	 * level, not an edge.
	 */
	private boolean iff1, iff2, halted, eiDelay, interruptLine;
	private int prevPC;
	/** 0 HL, 1 IX, 2 IY: the register a DD or FD prefix puts in place of HL */
	private int index;
	/** cycles used so far in the current execute call */
	private int cycles;
	/**
	 * True while an execute call is active, so a call made from inside a memory or port access
	 * counts as nested.
	 */
	private boolean running;

	public Z80(final MSXZ80Info info, final MemoryMap memory, final PortMap ports) {
		this.info = info;
		this.memory = memory;
		this.ports = ports;
		reset();
	}

	public void setMemoryMap(final MemoryMap memory) {
		this.memory = memory;
	}

	/**
	 * Sets AF, BC, DE and HL to 0xFF bytes and IX, IY, SP and the shadow pairs to 0xFFFF. It
	 * starts at PC 0 with interrupts off and IM 0. interruptLine is not touched, so a line held
	 * high stays high.
	 */
	public void reset() {
		a = f = 0xFF;
		b = c = d = e = h = l = 0xFF;
		ix = iy = sp = af2 = bc2 = de2 = hl2 = 0xFFFF;
		pc = prevPC = r = i = im = 0;
		iff1 = iff2 = halted = eiDelay = false;
	}

	/**
	 * Runs instructions until at least the given cycles are used, at least one instruction.
	 * 
	 * @return the cycles used
	 */
	public int execute(final int cycles) {
		// a memory access may run the CPU from inside an instruction, which then goes on afterwards
		final boolean nested = running;
		// A nested call restarts the count at 0 and puts back the outer count afterwards, so the
		// interrupted instruction goes on counting from where it was. index and prevPC are put
		// back only when nested.
		final int outerCycles = this.cycles, outerIndex = index, outerPrevPC = prevPC;
		running = true;
		this.cycles = 0;
		// The do-while runs at least one step, even for a budget of 0. Steps can overshoot: a
		// budget of 100 met by 11-cycle steps returns 110.
		do {
			step();
		}
		while (this.cycles < cycles);
		final int used = this.cycles;
		this.cycles = outerCycles;
		running = nested;
		if (nested) {
			index = outerIndex;
			prevPC = outerPrevPC;
		}
		return used;
	}

	private void step() {
		// An interrupt is taken only with the line high, IFF1 set and the previous instruction not
		// an EI. It takes the place of a whole step.
		if (interruptLine && iff1 && !eiDelay) {
			acceptInterrupt();
			return;
		}
		// Clearing the delay here lets the next step accept the interrupt.
		eiDelay = false;
		if (halted) {
			// While halted, each step costs the HALT opcode's cycles and bumps R but leaves PC
			// alone.
			incR();
			cycles += info.getMinCycles(0x76, 0);
			return;
		}
		prevPC = pc;
		index = 0;
		int op = fetchOpcode();
		// Only the last of a chain of DD/FD prefixes counts; each earlier one costs a NOP. For
		// example, DD FD 21 acts as LD IY,nn with one extra NOP charged.
		while (op == 0xDD || op == 0xFD) {
			if (index != 0) {
				cycles += info.getMinCycles(0x00, 0); // a prefix followed by another acts as a NOP
			}
			index = (op == 0xDD) ? 1 : 2;
			op = fetchOpcode();
		}
		// ED cancels a preceding DD/FD prefix, which is then charged as a NOP.
		if (op == 0xED) {
			if (index != 0) {
				cycles += info.getMinCycles(0x00, 0);
				index = 0;
			}
			op = fetchOpcode();
			cycles += info.getMinCycles(op, 2);
			executeED(op);
		}
		else if (op == 0xCB) {
			if (index == 0) {
				op = fetchOpcode();
				cycles += info.getMinCycles(op, 1);
				executeCB(op, -1);
			}
			else {
				// For DD CB the displacement comes before the opcode byte, so the address is
				// formed first. The opcode is read with fetch, not fetchOpcode, so it does not
				// bump R.
				final int address = indexAddress();
				op = fetch();
				cycles += info.getMinCycles(op, 4);
				executeCB(op, address);
			}
		}
		else {
			cycles += info.getMinCycles(op, index == 0 ? 0 : 3);
			executeMain(op);
		}
	}

	/**
	 * Leaves HALT and reports it with 0 on PORT_HALT. Interrupts are disabled until EI, RETI or
	 * RETN. The return address pushed is the current PC, which is already past a HALT.
	 */
	private void acceptInterrupt() {
		if (halted) {
			halted = false;
			ports.writePort(PORT_HALT, 0, cycles);
		}
		iff1 = iff2 = false;
		prevPC = pc;
		incR();
		// the MSX data bus reads 0xFF during the acknowledge: RST 38h in IM 0, vector low byte in IM 2
		if (im == 2) {
			cycles += info.getMinCycles(0xFF, 0) + 8;
			push(pc);
			// For example, I = 0xF0 reads the handler address from 0xF0FF (low byte) and 0xF100
			// (high byte).
			final int vector = i << 8 | 0xFF;
			final int low = read(vector);
			pc = read(vector + 1) << 8 | low;
		}
		else {
			// IM 0 and IM 1 both end at 0x38.
			cycles += info.getMinCycles(0xFF, 0) + 2;
			push(pc);
			pc = 0x38;
		}
	}

	private void executeMain(final int op) {
		if (op >= 0x40 && op < 0x80) {
			// 0x76 sits inside the LD r,r' block, so it must be checked before the register
			// decode.
			if (op == 0x76) { // HALT
				halted = true;
				ports.writePort(PORT_HALT, 1, cycles);
				return;
			}
			// When one side is memory, the other uses the plain H or L, so DD 66 d loads H from
			// (IX+d), not IXH. The destination address, with its displacement, is fetched before
			// the source register is read.
			final int dst = (op >> 3) & 7, src = op & 7;
			if (src == 6) {
				setRegPlain(dst, read(memoryAddress()));
			}
			else if (dst == 6) {
				final int address = memoryAddress();
				write(address, getRegPlain(src));
			}
			else {
				setReg(dst, getReg(src));
			}
			// Only unprefixed forms are hooks; the value sent is the address of the instruction.
			if (index == 0 && op == 0x40) { // ld b,b
				ports.writePort(PORT_BREAKPOINT, prevPC, cycles);
			}
			else if (index == 0 && op == 0x52) { // ld d,d
				ports.writePort(PORT_MESSAGE, prevPC, cycles);
			}
			return;
		}
		if (op >= 0x80 && op < 0xC0) {
			alu((op >> 3) & 7, operand(op & 7));
			return;
		}
		// y (bits 3-5) selects a register or condition, and p (bits 4-5) a register pair; for
		// PUSH/POP, p 3 means AF instead of SP.
		final int y = (op >> 3) & 7, p = (op >> 4) & 3;
		switch (op) {
		case 0x00: // NOP
			break;
		case 0x01: case 0x11: case 0x21: case 0x31: // LD rr,nn
			setPair(p, fetchWord());
			break;
		case 0x02: // LD (BC),A
			write(b << 8 | c, a);
			break;
		case 0x12: // LD (DE),A
			write(d << 8 | e, a);
			break;
		case 0x0A: // LD A,(BC)
			a = read(b << 8 | c);
			break;
		case 0x1A: // LD A,(DE)
			a = read(d << 8 | e);
			break;
		case 0x22: { // LD (nn),HL
			final int address = fetchWord();
			write(address, getPair(2) & 0xFF);
			write(address + 1, getPair(2) >> 8);
			break;
		}
		case 0x2A: { // LD HL,(nn)
			final int address = fetchWord();
			// The low byte is read before the high byte so memory maps with side effects see the
			// accesses in bus order.
			final int low = read(address);
			setPair(2, read(address + 1) << 8 | low);
			break;
		}
		case 0x32: // LD (nn),A
			write(fetchWord(), a);
			break;
		case 0x3A: // LD A,(nn)
			a = read(fetchWord());
			break;
		case 0x03: case 0x13: case 0x23: case 0x33: // INC rr
			setPair(p, getPair(p) + 1);
			break;
		case 0x0B: case 0x1B: case 0x2B: case 0x3B: // DEC rr
			setPair(p, getPair(p) - 1);
			break;
		// Bit 0 of the opcode picks the operation: even is INC and odd is DEC. For (HL) or (IX+d),
		// the address is formed once and used for both the read and the write.
		case 0x04: case 0x0C: case 0x14: case 0x1C: case 0x24: case 0x2C: case 0x34: case 0x3C: // INC r
		case 0x05: case 0x0D: case 0x15: case 0x1D: case 0x25: case 0x2D: case 0x35: case 0x3D: // DEC r
			if (y == 6) {
				final int address = memoryAddress();
				final int value = read(address);
				write(address, (op & 1) == 0 ? inc(value) : dec(value));
			}
			else {
				setReg(y, (op & 1) == 0 ? inc(getReg(y)) : dec(getReg(y)));
			}
			break;
		case 0x06: case 0x0E: case 0x16: case 0x1E: case 0x26: case 0x2E: case 0x36: case 0x3E: // LD r,n
			// For DD 36 d n, the displacement byte comes before the immediate, so memoryAddress
			// must run before fetch.
			if (y == 6) {
				final int address = memoryAddress();
				write(address, fetch());
			}
			else {
				setReg(y, fetch());
			}
			break;
		case 0x07: // RLCA
			// Example: A = 0x81 becomes 0x03, and the carry is the new bit 0, which is 1.
			a = (a << 1 | a >> 7) & 0xFF;
			f = (f & (SF | ZF | PF)) | (a & (YF | XF | CF));
			break;
		case 0x0F: // RRCA
			// The carry is taken from the old bit 0 before A is rotated.
			f = (f & (SF | ZF | PF)) | (a & CF);
			a = (a >> 1 | a << 7) & 0xFF;
			f |= a & (YF | XF);
			break;
		case 0x17: { // RLA
			final int carry = a >> 7;
			a = (a << 1 | (f & CF)) & 0xFF;
			f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | carry;
			break;
		}
		case 0x1F: { // RRA
			final int carry = a & CF;
			a = a >> 1 | (f & CF) << 7;
			f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | carry;
			break;
		}
		case 0x27: // DAA
			daa();
			break;
		case 0x2F: // CPL
			a ^= 0xFF;
			f = (f & (SF | ZF | PF | CF)) | HF | NF | (a & (YF | XF));
			break;
		case 0x37: // SCF
			f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | CF;
			break;
		case 0x3F: // CCF
			// The old carry moves into H and the carry is inverted: with C set, the result is H
			// set and C clear.
			f = (f & (SF | ZF | PF)) | (a & (YF | XF)) | ((f & CF) != 0 ? HF : CF);
			break;
		case 0x08: { // EX AF,AF'
			final int af = a << 8 | f;
			a = af2 >> 8;
			f = af2 & 0xFF;
			af2 = af;
			break;
		}
		case 0x09: case 0x19: case 0x29: case 0x39: // ADD HL,rr
			setPair(2, add16(getPair(2), getPair(p)));
			break;
		case 0x10: { // DJNZ
			// The (byte) cast sign-extends, so 0xFE gives -2. PC already points past the two-byte
			// instruction, so -2 jumps back onto it. A taken branch costs 5 more cycles.
			final int offset = (byte)fetch();
			b = (b - 1) & 0xFF;
			if (b != 0) {
				pc = (pc + offset) & 0xFFFF;
				cycles += 5;
			}
			break;
		}
		case 0x18: { // JR
			final int offset = (byte)fetch();
			pc = (pc + offset) & 0xFFFF;
			break;
		}
		case 0x20: case 0x28: case 0x30: case 0x38: { // JR cc
			final int offset = (byte)fetch();
			// y is 4-7 for these opcodes, so y - 4 picks NZ, Z, NC or C; 0x38 gives 3, which is C.
			if (isCondition(y - 4)) {
				pc = (pc + offset) & 0xFFFF;
				cycles += 5;
			}
			break;
		}
		case 0xC0: case 0xC8: case 0xD0: case 0xD8: case 0xE0: case 0xE8: case 0xF0: case 0xF8: // RET cc
			if (isCondition(y)) {
				pc = pop();
				cycles += 6;
			}
			break;
		case 0xC9: // RET
			pc = pop();
			break;
		case 0xC1: case 0xD1: case 0xE1: case 0xF1: // POP
			if (p == 3) {
				final int af = pop();
				a = af >> 8;
				f = af & 0xFF;
			}
			else {
				setPair(p, pop());
			}
			break;
		case 0xC5: case 0xD5: case 0xE5: case 0xF5: // PUSH
			push(p == 3 ? a << 8 | f : getPair(p));
			break;
		case 0xC2: case 0xCA: case 0xD2: case 0xDA: case 0xE2: case 0xEA: case 0xF2: case 0xFA: { // JP cc
			// The operand is fetched even when the jump is not taken, so PC always skips it.
			final int address = fetchWord();
			if (isCondition(y)) {
				pc = address;
			}
			break;
		}
		case 0xC3: // JP
			pc = fetchWord();
			break;
		case 0xC4: case 0xCC: case 0xD4: case 0xDC: case 0xE4: case 0xEC: case 0xF4: case 0xFC: { // CALL cc
			final int address = fetchWord();
			if (isCondition(y)) {
				push(pc);
				pc = address;
				cycles += 7;
			}
			break;
		}
		case 0xCD: { // CALL
			final int address = fetchWord();
			push(pc);
			pc = address;
			break;
		}
		case 0xC6: case 0xCE: case 0xD6: case 0xDE: case 0xE6: case 0xEE: case 0xF6: case 0xFE: // ALU n
			alu(y, fetch());
			break;
		case 0xC7: case 0xCF: case 0xD7: case 0xDF: case 0xE7: case 0xEF: case 0xF7: case 0xFF: // RST
			push(pc);
			// The target is bits 3-5 of the opcode: 0xC7 goes to 0x00 and 0xFF to 0x38.
			pc = op & 0x38;
			break;
		case 0xD3: { // OUT (n),A
			final int port = fetch();
			ports.writePort(port, a, cycles);
			break;
		}
		case 0xDB: { // IN A,(n)
			final int port = fetch();
			a = ports.readPort(port, cycles);
			break;
		}
		case 0xD9: { // EXX
			// Uses the plain pairs, so a DD/FD prefix never swaps IX or IY.
			final int bc = b << 8 | c, de = d << 8 | e, hl = h << 8 | l;
			setPlainPair(0, bc2);
			setPlainPair(1, de2);
			setPlainPair(2, hl2);
			bc2 = bc;
			de2 = de;
			hl2 = hl;
			break;
		}
		case 0xE3: { // EX (SP),HL
			// Both stack bytes are read before either is written; the high byte is written first.
			final int low = read(sp);
			final int high = read(sp + 1);
			write(sp + 1, getPair(2) >> 8);
			write(sp, getPair(2) & 0xFF);
			setPair(2, high << 8 | low);
			break;
		}
		case 0xE9: // JP (HL)
			pc = getPair(2);
			break;
		case 0xEB: { // EX DE,HL
			final int de = d << 8 | e;
			// Always swaps with the plain HL; a prefix has no effect.
			d = h;
			e = l;
			setPlainPair(2, de);
			break;
		}
		case 0xF3: // DI
			iff1 = iff2 = false;
			break;
		case 0xFB: // EI
			iff1 = iff2 = true;
			eiDelay = true;
			break;
		case 0xF9: // LD SP,HL
			sp = getPair(2);
			break;
		default:
			break;
		}
	}

	/**
	 * address is -1 for an unprefixed CB. For DD/FD CB, the operand always comes from
	 * (IX+d)/(IY+d), whatever z is.
	 */
	private void executeCB(final int op, final int address) {
		final int z = op & 7, bit = (op >> 3) & 7;
		final int value = (address >= 0) ? read(address) : (z == 6) ? read(h << 8 | l) : getRegPlain(z);
		final int result;
		switch (op >> 6) {
		case 0: { // rotates and shifts
			final int carry;
			switch (bit) {
			case 0: result = (value << 1 | value >> 7) & 0xFF; carry = value >> 7; break; // RLC
			case 1: result = (value >> 1 | value << 7) & 0xFF; carry = value & 1; break; // RRC
			case 2: result = (value << 1 | (f & CF)) & 0xFF; carry = value >> 7; break; // RL
			case 3: result = value >> 1 | (f & CF) << 7; carry = value & 1; break; // RR
			case 4: result = (value << 1) & 0xFF; carry = value >> 7; break; // SLA
			case 5: result = value >> 1 | (value & 0x80); carry = value & 1; break; // SRA
			case 6: result = (value << 1 | 1) & 0xFF; carry = value >> 7; break; // SLL
			default: result = value >> 1; carry = value & 1; break; // SRL
			}
			// The shifts clear H and N; the carry is the bit shifted out.
			f = szp(result) | carry;
			break;
		}
		case 1: { // BIT; X and Y of BIT n,(HL) come from an internal register not kept here, so from the value
			final int tested = value & (1 << bit);
			// For example, BIT 7 of 0x80 leaves Z clear and S set. For the indexed form, X and Y
			// come from the address's high byte.
			f = (f & CF) | HF | (tested & SF) | (tested == 0 ? ZF | PF : 0) | (((address >= 0) ? address >> 8 : value) & (YF | XF));
			return;
		}
		case 2: // RES
			result = value & ~(1 << bit);
			break;
		default: // SET
			result = value | (1 << bit);
			break;
		}
		if (address >= 0) {
			write(address, result);
			if (z != 6) {
				setRegPlain(z, result); // DDCB/FDCB also copy the result to a register
			}
		}
		else if (z == 6) {
			write(h << 8 | l, result);
		}
		else {
			setRegPlain(z, result);
		}
	}

	private void executeED(final int op) {
		// ED 40-7F are decoded by their low three bits, with y and p as in the main table.
		if (op >= 0x40 && op < 0x80) {
			final int y = (op >> 3) & 7, p = (op >> 4) & 3;
			switch (op & 7) {
			case 0: { // IN r,(C)
				// Only C is the port number. ED 70 (y 6) sets flags but stores the value nowhere.
				final int value = ports.readPort(c, cycles);
				f = (f & CF) | szp(value);
				if (y != 6) {
					setRegPlain(y, value);
				}
				break;
			}
			case 1: // OUT (C),r
				ports.writePort(c, (y == 6) ? 0 : getRegPlain(y), cycles);
				break;
			case 2: // SBC HL,rr / ADC HL,rr
				// Bit 3 clear is SBC (ED 42 SBC HL,BC) and set is ADC (ED 4A ADC HL,BC). It always
				// works on plain HL.
				setPlainPair(2, ((op & 8) == 0) ? sbc16(getPlainPair(2), getPlainPair(p)) : adc16(getPlainPair(2), getPlainPair(p)));
				break;
			case 3: { // LD (nn),rr / LD rr,(nn)
				final int address = fetchWord();
				if ((op & 8) == 0) {
					write(address, getPlainPair(p) & 0xFF);
					write(address + 1, getPlainPair(p) >> 8);
				}
				else {
					final int low = read(address);
					setPlainPair(p, read(address + 1) << 8 | low);
				}
				break;
			}
			case 4: { // NEG
				// Computes 0 - A through sub to get its flags: A = 0x01 gives 0xFF with C set.
				final int value = a;
				a = 0;
				a = sub(value, 0);
				break;
			}
			case 5: // RETN / RETI
				pc = pop();
				// RETN and RETI both copy IFF2 into IFF1.
				iff1 = iff2;
				break;
			case 6: // IM
				// y & 3 maps 0 and 1 to IM 0, 2 to IM 1 and 3 to IM 2: ED 56 gives y = 2, which is
				// IM 1, and ED 5E gives IM 2.
				im = (y & 3) == 0 || (y & 3) == 1 ? 0 : (y & 3) - 1;
				break;
			default:
				switch (op) {
				case 0x47: i = a; break; // LD I,A
				case 0x4F: r = a; break; // LD R,A
				// P/V reports IFF2, so code can read whether interrupts were enabled.
				case 0x57: a = i; f = (f & CF) | sz(a) | (iff2 ? PF : 0); break; // LD A,I
				case 0x5F: a = r; f = (f & CF) | sz(a) | (iff2 ? PF : 0); break; // LD A,R
				case 0x67: { // RRD
					final int value = read(h << 8 | l);
					// Example: A = 0x12 and (HL) = 0x34 write 0x23 and leave A = 0x14.
					write(h << 8 | l, (a << 4 | value >> 4) & 0xFF);
					a = (a & 0xF0) | (value & 0x0F);
					f = (f & CF) | szp(a);
					break;
				}
				case 0x6F: { // RLD
					final int value = read(h << 8 | l);
					// Example: A = 0x12 and (HL) = 0x34 write 0x42 and leave A = 0x13.
					write(h << 8 | l, (value << 4 | (a & 0x0F)) & 0xFF);
					a = (a & 0xF0) | value >> 4;
					f = (f & CF) | szp(a);
					break;
				}
				default:
					break;
				}
				break;
			}
		}
		else if ((op & 0xE4) == 0xA0) {
			executeBlock(op);
		}
	}

	/** LDI, CPI, INI, OUTI and their decrementing and repeating forms */
	private void executeBlock(final int op) {
		final int step = ((op & 8) == 0) ? 1 : -1;
		final boolean again;
		switch (op & 3) {
		case 0: { // LDI
			final int value = read(h << 8 | l);
			write(d << 8 | e, value);
			setPlainPair(2, (h << 8 | l) + step);
			setPlainPair(1, (d << 8 | e) + step);
			setPlainPair(0, (b << 8 | c) - 1);
			// X is bit 3 of value + A and Y is its bit 1 moved to bit 5. P/V says whether BC is
			// still non-zero.
			final int n = value + a;
			again = (b | c) != 0;
			f = (f & (SF | ZF | CF)) | (n & XF) | ((n << 4) & YF) | (again ? PF : 0);
			break;
		}
		case 1: { // CPI
			final int value = read(h << 8 | l);
			final int result = (a - value) & 0xFF;
			final int half = (a ^ value ^ result) & HF;
			setPlainPair(2, (h << 8 | l) + step);
			setPlainPair(0, (b << 8 | c) - 1);
			// Like LDI, X and Y come from n, here the result less the half-carry.
			final int n = result - (half >> 4);
			f = (f & CF) | NF | (result & SF) | (result == 0 ? ZF : 0) | half | ((b | c) != 0 ? PF : 0) | (n & XF) | ((n << 4) & YF);
			// The repeating form stops when BC reaches zero or a match is found.
			again = (b | c) != 0 && result != 0;
			break;
		}
		case 2: { // INI
			final int value = ports.readPort(c, cycles);
			write(h << 8 | l, value);
			setPlainPair(2, (h << 8 | l) + step);
			b = (b - 1) & 0xFF;
			blockIOflags(value, value + ((c + step) & 0xFF));
			again = b != 0;
			break;
		}
		default: { // OUTI
			// B is decremented before the byte goes out. The flag sum uses L after HL has stepped.
			b = (b - 1) & 0xFF;
			final int value = read(h << 8 | l);
			ports.writePort(c, value, cycles);
			setPlainPair(2, (h << 8 | l) + step);
			blockIOflags(value, value + l);
			again = b != 0;
			break;
		}
		}
		// Repeating forms wind PC back over the two-byte ED instruction, so each pass is a
		// separate step and an interrupt can come in between passes.
		if ((op & 0x10) != 0 && again) {
			pc = (pc - 2) & 0xFFFF;
			cycles += 5;
		}
	}

	private void blockIOflags(final int value, final int k) {
		// N is bit 7 of the transferred byte. H and C are set when k passes 0xFF. P is the parity
		// of (k & 7) XOR B.
		f = sz(b) | ((value >> 6) & NF) | (k > 0xFF ? HF | CF : 0) | parity((k & 7) ^ b);
	}

	/**
	 * The operations are 0 ADD, 1 ADC, 2 SUB, 3 SBC, 4 AND, 5 XOR, 6 OR and 7 CP. CP keeps A
	 * because sub's result is discarded.
	 */
	private void alu(final int operation, final int value) {
		switch (operation) {
		case 0: add(value, 0); break;
		case 1: add(value, f & CF); break;
		case 2: a = sub(value, 0); break;
		case 3: a = sub(value, f & CF); break;
		case 4: a &= value; f = szp(a) | HF; break;
		case 5: a ^= value; f = szp(a); break;
		case 6: a |= value; f = szp(a); break;
		default: // CP takes X and Y from the operand
			sub(value, 0);
			f = (f & ~(YF | XF)) | (value & (YF | XF));
			break;
		}
	}

	private void add(final int value, final int carry) {
		final int result = a + value + carry;
		// result >> 8 is at most 1, so it is the carry. Overflow means the operands have the same
		// sign and the result's sign differs, moved from bit 7 to bit 2. For example, 0x7F + 0x01
		// sets S, H and P/V.
		f = sz(result & 0xFF) | (result >> 8) | ((a ^ value ^ result) & HF) | (((a ^ ~value) & (a ^ result) & 0x80) >> 5);
		a = result & 0xFF;
	}

	private int sub(final int value, final int carry) {
		final int result = a - value - carry;
		// A negative result makes result >> 8 equal -1, and & CF keeps the borrow: 0x00 - 0x01
		// gives 0xFF with C set.
		f = sz(result & 0xFF) | ((result >> 8) & CF) | NF | ((a ^ value ^ result) & HF) | (((a ^ value) & (a ^ result) & 0x80) >> 5);
		return result & 0xFF;
	}

	private int inc(final int value) {
		final int result = (value + 1) & 0xFF;
		// Overflow occurs only at 0x7F to 0x80; H is set when the low nibble wraps to 0.
		f = (f & CF) | sz(result) | (result == 0x80 ? PF : 0) | ((result & 0x0F) == 0 ? HF : 0);
		return result;
	}

	private int dec(final int value) {
		final int result = (value - 1) & 0xFF;
		// Overflow occurs only from 0x80; H is set on a borrow out of a zero low nibble.
		f = (f & CF) | NF | sz(result) | (value == 0x80 ? PF : 0) | ((value & 0x0F) == 0 ? HF : 0);
		return result;
	}

	private int add16(final int x, final int y) {
		final int result = x + y;
		// Keeps S, Z and P/V. H is the carry out of bit 11, and X and Y come from the result's
		// high byte.
		f = (f & (SF | ZF | PF)) | ((result >> 16) & CF) | (((x ^ y ^ result) >> 8) & HF) | ((result >> 8) & (YF | XF));
		return result & 0xFFFF;
	}

	private int adc16(final int x, final int y) {
		final int result = x + y + (f & CF);
		f = ((result >> 8) & (SF | YF | XF)) | ((result & 0xFFFF) == 0 ? ZF : 0) | ((result >> 16) & CF) | (((x ^ y ^ result) >> 8) & HF) | ((~(x ^ y) & (x ^ result) & 0x8000) >> 13);
		return result & 0xFFFF;
	}

	private int sbc16(final int x, final int y) {
		final int result = x - y - (f & CF);
		f = NF | ((result >> 8) & (SF | YF | XF)) | ((result & 0xFFFF) == 0 ? ZF : 0) | ((result >> 16) & CF) | (((x ^ y ^ result) >> 8) & HF) | (((x ^ y) & (x ^ result) & 0x8000) >> 13);
		return result & 0xFFFF;
	}

	private void daa() {
		int correction = 0, carry = f & CF;
		// Example after ADD 0x15 + 0x27 = 0x3C: the low nibble is above 9, so 0x06 is added,
		// giving 0x42 with no carry.
		if ((f & HF) != 0 || (a & 0x0F) > 9) {
			correction = 0x06;
		}
		if (carry != 0 || a > 0x99) {
			correction |= 0x60;
			carry = CF;
		}
		final int half = ((f & NF) != 0) ? (((f & HF) != 0 && (a & 0x0F) < 6) ? HF : 0) : (((a & 0x0F) > 9) ? HF : 0);
		a = (((f & NF) != 0) ? a - correction : a + correction) & 0xFF;
		f = szp(a) | (f & NF) | carry | half;
	}

	private static int sz(final int value) {
		return (value & (SF | YF | XF)) | (value == 0 ? ZF : 0);
	}

	private static int szp(final int value) {
		return sz(value) | parity(value);
	}

	private static int parity(final int value) {
		return ((Integer.bitCount(value & 0xFF) & 1) == 0) ? PF : 0;
	}

	/** NZ, Z, NC, C, PO, PE, P, M */
	private boolean isCondition(final int condition) {
		// condition >> 1 picks the flag, and the low bit says whether it must be set: 0 is NZ and
		// 7 is M.
		final int flag = CONDITION_FLAGS[condition >> 1];
		return ((f & flag) != 0) == ((condition & 1) != 0);
	}

	private void incR() {
		// Only the low 7 bits count, so a bit 7 set by LD R,A survives.
		r = (r & 0x80) | ((r + 1) & 0x7F);
	}

	private int read(final int address) {
		return memory.readByte(address & 0xFFFF, cycles);
	}

	private void write(final int address, final int value) {
		memory.writeByte(address & 0xFFFF, value & 0xFF, cycles);
	}

	private int fetchOpcode() {
		incR();
		return fetch();
	}

	private int fetch() {
		final int address = pc;
		pc = (address + 1) & 0xFFFF;
		return memory.readByte(address, cycles);
	}

	private int fetchWord() {
		final int low = fetch();
		// The low byte comes first.
		return fetch() << 8 | low;
	}

	private void push(final int value) {
		// Example: SP 0xF000 pushing 0x1234 stores 0x12 at 0xEFFF and 0x34 at 0xEFFE, leaving SP
		// at 0xEFFE.
		sp = (sp - 1) & 0xFFFF;
		write(sp, value >> 8);
		sp = (sp - 1) & 0xFFFF;
		write(sp, value);
	}

	private int pop() {
		final int low = read(sp);
		sp = (sp + 1) & 0xFFFF;
		final int high = read(sp);
		sp = (sp + 1) & 0xFFFF;
		return high << 8 | low;
	}

	/** (HL), or (IX+d) / (IY+d) with the displacement fetched */
	private int memoryAddress() {
		return (index == 0) ? h << 8 | l : indexAddress();
	}

	private int indexAddress() {
		// Each call fetches a displacement byte, so an instruction may call it only once.
		final int offset = (byte)fetch();
		return (((index == 1) ? ix : iy) + offset) & 0xFFFF;
	}

	private int operand(final int z) {
		return (z == 6) ? read(memoryAddress()) : getReg(z);
	}

	/** B, C, D, E, H, L, -, A with H and L replaced by the halves of IX/IY after a prefix */
	private int getReg(final int z) {
		// After a prefix, codes 4 and 5 mean the high and low bytes of IX or IY.
		if (index != 0 && (z == 4 || z == 5)) {
			final int xy = (index == 1) ? ix : iy;
			return (z == 4) ? xy >> 8 : xy & 0xFF;
		}
		return getRegPlain(z);
	}

	private void setReg(final int z, final int value) {
		if (index != 0 && (z == 4 || z == 5)) {
			final int xy = (index == 1) ? ix : iy;
			// Replaces one byte and keeps the other half of the index register.
			final int result = (z == 4) ? (value << 8 | (xy & 0xFF)) : ((xy & 0xFF00) | value);
			if (index == 1) {
				ix = result;
			}
			else {
				iy = result;
			}
			return;
		}
		setRegPlain(z, value);
	}

	private int getRegPlain(final int z) {
		switch (z) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return h;
		case 5: return l;
		default: return a;
		}
	}

	private void setRegPlain(final int z, final int value) {
		switch (z) {
		case 0: b = value; break;
		case 1: c = value; break;
		case 2: d = value; break;
		case 3: e = value; break;
		case 4: h = value; break;
		case 5: l = value; break;
		default: a = value; break;
		}
	}

	/** BC, DE, HL (or IX/IY after a prefix), SP */
	private int getPair(final int p) {
		// p is 0 BC, 1 DE, 2 HL and 3 SP.
		return (p == 2 && index != 0) ? ((index == 1) ? ix : iy) : getPlainPair(p);
	}

	private void setPair(final int p, final int value) {
		if (p == 2 && index == 1) {
			ix = value & 0xFFFF;
		}
		else if (p == 2 && index == 2) {
			iy = value & 0xFFFF;
		}
		else {
			setPlainPair(p, value);
		}
	}

	private int getPlainPair(final int p) {
		switch (p) {
		case 0: return b << 8 | c;
		case 1: return d << 8 | e;
		case 2: return h << 8 | l;
		default: return sp;
		}
	}

	private void setPlainPair(final int p, final int value) {
		final int high = (value >> 8) & 0xFF, low = value & 0xFF;
		switch (p) {
		case 0: b = high; c = low; break;
		case 1: d = high; e = low; break;
		case 2: h = high; l = low; break;
		default: sp = value & 0xFFFF; break;
		}
	}

	/**
	 * Sets the maskable interrupt input (line 1), level triggered.
	 */
	public void setInterruptLine(final int line, final boolean value) {
		// The line stays high until a device lowers it, so the interrupt is taken again once
		// interrupts are enabled if it is still high.
		interruptLine = value;
	}

	public boolean isHalted() {
		return halted;
	}

	public boolean isInterruptsEnabled() {
		return iff1;
	}

	/**
	 * The address of the instruction being executed, set before its opcode is fetched.
	 */
	public int getPrevPC() {
		return prevPC;
	}

	public int getPC() {
		return pc;
	}

	public int getSP() {
		return sp;
	}

	public int indexOfPC() {
		return 7;
	}

	public String[] getRegisterNames() {
		return REGISTER_NAMES;
	}

	/** the shadow registers, R and I */
	public boolean isAdditionalRegister(final int index) {
		return index >= 8;
	}

	public String[] getFlagNames() {
		return FLAG_NAMES;
	}

	public boolean isFlagSet(final int bit) {
		return (f & (1 << bit)) != 0;
	}

	/**
	 * 0 BC, 1 DE, 2 HL, 3 AF, 4 IX, 5 IY, 6 SP, 7 PC, 8-11 BC', DE', HL', AF', 12 R, 13 I
	 */
	public int getRegisterValue(final int index) {
		switch (index) {
		case 0: case 1: case 2: return getPlainPair(index);
		case 3: return a << 8 | f;
		case 4: return ix;
		case 5: return iy;
		case 6: return sp;
		case 7: return pc;
		case 8: return bc2;
		case 9: return de2;
		case 10: return hl2;
		case 11: return af2;
		case 12: return r;
		case 13: return i;
		default: return 0;
		}
	}

	public void setRegValue(final int index, int value) {
		value &= 0xFFFF;
		switch (index) {
		case 0: case 1: case 2: setPlainPair(index, value); break;
		case 3: a = value >> 8; f = value & 0xFF; break;
		case 4: ix = value; break;
		case 5: iy = value; break;
		case 6: sp = value; break;
		case 7: pc = value; break;
		case 8: bc2 = value; break;
		case 9: de2 = value; break;
		case 10: hl2 = value; break;
		case 11: af2 = value; break;
		case 12: r = value & 0xFF; break;
		case 13: i = value & 0xFF; break;
		default: break;
		}
	}

	public State getState() {
		// setState reads the same indices, so both must change together. The running flag, index
		// and cycle count are not saved.
		return new State(new int[] { a, f, b, c, d, e, h, l, ix, iy, sp, pc, af2, bc2, de2, hl2, r, i, im,
				iff1 ? 1 : 0, iff2 ? 1 : 0, halted ? 1 : 0, eiDelay ? 1 : 0, interruptLine ? 1 : 0, prevPC });
	}

	public void setState(final State state) {
		final int[] v = state.values;
		a = v[0]; f = v[1]; b = v[2]; c = v[3]; d = v[4]; e = v[5]; h = v[6]; l = v[7];
		ix = v[8]; iy = v[9]; sp = v[10]; pc = v[11]; af2 = v[12]; bc2 = v[13]; de2 = v[14]; hl2 = v[15];
		r = v[16]; i = v[17]; im = v[18];
		iff1 = v[19] != 0; iff2 = v[20] != 0; halted = v[21] != 0; eiDelay = v[22] != 0; interruptLine = v[23] != 0;
		prevPC = v[24];
	}
}
