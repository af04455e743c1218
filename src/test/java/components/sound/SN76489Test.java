package components.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SN76489Test {

	private final SN76489 psg = new SN76489(3579545, 60, 0);

	private int[] levels(int channel, int ticks) {
		final int[] levels = new int[ticks];
		for (int i = 0; i < ticks; i++) {
			psg.advanceChannels(16);
			levels[i] = psg.getSample(channel);
		}
		return levels;
	}

	@Test
	public void latchAndDataBytesSetToneAndVolume() {
		// Bit 7 marks a latch byte; bits 6-5 pick the channel and bit 4 picks volume over tone.
		psg.processInput(1, 0x80 | 0x05, 0); // channel 0 tone, low 4 bits
		// The data byte fills the high bits: 01h << 4 | 5 = 15h.
		psg.processInput(1, 0x01, 0); // high 6 bits: tone 0x15
		psg.processInput(1, 0x90 | 0x02, 0); // channel 0 volume: -4 dB
		assertEquals(0x15, psg.getState().getRegTone(0));
		final int[] levels = levels(0, 80);
		int changes = 0;
		for (int i = 1; i < levels.length; i++) {
			changes += levels[i] != levels[i - 1] ? 1 : 0;
			// Attenuation 2 is -4 dB in 2 dB steps: 4095 times 10^-0.2, about 2584, with the sign
			// flipping each half period.
			assertEquals(Math.round(4095 * Math.pow(10, -0.2)), Math.abs(levels[i]));
		}
		// 80 ticks hold three flips at 21 ticks each.
		assertEquals(3, changes); // a half period is 0x15 ticks
		// Attenuation 15 silences the channel.
		psg.processInput(1, 0x9F, 0);
		assertEquals(0, levels(0, 1)[0]);
	}

	@Test
	public void whiteNoiseIsIrregularAndPeriodicNoiseRepeatsEvery16Shifts() {
		psg.processInput(1, 0xF0, 0); // noise volume full
		psg.processInput(1, 0xE4, 0); // white noise, shift every 32 ticks
		final int[] white = levels(3, 32 * 200);
		int changes = 0;
		for (int i = 32; i < white.length; i += 32) {
			changes += white[i] != white[i - 32] ? 1 : 0;
		}
		assertTrue(changes > 60 && changes < 140);
		psg.processInput(1, 0xE0, 0); // periodic noise, shift every 32 ticks
		final int[] periodic = levels(3, 32 * 48);
		int high = 0;
		for (int i = 0; i < periodic.length; i++) {
			// 16 shifts of 32 ticks make the 512-tick repeat.
			assertEquals(periodic[i % (32 * 16)], periodic[i]);
			high += periodic[i] > 0 ? 1 : 0;
		}
		// One high shift in each of 3 repeats: 3 times 32 ticks.
		assertEquals(32 * 3, high); // one shift in 16 is high
	}

	@Test
	public void writesAreReportedInTheLayoutTheMsxDecodesAndStereoMutes() {
		final List<Integer> events = new ArrayList<Integer>();
		psg.addOutputListener((type, value, dot) -> {
			if (type == 0x220000) {
				events.add(value);
			}
		});
		psg.processInput(1, 0xC3, 0); // channel 2 tone low bits
		psg.processInput(1, 0x3F, 0); // its high bits
		psg.processInput(1, 0xB7, 0); // channel 1 volume
		psg.processInput(1, 0xE5, 0); // noise control
		// Each event is data << 8, 80h for a latch byte, channel << 1 and 1 for volume: C3h gives
		// 0380h | 4, its data byte 3F00h | 4.
		assertEquals(Arrays.asList(0x0380 | 2 << 1, 0x3F00 | 2 << 1, 0x0780 | 1 << 1 | 1, 0x0580 | 3 << 1), events);
		// 3Fh << 4 | 3 = 3F3h.
		assertEquals(0x3F3, psg.getState().getRegTone(2));
		psg.setReg(0, 0); // channel 0 volume, as the variables list it
		psg.setReg(1, 100);
		// Attenuation 0 is the full 4095.
		assertEquals(4095, Math.abs(levels(0, 1)[0]));
		// Port 06h sets stereo; EEh clears bits 0 and 4, both sides of channel 0.
		psg.processInput(0x06, 0xEE, 0); // channel 0 on neither side
		assertEquals(0, levels(0, 1)[0]);
	}
}
