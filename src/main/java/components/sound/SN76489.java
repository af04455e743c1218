package components.sound;

import java.util.Arrays;

/**
 * The SN76489 sound generator: three square tone channels and a noise channel, each with a
 * 4-bit attenuation (0 loudest, 15 off). Bytes with bit 7 set select a channel and its tone or
 * volume and write the low bits; other bytes write the rest of the selected register. Port 6 is
 * the stereo register of the Game Gear's version (bit n: channel n right, bit n+4: left).
 */
public class SN76489 extends SoundChip {

	/** Output of the 16 attenuation steps, 2 dB apart. */
	private static final int[] LEVELS = new int[16];
	static {
		// Index 15 stays 0, so attenuation 15 is silent. Step 1 gives 4095 * 10^-0.1 = 3253; step
		// 3 gives 2052.
		for (int i = 0; i < 15; i++) {
			LEVELS[i] = (int)Math.round(4095 * Math.pow(10, -i / 10.0));
		}
	}
	/** Clock cycles per generator tick. */
	private static final int CYCLES_PER_TICK = 16;

	private final int[] tones = new int[3];
	private final int[] volumes = new int[4];
	/**
	 * An array so that State reads the noise register live.
	 */
	private final int[] noise = new int[1];
	/**
	 * Bits set: channel heard. 0xFF sends every channel to both sides.
	 */
	private int stereo;
	private int latchedChannel;
	private boolean latchedVolume;
	private final State state = new State(tones, volumes, noise);
	private final int[] counters = new int[4];
	private final boolean[] outputs = new boolean[4];
	private int noiseShifter;

	/**
	 * @param variant 0: the 16-bit noise register of the Sega chips (feedback from bits 0 and 3),
	 *            the only one made
	 */
	public SN76489(int clock, int fps, int variant) {
		// 4 channels: three tones, then noise.
		super(clock, fps, 0x22007F, 4);
		reset();
	}

	public void reset() {
		Arrays.fill(tones, 0);
		// 0x0F is full attenuation, so the chip starts silent.
		Arrays.fill(volumes, 0x0F);
		Arrays.fill(counters, 0);
		Arrays.fill(outputs, false);
		setNoise(0);
		stereo = 0xFF;
		latchedChannel = 0;
		latchedVolume = false;
		resetSamples();
	}

	/**
	 * Port 6 writes the stereo register, any other port the chip.
	 */
	public void processInput(int port, int value, int cycles) {
		if (port == 0x06) {
			stereo = value;
			return;
		}
		if ((value & 0x80) != 0) {
			// A latch byte: bits 5-6 pick the channel, bit 4 picks volume over tone.
			latchedChannel = (value >> 5) & 0x03;
			latchedVolume = (value & 0x10) != 0;
		}
		// Data bytes (bit 7 clear) reuse the last latch, so after a volume latch they rewrite the
		// volume.
		final int channel = latchedChannel;
		final int data;
		if (latchedVolume) {
			data = value & 0x0F;
		}
		else if (channel == 3) {
			data = value & 0x07;
		}
		else {
			// A latch byte carries a tone's low 4 bits, a data byte its high 6. Example: 0x8E then
			// 0x0F give channel 0 tone 0xFE.
			data = (value & 0x80) != 0 ? value & 0x0F : value & 0x3F;
		}
		// Bit 7 of the event tells the low part of a tone (or the noise register) from the high
		// part; bit 0 tells a volume.
		final boolean lowPart = (value & 0x80) != 0 || channel == 3;
		// Example: 0x9F (channel 0, volume 15) fires 0xF81. Fired before the registers change, so
		// listeners reading the live State see the old value.
		fire(0x220000, data << 8 | (lowPart ? 0x80 : 0) | channel << 1 | (latchedVolume ? 1 : 0));
		if (latchedVolume) {
			volumes[channel] = data;
		}
		else if (channel == 3) {
			setNoise(data);
		}
		else if ((value & 0x80) != 0) {
			tones[channel] = (tones[channel] & 0x3F0) | data;
		}
		else {
			tones[channel] = (tones[channel] & 0x00F) | data << 4;
		}
	}

	private void setNoise(int value) {
		noise[0] = value & 0x07;
		// Every noise-register write reseeds the shifter with only bit 15 set.
		noiseShifter = 0x8000;
	}

	/**
	 * Sets a register as the variables view lists them: 2n is the volume of channel n, 2n+1 its
	 * tone (the noise control for channel 3).
	 */
	public void setReg(int reg, int value) {
		// reg bits 1-2 pick the channel, so 7 is the noise control; the register index wraps past
		// 7. No event is fired.
		final int channel = (reg >> 1) & 0x03;
		if ((reg & 1) == 0) {
			volumes[channel] = value & 0x0F;
		}
		else if (channel == 3) {
			setNoise(value);
		}
		else {
			tones[channel] = value & 0x3FF;
		}
	}

	private void tick() {
		for (int i = 0; i < 3; i++) {
			// A tone of 0 counts as 1. Tone 254 flips every 254 ticks (4064 cycles), a full wave
			// every 8128 cycles.
			if (++counters[i] >= Math.max(1, tones[i])) {
				counters[i] = 0;
				outputs[i] = !outputs[i];
			}
		}
		// Rates 0-2 flip every 16, 32 or 64 ticks. Rate 3 follows tone channel 2.
		final int rate = noise[0] & 0x03;
		if (++counters[3] >= (rate == 3 ? Math.max(1, tones[2]) : 0x10 << rate)) {
			counters[3] = 0;
			outputs[3] = !outputs[3];
			// The shifter moves on rising edges only, at half the flip rate.
			if (outputs[3]) {
				// Bit 2 of the noise register picks parity feedback from bits 0 and 3. Without it,
				// bit 0 is rotated back in.
				final int feedback = (noise[0] & 0x04) != 0 ? Integer.bitCount(noiseShifter & 0x0009) & 1 : noiseShifter & 1;
				noiseShifter = (noiseShifter >> 1) | feedback << 15;
			}
		}
	}

	private int getLevel(int channel) {
		// Either side's bit is enough; the level is the same for both.
		if ((stereo & (0x11 << channel)) == 0) {
			return 0;
		}
		final boolean high = channel == 3 ? (noiseShifter & 1) != 0 : outputs[channel];
		// A symmetric swing around 0. Volume 15 gives 0 either way.
		return high ? LEVELS[volumes[channel]] : -LEVELS[volumes[channel]];
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		// Only tones, volumes and noise are taken. Counters, outputs, latch and stereo keep their
		// values, and the noise shifter is reseeded.
		System.arraycopy(state.tones, 0, tones, 0, tones.length);
		System.arraycopy(state.volumes, 0, volumes, 0, volumes.length);
		setNoise(state.noise[0]);
	}

	/**
	 * Channel levels are -4095 to 4095; channel 3 is the noise.
	 */
	@Override
	public void advanceChannels(int cycles) {
		advance(cycles, CYCLES_PER_TICK, this::tick, this::getLevel);
	}

	/**
	 * The registers; the chip's own state reads them live, a clone keeps a copy.
	 */
	public static class State {

		private final int[] tones;
		private final int[] volumes;
		private final int[] noise;

		State(int[] tones, int[] volumes, int[] noise) {
			// The arrays are shared, not copied.
			this.tones = tones;
			this.volumes = volumes;
			this.noise = noise;
		}

		public int getRegTone(int channel) {
			return tones[channel];
		}

		public int getRegVolume(int channel) {
			return volumes[channel];
		}

		public int getRegNoise() {
			return noise[0];
		}

		@Override
		public State clone() {
			return new State(tones.clone(), volumes.clone(), noise.clone());
		}
	}
}
