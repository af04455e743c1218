package components.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The VDP of an MSX1 (a V9938 outside V9938 mode behaves as a TMS9918A) through its two ports.
 */
public class TMS9918ATest {

	private final V9938 vdp = new V9938(false);
	/** Events as type, value pairs. */
	private final List<int[]> events = new ArrayList<int[]>();

	public TMS9918ATest() {
		vdp.addOutputListener((type, value, dot) -> events.add(new int[] {type, value}));
		vdp.reset();
	}

	private void reg(int reg, int value) {
		// Data byte first, then 80h | register.
		vdp.processInput(1, value, 0);
		vdp.processInput(1, 0x80 | reg, 0);
	}

	private void address(int address, boolean write) {
		vdp.processInput(1, address & 0xff, 0);
		// Bit 6 of the second byte marks a write address.
		vdp.processInput(1, (write ? 0x40 : 0) | address >> 8, 0);
	}

	private List<Integer> values(int type) {
		List<Integer> values = new ArrayList<Integer>();
		for (int[] event : events) {
			if (event[0] == type) {
				values.add(event[1]);
			}
		}
		return values;
	}

	@Test
	public void portsWriteRegistersAndVramWithAutoIncrementAndReadAhead() {
		reg(7, 0xf4);
		assertEquals(0xf4, vdp.getState().getReg(7));
		// Register write events: before (data << 8 | reg), after (data << 16 | old << 8 | reg).
		assertEquals(List.of(0xf407), values(0x110011));
		assertEquals(List.of(0xf40007), values(0x110012));
		// Only three bits select the register on this chip: register 9 is register 1.
		reg(9, 0x40);
		// 9 & 7 = 1.
		assertEquals(0x40, vdp.getState().getReg(1));

		// Set directly so the write event can show the old value.
		vdp.getVRAM()[0x1200] = 0x99;
		address(0x1200, true);
		vdp.processInput(0, 0x11, 0);
		vdp.processInput(0, 0x22, 0);
		assertEquals(0x11, vdp.getVRAM()[0x1200]);
		assertEquals(0x22, vdp.getVRAM()[0x1201]);
		assertEquals(0x1202, vdp.getAddress());
		// The write event carries the old value above the address.
		assertEquals(0x99 << 20 | 0x1200, (int)values(0x110004).get(0));

		// A read address fetches the first byte at once; each read returns it and fetches on.
		vdp.getVRAM()[0x1202] = 0x33;
		address(0x1200, false);
		// The read ahead has already fetched 1200h, so the address is one further.
		assertEquals(0x1201, vdp.getAddress());
		assertEquals(0x11, vdp.readByte(0, 0));
		assertEquals(0x22, vdp.readByte(0, 0));
		assertEquals(0x33, vdp.readByte(0, 0));

		// The address wraps at 16 KB.
		address(0x3fff, true);
		vdp.processInput(0, 0x44, 0);
		// 3FFFh + 1 wraps to 0.
		assertEquals(0, vdp.getAddress());
	}

	@Test
	public void statusReadResetsTheLatchAndTheFirstByteSetsTheLowAddress() {
		address(0x2000, true);
		vdp.processInput(1, 0x34, 0);
		assertEquals(0x2034, vdp.getAddress());
		// Reading status resets the first-byte latch.
		vdp.readByte(1, 0);
		// After the status read 0x87 is a first byte again, not a register number.
		vdp.processInput(1, 0x87, 0);
		vdp.processInput(1, 0x41, 0);
		// 87h is the low byte and 41h the high with bit 6 for writing: 0187h.
		assertEquals(0x0187, vdp.getAddress());
		assertEquals(0, vdp.getState().getReg(7));
		// A data port access resets the latch as well.
		vdp.processInput(1, 0x05, 0);
		vdp.readByte(0, 0);
		reg(7, 0x12);
		assertEquals(0x12, vdp.getState().getReg(7));
	}

	@Test
	public void frameFlagRaisesTheInterruptOnlyWhenEnabledAndReadingStatusClearsIt() {
		vdp.update(192 * 228);
		assertEquals(192, vdp.getLine());
		// Type 1100BFh is the interrupt line level.
		assertTrue(values(0x1100BF).stream().noneMatch(v -> v > 0));
		// Enabling the interrupt with the flag pending raises it at once.
		reg(1, 0x20);
		// Bit 5 of register 1 enables the frame interrupt.
		assertEquals(1, (int)values(0x1100BF).get(values(0x1100BF).size() - 1));
		// Status bit 7 is the frame flag; the read clears it and lowers the line.
		assertEquals(0x80, vdp.readByte(1, 0) & 0x80);
		assertEquals(0, (int)values(0x1100BF).get(values(0x1100BF).size() - 1));
		assertEquals(0, vdp.readByte(1, 0) & 0x80);

		// The next frame raises it when line 192 starts; lines wrap at 262.
		events.clear();
		vdp.update(262 * 228);
		assertEquals(192, vdp.getLine());
		assertEquals(List.of(1), values(0x1100BF));
		assertEquals(262, values(0x110000).size());
		assertTrue(values(0x110000).contains(0));
	}

	@Test
	public void modeChangesAreReportedWithTheirModeBits() {
		events.clear();
		reg(1, 0x10); // M1: text
		reg(0, 0x02); // M3 as well
		reg(1, 0x00); // M3 only: Graphics 2
		reg(1, 0x08); // M2 and M3
		// Mode bits as reported: M1 is 1, M3 is 2 and M2 is 4.
		assertEquals(List.of(1, 3, 2, 6), values(0x110001));
		assertEquals("SCREEN 2", vdp.getModeName(2));
	}

	@Test
	public void vramAccessTooFastDuringTheActiveDisplayIsReported() {
		// Bit 6 of register 1 turns the display on.
		reg(1, 0x40);
		address(0, true);
		vdp.update(10 * 228);
		vdp.processInput(0, 1, 0);
		// 28 cycles after the last access is too soon; 29 is enough.
		vdp.processInput(0, 1, 28);
		assertEquals(1, values(0x1100FF).size());
		vdp.processInput(0, 1, 28 + 29);
		assertEquals(1, values(0x1100FF).size());
		// In the border lines any speed is fine, and so it is in V9938 mode.
		vdp.update(190 * 228);
		vdp.processInput(0, 1, 0);
		vdp.processInput(0, 1, 0);
		vdp.update(80 * 228);
		vdp.setV9938mode(true);
		vdp.processInput(0, 1, 0);
		vdp.processInput(0, 1, 0);
		assertEquals(1, values(0x1100FF).size());
	}
}
