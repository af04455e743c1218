/*
 * Drives an SCC sound chip through its memory-mapped registers. Writing 0x3F to 0x9000 opens the
 * register window; then wave bytes, periods, volumes and the enable mask are written, and each
 * channel's sample is read after a count of cycles.
 */
package components.sound;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SCCTest {

	private final SCC scc = new SCC(3579545, 60);

	@Test
	public void waveIsPlayedOneSampleEveryPeriodPlusOneCyclesAtItsVolume() {
		scc.writeByte(0x9800, 0x40, 0); // window still closed
		assertEquals(0xFF, scc.readByte(0x9800, 0));
		scc.writeByte(0x9000, 0x3F, 0);
		for (int i = 0; i < 32; i++) {
			scc.writeByte(0x9800 + i, i * 4 - 64, 0);
		}
		scc.writeByte(0x9880, 19, 0); // period 19: 20 cycles a sample
		scc.writeByte(0x988A, 8, 0);
		scc.writeByte(0x988F, 0x01, 0);
		assertEquals(0xC0, scc.readByte(0x9800, 0));
		for (int i = 0; i < 40; i++) {
			scc.advanceChannels(20);
			// Sample i plays wave byte i & 31, so the wave wraps after 32 samples: at i = 33 that
			// is (1 * 4 - 64) * 8 * 2 = -960.
			assertEquals(((i & 31) * 4 - 64) * 8 * 2, scc.getSample(0));
		}
		scc.writeByte(0x988F, 0x00, 0);
		scc.advanceChannels(20);
		assertEquals(0, scc.getSample(0));
	}

	@Test
	public void channels4And5ShareAWaveAndShortPeriodsStop() {
		scc.writeByte(0x9000, 0x3F, 0);
		scc.writeByte(0x9860, 0x10, 0);
		scc.writeByte(0x9861, 0x20, 0);
		assertEquals(0x20, scc.readByte(0x98A1, 0));
		scc.writeByte(0x9D8E, 15, 0); // mirror of 0x988E: channel 5 volume
		scc.writeByte(0x9888, 8, 0); // period 8 and below: the channel stands
		scc.writeByte(0x988F, 0x10, 0);
		scc.advanceChannels(100);
		// The fifth channel plays the fourth channel's wave byte 0x10 at volume 15.
		assertEquals(0x10 * 15 * 2, scc.getSample(4));
		scc.writeByte(0x9000, 0x00, 0);
		scc.writeByte(0x9861, 0x30, 0);
		scc.writeByte(0x9000, 0x3F, 0);
		assertEquals(0x20, scc.readByte(0x9861, 0));
	}
}
