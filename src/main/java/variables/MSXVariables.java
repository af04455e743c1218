/*
 * Builds labelled read-only entries for an MSX machine: a VDP group, an SN76489 PSG group and a
 * YM2413 FM group, inserted in that order. Each entry reads the chip state captured at
 * construction whenever getValue is called. The VDP group holds the scanline, the VDP address and
 * a node listing the eight registers, whose first two get per-bit children and whose table
 * registers also show a base address taken from the MSX object.
 */
package variables;

import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import system.MSX;

public final class MSXVariables extends AbstractVariables {

	private static final String[] VDP_REGISTER_NAMES = {
			"Mode Control No. 1",
			"Mode Control No. 2",
			"Name Table Base Address",
			"Color Table Base Address",
			"Pattern Generator Table Base Address",
			"Sprite Attribute Table Base Address",
			"Sprite Pattern Generator Table Base Address",
			"Overscan/Backdrop Color",
	};

	protected MSXVariables(MSX msx) {
		super(createVariables(msx));
	}

	private static Map<String, Variable[]> createVariables(MSX msx) {
		MSX.State state = msx.getState();
		Map<String, Variable[]> map = new LinkedHashMap<>();
		map.put("VDP", createVDPVariables(state.getVDPstate(), msx));
		map.put("PSG", createPSGVariables(state.getPSGSNstate()));
		map.put("YM2413", createFMVariables(state.getFMstate()));
		return map;
	}

	private static Variable[] createVDPVariables(TMS9918A.State vdp, MSX msx) {
		final Variable[] registers = createVDPRegisterVariables(vdp,msx);
		// The register node's value is the register count, giving "[8]".
		final String lengthString = "[" + VDP_REGISTER_NAMES.length + "]";
		return new Variable[]{
				new AbstractVariable("Scanline") {
					@Override
					public String getValue() {
						return Integer.toString(vdp.getLine());
					}
				},
				new AbstractVariable("VDP Address") {
					@Override
					public String getValue() {
						return String.format("$%04X", vdp.getRegAddress());
					}
				},
				new AbstractVariable("VDP Registers") {
					@Override
					public String getValue() {
						return lengthString;
					}
					@Override
					public Variable[] getVariables() {
						return registers;
					}
				}
		};
	}

	private static Variable[] createVDPRegisterVariables(TMS9918A.State state, MSX msx) {
		Variable[] variables = new Variable[VDP_REGISTER_NAMES.length];
		for (int i = 0; i < variables.length; i++) {
			variables[i] = createVDPRegisterVariable(state, i, msx);
		}
		return variables;
	}

	private static Variable createVDPRegisterVariable(TMS9918A.State vdp, final int index, final MSX system) {

		String[][] bitNames = {
				{ "External video input",	// 0
						"Mode M3",			// 1
						"Mode M4",			// 2
						"Mode M5",			// 3
						"H-Blank Interrupt Enable",	// 4
						"Light pen/mouse on",	// 5
						"DiGitize mode"	},		// 6
				{ "Sprite zoom",			// 0
						"Sprite size",		// 1
						"Unused",	// 2
						"Mode M2",	// 3
						"Mode M1",	// 4
						"V-Blank Interrupt Enable", // 5
						"Screen output control",	// 6
						"VRAM size control" } 		// 7
		};
		if (!system.isMSX2()) {
			// Without MSX2, register 0 keeps only bits 0 and 1 and register 1 drops bit 7, so the
			// number of children follows the machine.
			bitNames[0] = Arrays.copyOf(bitNames[0], 2);
			bitNames[1] = Arrays.copyOf(bitNames[1], 7);
		}
		Variable[] subVariables;
		if (index < bitNames.length) {
			subVariables = new Variable[bitNames[index].length];
			for (int subIndex = 0; subIndex < subVariables.length; subIndex++) {
				// Highest bit first: on a non-MSX2 machine register 0 yields "Bit 1 - Mode M3"
				// then "Bit 0 - External video input".
				final int bitIndex = subVariables.length - 1 - subIndex;
				subVariables[subIndex] = new AbstractVariable("Bit " + bitIndex + " - " + bitNames[index][bitIndex]) {
					@Override
					public String getValue() {
						return Integer.toString((vdp.getReg(index) >> bitIndex) & 1);
					}
				};
			}
		} else {
			subVariables = Variable.NO_VARIABLES;
		}
		return new AbstractVariable(String.format("[$%02X] - %s", index, VDP_REGISTER_NAMES[index])) {
			@Override
			public String getValue() {
				// Registers 2 to 6 show the byte followed by their table base address in
				// parentheses; the others show the byte alone.
				int address = toVDPaddress(system, index);
				return address >= 0 ? String.format("$%02X ($%04X)", vdp.getReg(index), address)
						: String.format("$%02X", vdp.getReg(index));
			}

			@Override
			public Variable[] getVariables() {
				return subVariables;
			}
		};
	}

	/**
	 * Maps register numbers 2 to 6 to the matching table base address getter on the MSX object; -1
	 * marks registers without a table address.
	 */
	static int toVDPaddress(MSX msx, int i) {
		switch (i) {
		case 2:
			return msx.getScreenMapBaseAddress();
		case 3:
			return msx.getColorTableAddress();
		case 4:
			return msx.getPatternGeneratorTableAddress();
		case 5:
			return msx.getSpriteAttributeTableAddress();
		case 6:
			return msx.getSpritePatternAddress();
		default:
			return -1;
		}
	}

	private static Variable[] createPSGVariables(SN76489.State psg) {
		final Variable[] variables = new Variable[8];
		for (int i = 0; i < variables.length; i++) {
			// Copied into a fresh local each pass so the anonymous class captures a fixed value
			// rather than the loop counter.
			int index=i;
			variables[i] = new AbstractVariable(getPSGRegisterName(index)) {
				@Override
				public String getValue() {
					if (index == 7){
						return String.format("$%02X", psg.getRegNoise());					
					}
					// Odd slots read the tone of channel index/2 as four hex digits and even slots
					// its volume in decimal; slot 7 reads the noise register instead, while slot 6
					// reads the volume of channel 3.
					return (index & 1) != 0
							? String.format("$%04X", psg.getRegTone(index / 2))
							: Integer.toString(psg.getRegVolume(index / 2));
				}
			};
		}
		return variables;
	}

	private static String getPSGRegisterName(int i) {
		if (i >= 6){
			return (i&1)!= 0 ? "Noise Channel" : "Noise Channel Volume";
		}
		// Index 3 gives "Square Wave Channel 2 Frequency"; 6 and 7 name the noise channel.
		return "Square Wave Channel " + (1+ i/2) + ((i&1)!= 0 ? " Frequency" : " Volume");
	}

	private static Variable[] createFMVariables(YM2413.State fm) {
		// One entry per YM2413 register number 0 to 63, labelled "[n]" and shown as two hex
		// digits.
		final Variable[] variables = new Variable[64];
		for (int i = 0; i < variables.length; i++) {
			int index = i;
			variables[i] = new AbstractVariable("["+index+"]") {
				@Override
				public String getValue() {
					return String.format("$%02X", fm.getReg(index));
				}
			};
		}
		return variables;
	}
	
}
