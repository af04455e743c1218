package components.sound;

import java.util.Arrays;

/**
 * The YM2413 FM sound chip: nine two-operator channels (a modulator feeding a carrier), 15
 * built-in instruments plus one user-defined instrument (registers 0-7), and a rhythm mode in
 * which channels 7-9 play bass drum, hi-hat, snare drum, tom-tom and top cymbal. Port 0 selects
 * a register, port 1 writes it. The chip makes one sample every 72 clock cycles.
 */
public class YM2413 extends SoundChip {

	private static final int CYCLES_PER_SAMPLE = 72;
	/**
	 * Built-in instruments 1-15, then the rhythm instruments (bass drum, hi-hat/snare drum,
	 * tom-tom/top cymbal), laid out like registers 0-7.
	 */
	private static final int[][] PATCHES = {
			{ 0x71, 0x61, 0x1E, 0x17, 0xD0, 0x78, 0x00, 0x17 }, // violin
			{ 0x13, 0x41, 0x1A, 0x0D, 0xD8, 0xF7, 0x23, 0x13 }, // guitar
			{ 0x13, 0x01, 0x99, 0x00, 0xF2, 0xC4, 0x21, 0x23 }, // piano
			{ 0x11, 0x61, 0x0E, 0x07, 0x8D, 0x64, 0x70, 0x27 }, // flute
			{ 0x32, 0x21, 0x1E, 0x06, 0xE1, 0x76, 0x01, 0x28 }, // clarinet
			{ 0x31, 0x22, 0x16, 0x05, 0xE0, 0x71, 0x00, 0x18 }, // oboe
			{ 0x21, 0x61, 0x1D, 0x07, 0x82, 0x81, 0x11, 0x07 }, // trumpet
			{ 0x33, 0x21, 0x2D, 0x13, 0xB0, 0x70, 0x00, 0x07 }, // organ
			{ 0x61, 0x61, 0x1B, 0x06, 0x64, 0x65, 0x10, 0x17 }, // horn
			{ 0x41, 0x61, 0x0B, 0x18, 0x85, 0xF0, 0x81, 0x07 }, // synthesizer
			{ 0x33, 0x01, 0x83, 0x11, 0xEA, 0xEF, 0x10, 0x04 }, // harpsichord
			{ 0x17, 0xC1, 0x24, 0x07, 0xF8, 0xF8, 0x22, 0x12 }, // vibraphone
			{ 0x61, 0x50, 0x0C, 0x05, 0xD2, 0xF5, 0x40, 0x42 }, // synthesizer bass
			{ 0x01, 0x01, 0x55, 0x03, 0xE9, 0x90, 0x03, 0x02 }, // acoustic bass
			{ 0x41, 0x41, 0x89, 0x03, 0xF1, 0xE4, 0xC0, 0x13 }, // electric guitar
			{ 0x01, 0x01, 0x18, 0x0F, 0xDF, 0xF8, 0x6A, 0x6D }, // bass drum
			{ 0x01, 0x01, 0x00, 0x00, 0xC8, 0xD8, 0xA7, 0x68 }, // hi-hat, snare drum
			{ 0x05, 0x01, 0x00, 0x00, 0xF8, 0xAA, 0x59, 0x55 }, // tom-tom, top cymbal
	};
	/** Twice the frequency multiple of the MULT values. */
	private static final int[] MULTIPLIERS = { 1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 20, 24, 24, 30, 30 };
	/** Key scale attenuation in dB at block 7 for the top 4 bits of the F-number. */
	private static final double[] KEY_SCALE = { 0, 18, 24, 27.75, 30, 32.25, 33.75, 35.25, 36, 37.5, 38.25, 39, 39.75, 40.5, 41.25, 42 };
	/**
	 * The half-step offset keeps every entry off zero and makes the second half an exact negative
	 * of the first.
	 */
	private static final double[] SINE = new double[1024];
	/** Linear level of an attenuation in 1/8 dB. */
	private static final double[] LINEAR = new double[1024];
	static {
		for (int i = 0; i < SINE.length; i++) {
			SINE[i] = Math.sin(2 * Math.PI * (i + 0.5) / SINE.length);
			// Entry 8 is -1 dB (0.891); entry 160 is -20 dB (0.1).
			LINEAR[i] = Math.pow(10, -i / 8.0 / 20);
		}
		// Entry 1023 is SILENT * 8, so full attenuation gives exactly 0.
		LINEAR[LINEAR.length - 1] = 0;
	}
	/**
	 * 1023 / 8; the highest attenuation the table holds.
	 */
	private static final double SILENT = 127.875;
	private static final int ATTACK = 0, DECAY = 1, SUSTAIN = 2, RELEASE = 3;

	private final double sampleRate;
	/** dB added per sample by decays of each effective rate. */
	private final double[] decaySteps = new double[64];
	/** Share of the distance to full level closed per sample by attacks of each effective rate. */
	private final double[] attackSteps = new double[64];
	private final int[] regs = new int[64];
	private final State state = new State(regs);
	private int address;
	/** Slot 2n is the modulator of channel n, slot 2n+1 its carrier. */
	private final Slot[] slots = new Slot[18];
	private int noise;
	private double amPhase, pmPhase;
	private final double[] levels = new double[2];
	private final int[] outputs = new int[9];

	public YM2413(int clock, int fps) {
		super(clock, fps, 0x33007F, 9);
		// Example: a 3579545 Hz clock gives about 49716 samples a second.
		sampleRate = (double)clock / CYCLES_PER_SAMPLE;
		// Rates 0-3 keep step 0 and never move the envelope.
		for (int r = 4; r < 64; r++) {
			// a decay from full level to silence (96 dB) takes 39.3 s at rate 4, half as long
			// every 4 rates
			decaySteps[r] = 96 / (39.28 / Math.pow(2, (r - 4) / 4.0) * sampleRate);
			// attacks take 2.83 s at rate 4; from 60 up they are immediate
			attackSteps[r] = r >= 60 ? 1 : Math.min(1, 2.83 / (2.826 / Math.pow(2, (r - 4) / 4.0) * sampleRate));
		}
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot();
		}
		reset();
	}

	public void reset() {
		Arrays.fill(regs, 0);
		for (Slot slot : slots) {
			slot.key = false;
			slot.phase = 0;
			slot.envelopeState = RELEASE;
			slot.attenuation = SILENT;
			slot.output1 = slot.output2 = 0;
		}
		address = 0;
		// Must be nonzero: a zero register is never XORed and stays 0.
		noise = 1;
		amPhase = pmPhase = 0;
		Arrays.fill(outputs, 0);
		resetSamples();
	}

	/**
	 * Port 0 selects a register, port 1 writes the selected one.
	 */
	public void processInput(int port, int value, int cycles) {
		// Any port other than 0 writes. Registers 64 and up are neither fired nor stored.
		if (port == 0) {
			address = value;
		}
		else if (address < regs.length) {
			// Example: register 0x20 with 0x1C fires 0x720. Fired before the write.
			fire(0x330000, address | value << 6);
			writeReg(address, value);
		}
	}

	public void writeReg(int reg, int value) {
		regs[reg & 0x3F] = value & 0xFF;
		// Only the rhythm and key registers can change keys. setKey acts on edges only, so
		// rewriting a key register does not restart a note.
		if (reg == 0x0E || (reg >= 0x20 && reg <= 0x28)) {
			updateKeys();
		}
	}

	private boolean isRhythmMode() {
		return (regs[0x0E] & 0x20) != 0;
	}

	private void updateKeys() {
		// 0 outside rhythm mode, so the drum bits below are ignored.
		final int rhythm = isRhythmMode() ? regs[0x0E] : 0;
		for (int channel = 0; channel < 9; channel++) {
			final boolean key = (regs[0x20 + channel] & 0x10) != 0;
			slots[channel << 1].setKey(key);
			slots[(channel << 1) + 1].setKey(key);
		}
		if (rhythm != 0) {
			// The bass drum sounds from its rhythm bit or from channel 6's own key.
			slots[12].setKey(slots[12].key || (rhythm & 0x10) != 0); // bass drum
			slots[13].setKey(slots[13].key || (rhythm & 0x10) != 0);
			// In rhythm mode the drum bits, not the channel keys, decide slots 14-17.
			slots[14].setKey((rhythm & 0x01) != 0); // hi-hat
			slots[15].setKey((rhythm & 0x08) != 0); // snare drum
			slots[16].setKey((rhythm & 0x04) != 0); // tom-tom
			slots[17].setKey((rhythm & 0x02) != 0); // top cymbal
		}
	}

	/** Byte i of the instrument channel plays, as laid out in registers 0-7. */
	private int patch(int channel, int i) {
		if (channel >= 6 && isRhythmMode()) {
			// Channel 6 takes the bass drum patch, 7 hi-hat/snare, 8 tom-tom/cymbal.
			return PATCHES[15 + channel - 6][i];
		}
		final int instrument = regs[0x30 + channel] >> 4;
		// Instrument 0 is the user instrument in registers 0-7.
		return instrument == 0 ? regs[i] : PATCHES[instrument - 1][i];
	}

	private int rate(int r, int keyCode, boolean keyScaleRate) {
		// Rate 0 never moves. Example: rate 4 at key code 10 gives 18 without key scaling; rate 15
		// at key code 15 with it clamps to 63.
		return r == 0 ? 0 : Math.min(63, (r << 2) + (keyScaleRate ? keyCode : keyCode >> 2));
	}

	/**
	 * Moves a slot's envelope one sample on; op is 0 for the modulator and 1 for the carrier.
	 */
	private void updateEnvelope(Slot slot, int channel, int op, int keyCode) {
		final int characteristics = patch(channel, op);
		final boolean keyScaleRate = (characteristics & 0x10) != 0;
		final boolean sustained = (characteristics & 0x20) != 0;
		final int ad = patch(channel, 4 + op), sr = patch(channel, 6 + op);
		switch (slot.envelopeState) {
		case ATTACK:
			// Aims 6 dB past full level, so the attenuation reaches 0 in finite time.
			slot.attenuation -= (slot.attenuation + 6) * attackSteps[rate(ad >> 4, keyCode, keyScaleRate)];
			if (slot.attenuation <= 0.01) {
				slot.attenuation = 0;
				slot.envelopeState = DECAY;
			}
			break;
		case DECAY:
			slot.attenuation += decaySteps[rate(ad & 0x0F, keyCode, keyScaleRate)];
			// Sustain level times 3 dB: SL 5 holds at 15 dB.
			if (slot.attenuation >= (sr >> 4) * 3) {
				slot.attenuation = (sr >> 4) * 3;
				slot.envelopeState = SUSTAIN;
			}
			break;
		case SUSTAIN:
			// percussive instruments keep decaying with the release rate
			if (!sustained) {
				slot.attenuation += decaySteps[rate(sr & 0x0F, keyCode, keyScaleRate)];
			}
			break;
		default:
			// The channel's sustain bit forces rate 5. Otherwise sustained instruments use their
			// release rate and percussive ones rate 7.
			final int r = (regs[0x20 + channel] & 0x20) != 0 ? 5 : sustained ? sr & 0x0F : 7;
			slot.attenuation += decaySteps[rate(r, keyCode, keyScaleRate)];
			break;
		}
		// Keeps level()'s index inside the table.
		if (slot.attenuation > SILENT) {
			slot.attenuation = SILENT;
		}
	}

	private static double level(double attenuation) {
		final int index = (int)(attenuation * 8);
		return index < LINEAR.length ? LINEAR[index] : 0;
	}

	/** Sine of a phase (2^20 per turn), half-wave rectified if asked. */
	private static double wave(int phase, boolean rectified) {
		// The top 10 bits of the 20-bit phase. Since 2^32 is a multiple of 2^20, int overflow
		// keeps the wave continuous.
		final int index = (phase >> 10) & 0x3FF;
		return rectified && index >= 512 ? 0 : SINE[index];
	}

	private void generateSample() {
		amPhase = (amPhase + 3.7 / sampleRate) % 1;
		pmPhase = (pmPhase + 6.4 / sampleRate) % 1;
		// A triangle from 0 dB to 4.8 dB and back.
		final double am = 4.8 * (amPhase < 0.5 ? 2 * amPhase : 2 - 2 * amPhase);
		// The phase increment swings by ±0.81%.
		final double pm = 1 + 0.0081 * Math.sin(2 * Math.PI * pmPhase);
		if ((noise & 1) != 0) {
			noise ^= 0x800302;
		}
		noise >>= 1;
		final boolean rhythm = isRhythmMode();
		for (int channel = 0; channel < 9; channel++) {
			if (isSilent(channel, rhythm)) {
				outputs[channel] = 0;
				continue;
			}
			final int fnum = regs[0x10 + channel] | (regs[0x20 + channel] & 1) << 8;
			final int block = (regs[0x20 + channel] >> 1) & 7;
			// 0-15. Block 4 with F-number 0x120 gives 9.
			final int keyCode = block << 1 | fnum >> 8;
			// The table holds block-7 values, 6 dB less per block below. Top bits 9 at block 4
			// give 37.5 - 18 = 19.5 dB.
			final double keyScale = Math.max(0, KEY_SCALE[fnum >> 5] - 6 * (7 - block));
			for (int op = 0; op < 2; op++) {
				final Slot slot = slots[(channel << 1) + op];
				final int characteristics = patch(channel, op);
				// Example: F-number 288, block 4, MULT 1 gives 288 * 16 * 2 = 9216 per sample. At
				// 49716 samples a second that is about 437 Hz.
				double increment = (fnum << block) * MULTIPLIERS[characteristics & 0x0F];
				if ((characteristics & 0x40) != 0) {
					increment *= pm;
				}
				slot.phase += (int)increment;
				updateEnvelope(slot, channel, op, keyCode);
				// KSL 1 adds a quarter of keyScale, 2 half, 3 all of it.
				final int ksl = patch(channel, 2 + op) >> 6;
				double attenuation = slot.attenuation + (ksl == 0 ? 0 : keyScale / (1 << (3 - ksl)));
				if ((characteristics & 0x80) != 0) {
					attenuation += am;
				}
				// the modulator's total level, or the volume of carriers and drums
				if (op == 0 && !(rhythm && channel >= 7)) {
					// Total level 0-63 at 0.75 dB: up to 47.25 dB.
					attenuation += (patch(channel, 2) & 0x3F) * 0.75;
				}
				else {
					// Volume 0-15 at 3 dB: up to 45 dB.
					attenuation += getVolume(channel, op, rhythm) * 3;
				}
				levels[op] = level(attenuation);
			}
			final Slot modulator = slots[channel << 1], carrier = slots[(channel << 1) + 1];
			final int feedback = patch(channel, 3) & 0x07;
			final double output;
			if (rhythm && channel >= 7) {
				output = rhythm(channel, levels[0], levels[1]);
			}
			else {
				// The mean of the last two outputs scaled by 2^(14 + feedback). Feedback 1 shifts
				// at most 1/32 turn, feedback 7 two turns.
				final int feedbackPhase = feedback == 0 ? 0 : (int)((modulator.output1 + modulator.output2) / 2 * (1 << (14 + feedback)));
				final double mod = wave(modulator.phase + feedbackPhase, (patch(channel, 3) & 0x08) != 0) * levels[0];
				modulator.output2 = modulator.output1;
				modulator.output1 = mod;
				// a modulator at full level moves the carrier's phase by up to two turns
				output = wave(carrier.phase + (int)(mod * (2 << 20)), (patch(channel, 3) & 0x10) != 0) * levels[1] * (rhythm && channel == 6 ? 2 : 1);
			}
			// The doubled bass drum can pass full scale, so the output is clamped.
			outputs[channel] = (int)Math.max(-4095, Math.min(4095, output * 4095));
		}
	}

	/**
	 * Whether both slots of a channel have been released to silence; the drums of channels 8 and
	 * 9 hang on each other's phases and are never skipped.
	 */
	private boolean isSilent(int channel, boolean rhythm) {
		final Slot modulator = slots[channel << 1], carrier = slots[(channel << 1) + 1];
		return !(rhythm && channel >= 7) && modulator.envelopeState == RELEASE && carrier.envelopeState == RELEASE
				&& modulator.attenuation >= SILENT && carrier.attenuation >= SILENT;
	}

	/**
	 * Volume of a slot: for a channel its carrier's, in rhythm mode the drums' (registers
	 * 0x36-0x38).
	 */
	private int getVolume(int channel, int op, boolean rhythm) {
		if (rhythm && channel >= 7) {
			// 0x37 and 0x38 hold two drums each: the high nibble for the modulator slot, the low
			// for the carrier.
			return op == 0 ? regs[0x30 + channel] >> 4 : regs[0x30 + channel] & 0x0F;
		}
		return regs[0x30 + channel] & 0x0F;
	}

	/**
	 * Channel 8 plays hi-hat (its modulator) and snare drum (its carrier), channel 9 tom-tom
	 * and top cymbal; hi-hat, snare and cymbal mix phase bits of the hi-hat and cymbal slots with
	 * noise.
	 */
	private double rhythm(int channel, double level0, double level1) {
		// Top 10 bits of each phase.
		final int hiHat = slots[14].phase >> 10, cymbal = slots[17].phase >> 10;
		final boolean metal = ((((hiHat >> 7) ^ (hiHat >> 2)) | (hiHat >> 3)) & 1) != 0 || (((cymbal >> 5) ^ (cymbal >> 3)) & 1) != 0;
		if (channel == 7) {
			final double hh = (metal ^ ((noise & 1) != 0)) ? 1 : -1;
			final double sd = ((((hiHat >> 8) ^ noise) & 1) != 0) ? 1 : -1;
			// Hi-hat and snare are ±1 square waves, each scaled by its own slot level and
			// averaged.
			return (hh * level0 + sd * level1) / 2;
		}
		return (wave(slots[16].phase, false) * level0 + (metal ? 1 : -1) * level1) / 2;
	}

	/**
	 * Channel outputs are -4095 to 4095.
	 */
	@Override
	public void advanceChannels(int cycles) {
		// Outputs are read after each generated sample.
		advance(cycles, CYCLES_PER_SAMPLE, this::generateSample, channel -> outputs[channel]);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		// Going through writeReg keys slots on or off to match the new registers. No event is
		// fired.
		for (int reg = 0; reg < regs.length; reg++) {
			writeReg(reg, state.regs[reg]);
		}
	}

	private static final class Slot {
		boolean key;
		int phase;
		int envelopeState;
		double attenuation;
		double output1, output2;

		void setKey(boolean on) {
			if (on && !key) {
				// Key on restarts the phase and attacks from the current attenuation, not from
				// silence.
				phase = 0;
				envelopeState = ATTACK;
			}
			else if (!on && key) {
				envelopeState = RELEASE;
			}
			key = on;
		}
	}

	public static class State extends Registers<State> {

		State(int[] regs) {
			super(regs, State::new);
		}
	}
}
