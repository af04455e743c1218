package components.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GBSoundControllerTest {

	private final GBSoundController apu = new GBSoundController();

	@Test
	public void lengthEnvelopeAndSweepEndOrShapeTheSquareChannels() {
		apu.writeByte(0xFF16, 0xBF); // channel 2: 50 % duty, length 1
		apu.writeByte(0xFF17, 0xF1); // volume 15, falling every envelope step
		apu.writeByte(0xFF19, 0xC7); // trigger with length enabled
		assertTrue(apu.isChannelEnabled(1));
		// One frame step is 8192 cycles; length 64 - 63 = 1 runs out on the first.
		apu.advanceChannels(8192); // first frame step clocks the length
		assertFalse(apu.isChannelEnabled(1));
		// NR52 keeps the power bit but no channel bit is left set.
		assertEquals(0xF0, apu.getState().getRegNR52());

		apu.writeByte(0xFF17, 0xF1);
		apu.writeByte(0xFF18, 0x00);
		apu.writeByte(0xFF19, 0x87); // no length; (2048 - 0x700) * 4 = 1024 cycles a duty step
		apu.advanceChannels(8192);
		// getSamples sums the level over the advanced cycles: volume 15 for 4096 of 8192.
		assertEquals(15 * 4096, apu.getSamples(1)); // high for half the period
		apu.advanceChannels(8192 * 6); // the envelope step comes with frame step 7
		apu.advanceChannels(8192);
		// The envelope has lowered the volume by one.
		assertEquals(14 * 4096, apu.getSamples(1));

		apu.writeByte(0xFF10, 0x11); // sweep up by frequency >> 1 every 1/128 s
		apu.writeByte(0xFF12, 0xF0);
		apu.writeByte(0xFF13, 0x00);
		apu.writeByte(0xFF14, 0x85); // 0x500 + 0x280 = 0x780, then 0x780 + 0x3C0 overflows
		assertTrue(apu.isChannelEnabled(0));
		apu.advanceChannels(8192 * 4);
		// NR13 keeps 80h, the low byte of 780h; the overflowing sum is not written back and ends
		// the channel.
		assertEquals(0x80, apu.getState().getRegNR13());
		assertFalse(apu.isChannelEnabled(0));
	}

	@Test
	public void waveAndNoiseChannelsTerminalsAndPowerOff() {
		apu.writeByte(0xFF30, 0xF3); // first samples 15 and 3
		apu.writeByte(0xFF1A, 0x80);
		// Volume 50 % shifts each 4-bit sample right by one: 15 gives 7, 3 gives 1.
		apu.writeByte(0xFF1C, 0x40); // volume 50 %
		apu.writeByte(0xFF1D, 0x00);
		apu.writeByte(0xFF1E, 0x87); // (2048 - 0x700) * 2 = 512 cycles a sample
		apu.advanceChannels(512);
		assertEquals(7 * 512, apu.getSamples(2));
		apu.advanceChannels(512);
		assertEquals(1 * 512, apu.getSamples(2));
		apu.writeByte(0xFF1A, 0x00); // DAC off ends the channel
		assertFalse(apu.isChannelEnabled(2));

		apu.writeByte(0xFF21, 0xF0);
		apu.writeByte(0xFF22, 0x08); // 7-bit noise, 8 cycles a shift
		apu.writeByte(0xFF23, 0x80);
		// 8 cycles a shift times 127 shifts, the period of the 7-bit register, twice.
		apu.advanceChannels(8 * 127 * 2);
		final int twoPeriods = apu.getSamples(3);
		apu.advanceChannels(8 * 127);
		// The third period sums to half of the first two, so the sequence repeats every 127
		// shifts.
		assertEquals(twoPeriods / 2, apu.getSamples(3));
		assertTrue(twoPeriods > 0 && twoPeriods < 15 * 8 * 127 * 2);

		apu.writeByte(0xFF24, 0x52);
		apu.writeByte(0xFF25, 0x18);
		// NR51 18h: the false terminal takes the upper nibble (channel 0), the true one the lower
		// (channel 3).
		assertTrue(apu.isTerminalEnabled(false, 0) && apu.isTerminalEnabled(true, 3) && !apu.isTerminalEnabled(true, 0));
		// NR50 52h: the false terminal's volume 5 reads back as 6.
		assertEquals(6, apu.getTerminalVolume(false));
		apu.writeByte(0xFF26, 0x00); // power off clears the registers
		assertEquals(0, apu.getState().getRegNR50());
	}
}
