package components.sound;

import java.util.Arrays;

/**
 * The AY-3-8910 sound generator as the MSX wires it: it runs at half the given clock, port 0
 * selects a register and port 1 writes it. Three square tone channels, one noise generator and
 * one envelope generator are combined by the mixer register 7; registers 14 and 15 are the I/O
 * ports.
 */
public class AY38910 extends SoundChip {

	/** Output of the 16 volume steps, 3 dB apart. */
	private static final int[] LEVELS = new int[16];
	static {
		for (int i = 1; i < LEVELS.length; i++) {
			// Level 15 is 4095 and each step down divides by the square root of 2. So 14 gives
			// 2896, 1 gives 32, and 0 stays silent.
			LEVELS[i] = (int)Math.round(4095 / Math.pow(Math.sqrt(2), 15 - i));
		}
	}
	/** The bits each register keeps. */
	private static final int[] REGISTER_MASKS = { 0xFF, 0x0F, 0xFF, 0x0F, 0xFF, 0x0F, 0x1F, 0xFF, 0x1F, 0x1F, 0x1F, 0xFF, 0xFF, 0x0F, 0xFF, 0xFF };
	/** Clock cycles per generator tick: 8 chip clocks of half the given clock. */
	private static final int CYCLES_PER_TICK = 16;

	private final int[] regs = new int[16];
	private final State state = new State(regs);
	private int selectedRegister;
	private final int[] toneCounters = new int[3];
	private final boolean[] toneOutputs = new boolean[3];
	private int noiseCounter;
	private int noiseShifter;
	private int envelopeCounter;
	private int envelopeStep;
	private boolean envelopeAttack;
	private boolean envelopeHolding;
	private int envelopeVolume;

	public AY38910(int clock, int fps) {
		super(clock, fps, 0x44007F, 3);
		reset();
	}

	public void reset() {
		Arrays.fill(regs, 0);
		Arrays.fill(toneCounters, 0);
		Arrays.fill(toneOutputs, false);
		selectedRegister = 0;
		noiseCounter = 0;
		noiseShifter = 1;
		resetSamples();
		restartEnvelope();
	}

	/**
	 * Port 0 selects a register, port 1 writes the selected one.
	 */
	public void processInput(int port, int value, int cycles) {
		if (port == 0) {
			// Any value is kept. A number above 15 makes data writes be ignored until a valid
			// register is selected.
			selectedRegister = value;
		}
		else if (selectedRegister < regs.length) {
			final int reg = selectedRegister;
			value &= REGISTER_MASKS[reg];
			fire(0x440000, value << 8 | reg);
			regs[reg] = value;
			// Writing register 13 restarts the envelope, even with the same shape.
			if (reg == 13) {
				restartEnvelope();
			}
		}
	}

	private void restartEnvelope() {
		envelopeCounter = 0;
		envelopeStep = 0;
		envelopeAttack = (regs[13] & 0x04) != 0;
		envelopeHolding = false;
		envelopeVolume = envelopeAttack ? 0 : 15;
	}

	private void stepEnvelope() {
		if (++envelopeStep == 16) {
			final int shape = regs[13];
			envelopeStep = 0;
			if ((shape & 0x08) == 0) {
				// one cycle, then silence
				envelopeHolding = true;
				envelopeVolume = 0;
				return;
			}
			if ((shape & 0x01) != 0) {
				// hold the last level, or its opposite with alternate
				envelopeHolding = true;
				envelopeVolume = (envelopeAttack ^ ((shape & 0x02) != 0)) ? 15 : 0;
				return;
			}
			if ((shape & 0x02) != 0) {
				envelopeAttack = !envelopeAttack;
			}
		}
		envelopeVolume = envelopeAttack ? envelopeStep : 15 - envelopeStep;
	}

	private void tick() {
		for (int i = 0; i < 3; i++) {
			// A period of 0 acts as 1. The output toggles every period ticks, so a full square
			// wave takes two periods.
			if (++toneCounters[i] >= Math.max(1, regs[i << 1] | regs[(i << 1) + 1] << 8)) {
				toneCounters[i] = 0;
				toneOutputs[i] = !toneOutputs[i];
			}
		}
		// The noise period counts double. The shifter is seeded with 1 in reset, as all zeros
		// would stay zero.
		if (++noiseCounter >= Math.max(1, regs[6]) << 1) {
			noiseCounter = 0;
			noiseShifter = (noiseShifter >> 1) | (((noiseShifter ^ (noiseShifter >> 3)) & 1) << 16);
		}
		// The envelope counter stops while holding. A period of 0 acts as 1, and the period counts
		// double.
		if (!envelopeHolding && ++envelopeCounter >= Math.max(1, regs[11] | regs[12] << 8) << 1) {
			envelopeCounter = 0;
			stepEnvelope();
		}
	}

	private int getLevel(int channel) {
		final int mixer = regs[7] >> channel;
		// A set mixer bit turns that source off, and it then counts as high. Both tone and noise
		// must be high for the channel to sound.
		final boolean tone = toneOutputs[channel] || (mixer & 0x01) != 0;
		final boolean noise = (noiseShifter & 1) != 0 || (mixer & 0x08) != 0;
		if (!tone || !noise) {
			return 0;
		}
		final int amplitude = regs[8 + channel];
		// Bit 4 of the amplitude register picks the envelope volume over the fixed one.
		return LEVELS[(amplitude & 0x10) != 0 ? envelopeVolume : amplitude & 0x0F];
	}

	/**
	 * Channel levels are 0 to 4095.
	 */
	@Override
	public void advanceChannels(int cycles) {
		advance(cycles, CYCLES_PER_TICK, this::tick, this::getLevel);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		System.arraycopy(state.regs, 0, regs, 0, regs.length);
		// Only the registers are restored. The envelope restarts from its shape, and the tone and
		// noise counters keep their values.
		restartEnvelope();
	}

	public static class State extends Registers<State> {

		State(int[] regs) {
			super(regs, State::new);
		}
	}
}
