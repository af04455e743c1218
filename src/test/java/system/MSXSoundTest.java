/*
 * Builds a bare MSX whose sound output keeps samples in a list and counts play calls. It plays
 * each of three sound chips through its I/O ports in turn, then measures a frame's pitch from its
 * upward zero crossings. Each chip is silenced before the next one is started.
 */
package system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import platform.DisplayWindow;

public class MSXSoundTest {

	/** The MSX's sound output with its samples kept instead of played; the Sound Viewer's test uses it too. */
	public static class RecordedOutput extends MSXSoundOutput {
		public final List<Integer> samples = new ArrayList<Integer>();
		int frames;

		public RecordedOutput() {
			super("MSX", 44100, 4096);
			soundEnabled = true;
		}

		@Override
		protected void writeSample16bit(int sample) {
			samples.add(sample);
		}

		@Override
		protected void play() {
			frames++;
		}
	}

	private final RecordedOutput output = new RecordedOutput();
	private final MSX msx = new MSX(false, new MSXDisplayWindow(new DisplayWindow()), output);

	/** Upward zero crossings a second over the last frame; its loudest sample in peak. */
	private int peak;

	/**
	 * One frame of rises times 60 gives Hz; a 440 Hz tone gives 7 rises in the frame's 735
	 * samples, so 420 Hz, within the 60 Hz tolerance.
	 */
	private int frequencyOfNextFrame() {
		output.samples.clear();
		msx.execute(msx.getCyclesPerFrame());
		int rises = 0;
		peak = 0;
		for (int i = 1; i < output.samples.size(); i++) {
			rises += output.samples.get(i - 1) < 0 && output.samples.get(i) >= 0 ? 1 : 0;
			// Sample 0 only serves as the previous value for the first comparison, so it is left
			// out of the peak.
			peak = Math.max(peak, Math.abs(output.samples.get(i)));
		}
		return rises * 60;
	}

	@Test
	public void eachChipPlaysThroughItsPortsFrameByFrame() {
		// PSG: 1789772 / (16 * 254) = 440 Hz on channel A
		final int[] psg = { 0, 254, 7, 0xBE, 8, 15 };
		for (int i = 0; i < psg.length; i += 2) {
			msx.writePort(0xA0, psg[i], 0);
			msx.writePort(0xA1, psg[i + 1], 0);
		}
		// This first frame is discarded; with the measured one, two frames have run, so play was
		// called twice.
		frequencyOfNextFrame();
		assertEquals(440, frequencyOfNextFrame(), 60);
		assertEquals(2, output.frames);
		// 44100 samples a second over 60 frames gives 735 a frame.
		assertEquals(735, output.samples.size(), 1);
		// Volume register 8 at 0 silences channel A before the FM chip is tested.
		msx.writePort(0xA0, 8, 0);
		msx.writePort(0xA1, 0, 0);

		// YM2413: flute, F-number 0x120 at block 4 = 437 Hz
		final int[] fm = { 0x30, 0x40, 0x10, 0x20, 0x20, 0x19 };
		for (int i = 0; i < fm.length; i += 2) {
			msx.writePort(0x7C, fm[i], 0);
			msx.writePort(0x7D, fm[i + 1], 0);
		}
		for (int i = 0; i < 10; i++) {
			frequencyOfNextFrame();
		}
		assertEquals(437, frequencyOfNextFrame(), 60);
		assertTrue(peak > 3000);
		msx.writePort(0x7C, 0x20, 0);
		msx.writePort(0x7D, 0x09, 0);

		// SN76489: 3579545 / (32 * 254) = 440 Hz
		msx.writePort(0x3F, 0x8E, 0);
		msx.writePort(0x3F, 0x0F, 0);
		// 90 sets channel 0's attenuation to 0, full volume.
		msx.writePort(0x3F, 0x90, 0);
		for (int i = 0; i < 60; i++) {
			frequencyOfNextFrame();
		}
		assertEquals(440, frequencyOfNextFrame(), 60);
		// 9F sets attenuation 15, which silences the channel, so the peak drops below 100.
		msx.writePort(0x3F, 0x9F, 0);
		for (int i = 0; i < 10; i++) {
			frequencyOfNextFrame();
		}
		assertTrue(peak < 100);
	}
}
