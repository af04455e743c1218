/*
 * Drives a YM2413 FM chip by register and data writes, either directly or through an FM-PAC
 * cartridge. A channel's loudness and pitch are measured by stepping the chip 72 cycles per sample
 * and summing the squared samples. The tests cover keying a melodic channel on and off, keying
 * drums in rhythm mode, and the register write events a listener receives.
 */
package components.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import msx.MSXFmPac;

import org.junit.Test;

public class YM2413Test {

	private final YM2413 fm = new YM2413(3579545, 60);

	/**
	 * Port 0 selects the register and port 1 writes its data, so the two calls must come in this
	 * order.
	 */
	private void write(int reg, int value) {
		fm.processInput(0, reg, 0);
		fm.processInput(1, value, 0);
	}

	/** Root mean square of a channel over the given milliseconds; rises counts zero crossings upwards. */
	private int rises;

	private double rms(int channel, int millis) {
		// At 72 cycles a sample, 49716 samples last one second, so 100 ms gives 4971 samples.
		final int samples = 49716 * millis / 1000;
		double sum = 0;
		int previous = 0;
		rises = 0;
		for (int i = 0; i < samples; i++) {
			fm.advanceChannels(72);
			final int sample = fm.getSample(channel);
			sum += (double)sample * sample;
			rises += previous < 0 && sample >= 0 ? 1 : 0;
			previous = sample;
		}
		return Math.sqrt(sum / samples);
	}

	@Test
	public void fmPacWritesKeyOnAChannelThatSoundsAtItsPitchUntilKeyOff() throws IOException {
		final File rom = File.createTempFile("fmpac", ".rom");
		rom.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(new byte[0x10000]);
		}
		final MSXFmPac fmPac = new MSXFmPac(rom, fm);
		fmPac.writeByte(0x7FF6, 0x01, 0); // chip writes on
		// Register 0x21 value 0x18 | 1 sets key on (0x10) and block 4 (0x08 >> 1). Because 288
		// needs nine bits, its top bit goes in bit 0 of that same register.
		final int[][] writes = { { 0x31, 0x30 }, { 0x11, 288 & 0xFF }, { 0x21, 0x18 | 288 >> 8 } }; // piano, A at block 4, key on
		for (int[] w : writes) {
			fmPac.writeByte(0x7FF4, w[0], 0);
			fmPac.writeByte(0x7FF5, w[1], 0);
		}
		assertEquals(0x18 | 288 >> 8, fm.getState().getReg(0x21));
		assertEquals(0, rms(0, 100), 0);
		assertTrue(rms(1, 200) > 500);
		// Half a second of upward zero crossings, doubled, gives the pitch in Hz.
		rms(1, 500);
		// 288 * 49716 Hz * 2^4 / 2^19 = 437 Hz
		assertEquals(437, rises * 2, 4);
		fmPac.writeByte(0x7FF4, 0x21, 0);
		fmPac.writeByte(0x7FF5, 0x08, 0); // key off
		rms(1, 1000);
		assertEquals(0, rms(1, 10), 1);
	}

	@Test
	public void rhythmModeKeysTheDrumsFromRegister0E() {
		write(0x16, 0x20);
		write(0x26, 0x05);
		write(0x0E, 0x30); // rhythm mode, bass drum
		assertTrue(rms(6, 50) > 300);
		assertEquals(0, rms(7, 10), 0);
		write(0x0E, 0x21); // hi-hat
		assertTrue(rms(7, 50) > 300);
		write(0x0E, 0x00); // rhythm off: channel 7 plays its own instrument, which is not keyed
		rms(7, 1000);
		assertEquals(0, rms(7, 10), 1);
	}

	@Test
	public void registerWritesAreReportedAsRegisterAndDataWithTheOldValueStillInTheState() {
		final List<Integer> events = new ArrayList<Integer>();
		fm.addOutputListener((type, value, dot) -> {
			if (type == 0x330000) {
				events.add(value);
				events.add(fm.getState().getReg(value & 0x3F));
			}
		});
		write(0x30, 0x12);
		write(0x30, 0x34);
		write(0x40, 0x56); // beyond the registers: dropped
		assertEquals(java.util.Arrays.asList(0x30 | 0x12 << 6, 0, 0x30 | 0x34 << 6, 0x12), events);
	}
}
