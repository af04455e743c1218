package components.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AY38910Test {

	private final AY38910 psg = new AY38910(3579545, 60);

	private void write(int reg, int value) {
		// Port 0 selects the register, port 1 writes it.
		psg.processInput(0, reg, 0);
		psg.processInput(1, value, 0);
	}

	/** Levels of channel A, one per generator tick. */
	private int[] levels(int ticks) {
		final int[] levels = new int[ticks];
		for (int i = 0; i < ticks; i++) {
			// One generator tick is 16 chip cycles.
			psg.advanceChannels(16);
			levels[i] = psg.getSample(0);
		}
		return levels;
	}

	@Test
	public void toneHasTwiceItsPeriodInTicksAndVolumeStepsOf3dB() {
		write(0, 10);
		// Register 7 enables are active low: 3Eh clears only bit 0.
		write(7, 0x3E); // tone A only
		write(8, 15);
		final int[] levels = levels(60);
		final List<Integer> rises = new ArrayList<Integer>();
		for (int i = 1; i < levels.length; i++) {
			if (levels[i] > 0 && levels[i - 1] == 0) {
				rises.add(i);
			}
		}
		// Period 10 gives 10 ticks high and 10 low, so rises come 20 ticks apart.
		assertEquals(20, rises.get(1) - rises.get(0));
		assertEquals(4095, levels[rises.get(0)]);
		write(8, 13);
		psg.advanceChannels(20 * 16);
		int max = 0;
		for (int level : levels(20)) {
			max = Math.max(max, level);
		}
		// Volume 13 is two 3 dB steps below 15, which halves the amplitude to about 2047.
		assertEquals(4095 / 2.0, max, 2);
		write(8, 0);
		for (int level : levels(20)) {
			assertEquals(0, level);
		}
	}

	/** Envelope levels 0-15 read back through the volume table, one per envelope step. */
	private int[] envelope(int shape, int steps) {
		write(7, 0x3F); // neither tone nor noise: the level itself
		// Bit 4 of the volume register hands the level to the envelope.
		write(8, 0x10);
		write(11, 1); // a step every 2 ticks
		write(13, shape);
		final int[] levels = levels(steps * 2);
		final int[] result = new int[steps];
		for (int i = 0; i < steps; i++) {
			// The second tick of each step, so the read lies inside the step.
			final int level = levels[i * 2 + 1];
			int step = 0;
			// Each step down divides the level by the square root of 2 from 4095 at step 15; the
			// +1 absorbs rounding. Step 13 is about 2047.
			while (step < 15 && level > 4095 / Math.pow(Math.sqrt(2), 15 - step) + 1) {
				step++;
			}
			// Step 0 reads as silence, below what the formula gives for it.
			result[i] = level == 0 ? 0 : step;
		}
		return result;
	}

	@Test
	public void envelopeShapes() {
		assertArrayEquals(new int[] { 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0 }, envelope(0x00, 18));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 15, 15, 15 }, envelope(0x0D, 18));
		// Shape 08h repeats the fall, jumping back to 15 after 0; shape 0Ah turns at 0 and holds
		// it two steps; shape 0Bh falls once and then holds 15.
		assertArrayEquals(new int[] { 1, 0, 15, 14, 13, 12 }, Arrays.copyOfRange(envelope(0x08, 19), 13, 19));
		assertArrayEquals(new int[] { 1, 0, 0, 1, 2, 3 }, Arrays.copyOfRange(envelope(0x0A, 19), 13, 19));
		assertArrayEquals(new int[] { 1, 0, 15, 15, 15 }, Arrays.copyOfRange(envelope(0x0B, 18), 13, 18));
	}

	@Test
	public void noiseAloneIsIrregularAndAChannelWithNeitherKeepsItsLevel() {
		write(6, 1);
		write(7, 0x37); // noise A only
		write(8, 15);
		psg.advanceChannels(2000 * 16); // past the first shifts of the seed
		int changes = 0, high = 0;
		final int[] levels = levels(400);
		for (int i = 1; i < levels.length; i++) {
			changes += levels[i] != levels[i - 1] ? 1 : 0;
			high += levels[i] > 0 ? 1 : 0;
		}
		// Noise changes often and stays high for roughly a quarter to three quarters of the ticks.
		assertTrue(changes > 50 && high > 100 && high < 300);
		write(7, 0x3F);
		for (int level : levels(40)) {
			// With both tone and noise off the channel holds its volume level, 4095 at 15.
			assertEquals(4095, level);
		}
	}

	@Test
	public void registerWritesAreMaskedAndReportedWithTheOldValueStillInTheState() {
		final AY38910.State state = psg.getState();
		final List<Integer> events = new ArrayList<Integer>();
		psg.addOutputListener((type, value, dot) -> {
			if (type == 0x440000) {
				events.add(value);
				// The state is read inside the listener, before the write lands, so it still holds
				// the old value.
				events.add(state.getReg(value & 0x0F));
			}
		});
		write(1, 0xFF);
		write(16, 0x12); // no such register: nothing happens
		// The value packs data above register: 0F01h is register 1 with FFh masked to 0Fh;
		// register 16 sends no event.
		assertEquals(Arrays.asList(0x0F01, 0), events);
		assertEquals(0x0F, state.getReg(1));
	}
}
