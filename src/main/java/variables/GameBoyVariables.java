/*
 * Builds a tree of labelled read-only entries describing Game Boy hardware registers, grouped
 * under "PPU", "APU" and "Game Boy" in that insertion order. Each entry is an anonymous
 * AbstractVariable whose getValue reads the state object captured at construction every time it is
 * called and formats the byte as two hex digits. The name arrays are index-aligned with the switch
 * cases and the address table, so an added name needs a matching case or getValue throws
 * ArrayIndexOutOfBoundsException. LCDC, STAT, IE and IF also expose per-bit child entries.
 */
package variables;

import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.util.LinkedHashMap;
import java.util.Map;

import system.GameBoy;

public final class GameBoyVariables extends AbstractVariables {

	/**
	 * Order must match cases 0 to 10 of the switch in createPPURegisterVariable; entries 0 and 1
	 * also get bit breakdowns.
	 */
	private static final String[] PPU_REGISTER_NAMES = {
			"LCDC ($FF40)",
			"STAT ($FF41)",
			"SCY  ($FF42)",
			"SCX  ($FF43)",
			"LY   ($FF44)",
			"LYC  ($FF45)",
			"BGP  ($FF47)",
			"OBP0 ($FF48)",
			"OBP1 ($FF49)",
			"WY   ($FF4A)",
			"WX   ($FF4B)", };

	/**
	 * Position, not address, decides the mapping: entry n is read by case n in createAPUVariable.
	 */
	private static final String[] APU_REGISTER_NAMES = {
			"NR50 ($FF24)",
			"NR51 ($FF25)",
			"NR52 ($FF26)",
			"NR10 ($FF10)",
			"NR11 ($FF11)",
			"NR12 ($FF12)",
			"NR13 ($FF13)",
			"NR14 ($FF14)",
			"NR21 ($FF16)",
			"NR22 ($FF17)",
			"NR23 ($FF18)",
			"NR24 ($FF19)",
			"NR30 ($FF1A)",
			"NR31 ($FF1B)",
			"NR32 ($FF1C)",
			"NR33 ($FF1D)",
			"NR34 ($FF1E)",
			"NR41 ($FF20)",
			"NR42 ($FF21)",
			"NR43 ($FF22)",
			"NR44 ($FF23)", };

	private static final String[] SYSTEM_VARIABLE_NAMES = {
			"IE  ",	// $FFFF
			"IF  ", // $FF0F
			"SVBK", // $FF70
			"DIV ", // $FF04
			"TIMA", // $FF05
			"TMA ", // $FF06
			"TAC ", // $FF07
			"JOYP", // $FF00
			"SB  ", // $FF01
			"SC  "	// $FF02
	};

	/**
	 * Parallel to SYSTEM_VARIABLE_NAMES; each value is the low byte used both as index into the
	 * array from getHRam and, ORed with 0xFF00, as the address in the label, so that array needs
	 * at least 256 entries for IE at 0xFF.
	 */
	private static final int[] SYSTEM_VARIABLE_ADDRESS = {
			0xFF,	// $FFFF IE
			0x0F,	// $FF0F IF
			0x70,    // $FF70
			0x04,    // $FF04
			0x05,    // $FF05
			0x06,    // $FF06
			0x07,    // $FF07
			0x00,    // $FF00
			0x01,    // $FF01
			0x02  	// $FF02
	};

	protected GameBoyVariables(GameBoy gameBoy) {
		super(createVariables(gameBoy));
	}

	/**
	 * The LinkedHashMap keeps the three groups in the order they are put.
	 */
	private static Map<String, Variable[]> createVariables(GameBoy gameBoy) {
		GameBoy.State state = gameBoy.getState();
		Map<String, Variable[]> map = new LinkedHashMap<>();
		map.put("PPU", createPPUVariables(state.getLCDstate()));
		map.put("APU", createAPUVariables(state.getSoundState()));
		map.put("Game Boy", createSystemVariables(state));
		return map;
	}

	/**
	 * One entry per name, so the name array alone fixes the count.
	 */
	private static Variable[] createPPUVariables(GBLCDController.State state) {
		Variable[] variables = new Variable[PPU_REGISTER_NAMES.length];
		for (int i = 0; i < variables.length; i++) {
			variables[i] = createPPURegisterVariable(state, i);
		}
		return variables;
	}

	private static Variable createPPURegisterVariable(GBLCDController.State ppu, final int index) {

		// Row 0 names the eight LCDC bits and row 1 the STAT bits; STAT slot 0 stays null because
		// bits 0 and 1 are shown together as the mode under bit 1.
		String[][] bitNames = new String[2][];
		bitNames[0] = new String[] {
				"BG/Window Display/Priority",
				"OBJ (Sprite) Display Enable",
				"OBJ (Sprite) Size",
				"BG Tile Map Display Select",
				"BG & Window Tile Data Select",
				"Window Display Enable",
				"Window Tile Map Display Select",
				"LCD Display Enable" };
		bitNames[1] = new String[7];
		bitNames[1][1] = "Mode Flag";
		bitNames[1][2] = "Coincidence Flag";
		bitNames[1][3] = "Mode 0 H-Blank Interrupt";
		bitNames[1][4] = "Mode 1 V-Blank Interrupt";
		bitNames[1][5] = "Mode 2 OAM Interrupt";
		bitNames[1][6] = "LYC=LY Coincidence Interrupt";

		final String[][] lcdcBitValues = {
				{ "Off", "On" },
				{ "Off", "On" },
				{ "8x8", "8x16" },
				{ "9800-9BFF", "9C00-9FFF" },
				{ "8800-97FF", "8000-8FFF" },
				{ "Off", "On" },
				{ "9800-9BFF", "9C00-9FFF" },
				{ "Off", "On" }
		};
		final String[] modeNames = {
				"H-Blank", "V-Blank", "OAM", "Render"
		};
		Variable[] subVariables;
		if (index < bitNames.length) {
			// LCDC gets eight children, STAT six (bits 6 down to 1).
			subVariables = new Variable[index == 0 ? bitNames[index].length : bitNames[index].length - 1 ];
			for (int subIndex = 0; subIndex < subVariables.length; subIndex++) {
				// Children are listed highest bit first: for LCDC subIndex 0 maps to bit 7 and
				// subIndex 7 to bit 0.
				final int bitIndex = bitNames[index].length - 1 - subIndex;
				subVariables[subIndex] = new AbstractVariable("Bit " + bitIndex + " - " + bitNames[index][bitIndex]) {
					@Override
					public String getValue() {
						if (index == 0) {
							// For LCDC 0x91, bit 4 gives (0x91 >> 4) & 1 = 1 and shows "1
							// (8000-8FFF)".
							int bitValue = (ppu.getRegLCDC() >> bitIndex) & 1;
							return bitValue + " (" + lcdcBitValues[bitIndex][bitValue] + ")";
						}
						// STAT bits 3 to 6 are interrupt enables shown through toEnabledString.
						if (bitIndex > 2) {
							return toEnabledString((ppu.getRegSTAT() & (1 << bitIndex)) != 0);
						}
						if (bitIndex == 2) {
							return (ppu.getRegSTAT() & (1 << bitIndex)) != 0 ? "LYC=LY" : "LYC<>LY";
						}
						// Reached only for bit 1: the two low STAT bits form the mode, so STAT
						// 0x85 shows "1 (V-Blank)".
						int mode = ppu.getRegSTAT() & 3;
						return mode + " (" + modeNames[mode] + ")";
					};
				};
			}
		} else {
			// Registers after STAT have no children.
			subVariables = Variable.NO_VARIABLES;
		}
		return new AbstractVariable(String.format("%s", PPU_REGISTER_NAMES[index])) {
			@Override
			public String getValue() {
				int value;
				switch (index) {
				case 0:
					value = ppu.getRegLCDC();
					break;
				case 1:
					value = ppu.getRegSTAT();
					break;
				case 2:
					value = ppu.getRegSCY();
					break;
				case 3:
					value = ppu.getRegSCX();
					break;
				case 4:
					value = ppu.getRegLY();
					break;
				case 5:
					value = ppu.getRegLYC();
					break;
				case 6:
					value = ppu.getRegBGP();
					break;
				case 7:
					value = ppu.getRegOBP0();
					break;
				case 8:
					value = ppu.getRegOBP1();
					break;
				case 9:
					value = ppu.getRegWY();
					break;
				case 10:
					value = ppu.getRegWX();
					break;
				default:
					throw new ArrayIndexOutOfBoundsException(index);
				}
				return String.format("$%02X", value);
			}

			@Override
			public Variable[] getVariables() {
				return subVariables;
			}
		};
	}

	private static Variable[] createAPUVariables(GBSoundController.State state) {
		Variable[] variables = new Variable[APU_REGISTER_NAMES.length];
		for (int i = 0; i < variables.length; i++) {
			variables[i] = createAPUVariable(state, i);
		}
		return variables;
	}

	private static Variable createAPUVariable(GBSoundController.State state, int index) {

		return new AbstractVariable(String.format("%s", APU_REGISTER_NAMES[index])) {
			@Override
			public String getValue() {
				int value;
				switch (index) {
				case 0:
					value = state.getRegNR50();
					break;
				case 1:
					value = state.getRegNR51();
					break;
				case 2:
					value = state.getRegNR52();
					break;
				case 3:
					value = state.getRegNR10();
					break;
				case 4:
					value = state.getRegNR11();
					break;
				case 5:
					value = state.getRegNR12();
					break;
				case 6:
					value = state.getRegNR13();
					break;
				case 7:
					value = state.getRegNR14();
					break;
				case 8:
					value = state.getRegNR21();
					break;
				case 9:
					value = state.getRegNR22();
					break;
				case 10:
					value = state.getRegNR23();
					break;
				case 11:
					value = state.getRegNR24();
					break;
				case 12:
					value = state.getRegNR30();
					break;
				case 13:
					value = state.getRegNR31();
					break;
				case 14:
					value = state.getRegNR32();
					break;
				case 15:
					value = state.getRegNR33();
					break;
				case 16:
					value = state.getRegNR34();
					break;
				case 17:
					value = state.getRegNR41();
					break;
				case 18:
					value = state.getRegNR42();
					break;
				case 19:
					value = state.getRegNR43();
					break;
				case 20:
					value = state.getRegNR44();
					break;
				default:
					throw new ArrayIndexOutOfBoundsException(index);
				}
				return String.format("$%02X", value);
			}
		};
	}

	private static Variable[] createSystemVariables(GameBoy.State state) {
		Variable[] variables = new Variable[SYSTEM_VARIABLE_NAMES.length];
		for (int i = 0; i < variables.length; i++) {
			variables[i] = createSystemVariable(state, i);
		}
		return variables;
	}

	/**
	 * Creates the entry for one system register, whose value is the HRAM array entry at the table
	 * offset.
	 */
	private static Variable createSystemVariable(GameBoy.State state, final int index) {
		final int[] memory = state.getHRam();
		final int address = SYSTEM_VARIABLE_ADDRESS[index];

		Variable[] subVariables;
		// Only IE (index 0) and IF (index 1) get per-interrupt children.
		switch (index) {
		case 0:
		case 1:
			subVariables = createInterruptVariables(state, index);
			break;
		default:
			subVariables = Variable.NO_VARIABLES;
			break;
		}

		// Pads the name and appends the full address, so index 1 yields "IF   ($FF0F)".
		return new AbstractVariable(String.format("%s ($%04X)", SYSTEM_VARIABLE_NAMES[index], 0xFF00 | address)) {
			@Override
			public String getValue() {
				return String.format("$%02X", memory[address]);
			}

			@Override
			public Variable[] getVariables() {
				return subVariables;
			}
		};
	}

	/**
	 * Builds five children for bits 0 to 4 of IE or IF, read from the same HRAM entry as the
	 * parent.
	 */
	private static Variable[] createInterruptVariables(GameBoy.State state, int index) {
		final String[] interruptNames = {
				"V-Blank Interrupt",
				"LCD STAT Interrupt",
				"Timer Interrupt",
				"Serial Interrupt",
				"Joypad Interrupt",
		};
		final Variable[] variables = new Variable[interruptNames.length];
		final String meaning = index == 0 ? " (Enabled)" : " (Requested)";
		final int[] memory = state.getHRam();
		final int address = SYSTEM_VARIABLE_ADDRESS[index];
		for (int i = 0; i < interruptNames.length; i++) {
			final int bitIndex = i;
			variables[i] = new AbstractVariable(interruptNames[bitIndex]) {
				@Override
				public String getValue() {
					// A set bit is tagged by register: IF = 0x05 shows V-Blank and Timer as "1
					// (Requested)" and the other three as "0".
					int bitValue = (memory[address] >> bitIndex) & 1;
					return bitValue + (bitValue != 0 ? meaning : "");
				}
			};
		}
		return variables;
	}

}
