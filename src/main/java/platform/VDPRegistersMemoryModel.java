/*
 * Presents the video chip's registers to the memory editor as a byte range named VDP. Reads come
 * from the VDP state object fetched once at construction, while writes go through the MSX object,
 * and the size follows the machine's register count. Registers 0 and 1 get a bit-by-bit breakdown
 * of their current value, with wording that depends on whether the machine is an MSX2. Registers 2
 * to 7 get only their name. A register's source text is its recorded trace, rendered by the owning
 * editor model.
 */
package platform;

import components.video.TMS9918A;

import java.util.Arrays;
import java.util.List;

import system.MSX;

class VDPRegistersMemoryModel implements MemoryEditorModel.MemoryModel {
	// VDP Registers State
	private final TMS9918A.State state;
	private final String[] LABELS;
	final MSXMemoryEditorModel editorModel;
	private final MSX msx;

	VDPRegistersMemoryModel(MSXMemoryEditorModel editorModel, MSX msx) {
		this.editorModel = editorModel;
		this.msx = msx;
		state = msx.getState().getVDPstate();
		// Only eight labels exist, so hasLabel answers false for the registers past them that
		// length() reports in V9938 mode.
		LABELS = new String[]{
				"Mode Control No. 1",
				"Mode Control No. 2",
				"Name Table Base Address",
				"Color Table Base Address",
				"Pattern Generator Table Base Address",
				"Sprite Attribute Table Base Address",
				"Sprite Pattern Generator Table Base Address",
				"Overscan/Backdrop Color"
		};
	}

	@Override
	public String getName() {
		return "VDP";
	}

	@Override
	public int length() {
		return msx.getNumberOfVdpRegisters();
	}

	@Override
	public int readByte(int i) {
		return state.getReg(i);
	}

	@Override
	public void writeByte(int i, int v) {
		// Writes go through the MSX object rather than the state object, so the machine applies
		// the new register value itself.
		msx.setVdpReg(i, v);
	}

	@Override
	public boolean hasLabel(int i) {
		return i < LABELS.length;
	}

	@Override
	public List<String> getLabels(int i) {
		// Callers must check hasLabel first, because an index of eight or more lies past the array
		// and would throw.
		String label = LABELS[i];
		switch (i) {
			case 0:
				int v = readByte(i);
				String bits;
				if (msx.isMSX2()) {
					// Each line shows a bit number and that bit's value. For example, with v =
					// 0x12 bit 4 and bit 1 read 1 and every other bit reads 0.
					bits = "7 (" + ((v & 0x80) >> 7) + ") - Unused\n" +
							"6 (" + ((v & 0x40) >> 6) + ") - DiGitize mode\n" +
							"5 (" + ((v & 0x20) >> 5) + ") - Light pen/mouse on\n" +
							"4 (" + ((v & 0x10) >> 4) + ") - H-Blank Interrupt Enable\n" +
							"3 (" + ((v & 0x08) >> 3) + ") - Mode M5\n" +
							"2 (" + ((v & 0x04) >> 2) + ") - Mode M4\n" +
							"1 (" + ((v & 0x02) >> 1) + ") - Mode M3\n" +
							"0 (" + ((v & 0x01) >> 0) + ") - External video input";
				} else { // MSX1
					// On MSX1 only bits 1 and 0 of register 0 are described.
					bits = "1 (" + ((v & 0x02) >> 1) + ") - Mode M3\n" +
							"0 (" + ((v & 0x01) >> 0) + ") - External video input";
				}
				return Arrays.asList(label + "\n" + bits);
			case 1:
				v = readByte(i);
				// Only the meaning of bit 7 depends on the machine type, so the rest of register
				// 1's breakdown is shared.
				bits = "7 (" + ((v & 0x80) >> 7) + ") - " + (msx.isMSX2() ? "VRAM size control" + "\n" : "Unused" + "\n") +
						"6 (" + ((v & 0x40) >> 6) + ") - Screen output control" + "\n" +
						"5 (" + ((v & 0x20) >> 5) + ") - V-Blank Interrupt Enable" + "\n" +
						"4 (" + ((v & 0x10) >> 4) + ") - Mode M1" + "\n" +
						"3 (" + ((v & 0x08) >> 3) + ") - Mode M2" + "\n" +
						"2 (" + ((v & 0x04) >> 2) + ") - Unused" + "\n" +
						"1 (" + ((v & 0x02) >> 1) + ") - Sprite size" + "\n" +
						"0 (" + ((v & 0x01) >> 0) + ") - Sprite zoom";
				return Arrays.asList(label + "\n" + bits);
			default:
				return Arrays.asList(label);
		}
	}

	@Override
	public boolean isInitialized(int i) {
		// Every register counts as initialized, so the editor never marks a register value as
		// unset.
		return true;
	}

	@Override
	public String getSource(int i) {
		// The source text is the trace recorded for register i, formatted by the editor model.
		return editorModel.traceToString(MSXMemoryTracer.getVDPsource(i));
	}

	@Override
	public String addressToString(int address) {
		// Addresses are shown in uppercase hex without padding, so address 10 appears as "A".
		return String.format("%X", address);
	}
}
