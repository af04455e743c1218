package msx;

/**
 * Instruction timing of the Z80 in an MSX: the Z80's T-states plus the one wait state the MSX
 * adds to every opcode fetch (M1 cycle).
 */
public class MSXZ80Info {

	/** T-states of the unprefixed opcodes, for conditional ones when the condition is not met */
	private static final int[] MAIN = {
		 4, 10,  7,  6,  4,  4,  7,  4,  4, 11,  7,  6,  4,  4,  7,  4,
		 8, 10,  7,  6,  4,  4,  7,  4, 12, 11,  7,  6,  4,  4,  7,  4,
		 7, 10, 16,  6,  4,  4,  7,  4,  7, 11, 16,  6,  4,  4,  7,  4,
		 7, 10, 13,  6, 11, 11, 10,  4,  7, 11, 13,  6,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 7,  7,  7,  7,  7,  7,  4,  7,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
		 5, 10, 10, 10, 10, 11,  7, 11,  5, 10, 10,  4, 10, 17,  7, 11,
		 5, 10, 10, 11, 10, 11,  7, 11,  5,  4, 10, 11, 10,  4,  7, 11,
		 5, 10, 10, 19, 10, 11,  7, 11,  5,  4, 10,  4, 10,  4,  7, 11,
		 5, 10, 10,  4, 10, 11,  7, 11,  5,  6, 10,  4, 10,  4,  7, 11 };

	/**
	 * The tables depend only on the opcode, so one shared instance serves everyone.
	 */
	private static final MSXZ80Info INSTANCE = new MSXZ80Info();

	/** cycles by table: 0 unprefixed, 1 CB, 2 ED, 3 DD/FD, 4 DDCB/FDCB */
	private final int[][] cycles = new int[5][256];

	public MSXZ80Info() {
		for (int op = 0; op < 256; op++) {
			// The added 1 is the wait state of the single opcode fetch.
			cycles[0][op] = MAIN[op] + 1;
			// CB opcodes take 8 for registers, 12 for BIT on (HL) and 15 for other (HL) opcodes.
			// The added 2 covers the prefix fetch and the opcode fetch.
			cycles[1][op] = ((op & 7) != 6 ? 8 : (op & 0xC0) == 0x40 ? 12 : 15) + 2;
			// The added 2 is the wait states of the ED fetch and the opcode fetch.
			cycles[2][op] = getEDcycles(op) + 2;
			// DD/FD costs one more fetch (4 T-states and a wait state); (HL) becomes (IX+d) with the
			// displacement read and the address computed
			final boolean memory = op == 0x34 || op == 0x35 || (op >= 0x40 && op < 0xC0 && op != 0x76 && ((op & 7) == 6 || (op & 0xF8) == 0x70));
			// LD A,(IX+d) is 7+1 from the main table plus 13, giving 21: 19 T-states and two wait
			// states. LD (IX+d),n adds 10 to its 11.
			cycles[3][op] = cycles[0][op] + (op == 0x36 ? 10 : memory ? 13 : 5);
			// DDCB takes 20 T-states for BIT and 23 for the rest. The added 2 is the wait states
			// of the DD and CB fetches.
			cycles[4][op] = ((op & 0xC0) == 0x40 ? 20 : 23) + 2;
		}
	}

	private static int getEDcycles(final int op) {
		if (op >= 0x40 && op < 0x80) {
			switch (op & 7) {
			case 0: case 1: return 12; // IN r,(C) / OUT (C),r
			case 2: return 15; // SBC/ADC HL,rr
			case 3: return 20; // LD (nn),rr / LD rr,(nn)
			case 5: return 14; // RETN / RETI
			case 7: return (op == 0x67 || op == 0x6F) ? 18 : (op < 0x60) ? 9 : 8; // RRD/RLD, LD I/R
			default: return 8; // NEG, IM
			}
		}
		// Matches 0xA0-0xA3, 0xA8-0xAB, 0xB0-0xB3 and 0xB8-0xBB.
		if ((op & 0xE4) == 0xA0) {
			return 16; // block instructions, repeats cost 5 more
		}
		return 8;
	}

	public static MSXZ80Info getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the cycles of an instruction without the extra ones of taken branches and repeats.
	 * 
	 * @param opcode the opcode, the byte after the prefixes
	 * @param table 0 unprefixed, 1 CB, 2 ED, 3 DD/FD, 4 DDCB/FDCB
	 */
	public int getMinCycles(final int opcode, final int table) {
		// The opcode is masked to 0-255. A table outside 0-4 throws
		// ArrayIndexOutOfBoundsException.
		return cycles[table][opcode & 0xFF];
	}
}
