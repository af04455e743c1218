/*
 * Emulates the Game Boy sound registers and the four channel generators. writeByte stores a
 * register and, for the channel slot it falls in (reg / 5), reloads a length, checks the DAC or
 * triggers the channel. advanceChannels then runs the enabled channels in chunks that never cross
 * a frame-sequencer step, adding each channel's level times the cycles it is held.
 * stepFrameSequencer clocks length, sweep and envelope every 8192 cycles. Each advanceChannels
 * call clears the sums first, so getSamples covers only the latest call, and State reads regs
 * live.
 */
package components.sound;

import java.util.Arrays;

/**
 * The Game Boy's sound: two square channels (the first with a frequency sweep), the wave channel
 * and the noise channel, with length counters and volume envelopes clocked by a 512 Hz frame
 * sequencer, and NR50/NR51 routing them to the two terminals. Registers 0xFF10-0xFF26 and the
 * wave RAM 0xFF30-0xFF3F are written through writeByte. Cycles are counted at 4194304 Hz.
 */
public class GBSoundController {

	/**
	 * Duty patterns read from bit 7 down by position: 0x01 is high on one step of eight, 0x81 on
	 * two, 0x87 on four, 0x7E on six.
	 */
	private static final int[] DUTIES = { 0x01, 0x81, 0x87, 0x7E };
	/**
	 * The noise period is divisor << (NR43 >> 4); NR43 = 0x23 gives 48 << 2 = 192 cycles.
	 */
	private static final int[] NOISE_DIVISORS = { 8, 16, 32, 48, 64, 80, 96, 112 };
	/** Bits that read back as 1, for 0xFF10-0xFF2F. */
	private static final int[] READ_MASKS = {
			0x80, 0x3F, 0x00, 0xFF, 0xBF, 0xFF, 0x3F, 0x00, 0xFF, 0xBF, 0x7F, 0xFF, 0x9F, 0xFF, 0xBF, 0xFF,
			0xFF, 0x00, 0x00, 0xBF, 0x00, 0x00, 0x70, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
	/**
	 * 4194304 / 512 cycles.
	 */
	private static final int CYCLES_PER_FRAME_STEP = 8192;
	/**
	 * Offsets from 0xFF10; channel n's registers start at n * 5.
	 */
	private static final int NR10 = 0x00, NR11 = 0x01, NR12 = 0x02, NR13 = 0x03, NR14 = 0x04, NR30 = 0x0A,
			NR32 = 0x0C, NR43 = 0x12, NR50 = 0x14, NR51 = 0x15, NR52 = 0x16, WAVE = 0x20;

	/** 0xFF10-0xFF3F. */
	private final int[] regs = new int[0x30];
	private final State state = new State();
	private final boolean[] enabled = new boolean[4];
	private final int[] lengths = new int[4];
	private final int[] volumes = new int[4];
	private final int[] envelopeTimers = new int[4];
	/**
	 * Cycles left until the channel's next clockChannel.
	 */
	private final int[] timers = new int[4];
	private final int[] positions = new int[4];
	/**
	 * Sum of level times cycles per channel over the last advanceChannels.
	 */
	private final int[] samples = new int[4];
	/**
	 * 15-bit noise shift register, set to all ones on trigger.
	 */
	private int noiseShifter = 0x7FFF;
	private int sweepTimer;
	private int sweepFrequency;
	private boolean sweepEnabled;
	private int frameStepTimer = CYCLES_PER_FRAME_STEP;
	private int frameStep;

	/**
	 * Starts powered on, as the boot ROM leaves it.
	 */
	public GBSoundController() {
		// Other registers are zero, so periods start at 8192 for the squares, 4096 for the wave
		// channel and 8 for noise.
		regs[NR52] = 0x80;
		for (int i = 0; i < 4; i++) {
			timers[i] = getPeriod(i);
		}
	}

	public int readByte(int address) {
		// Addresses must lie in 0xFF10-0xFF3F to index regs.
		final int reg = address - 0xFF10;
		if (reg >= WAVE) {
			return regs[reg];
		}
		if (reg == NR52) {
			// Powered with channels 0 and 2 on, this reads 0x80 | 0x70 | 1 | 4 = 0xF5.
			return (regs[NR52] & 0x80) | READ_MASKS[NR52] | (enabled[0] ? 1 : 0) | (enabled[1] ? 2 : 0) | (enabled[2] ? 4 : 0) | (enabled[3] ? 8 : 0);
		}
		// NR11 written as 0x85 reads back 0xBF, since its length bits read as 1.
		return regs[reg] | READ_MASKS[reg];
	}

	public void writeByte(int address, int value) {
		final int reg = address - 0xFF10;
		if (reg >= WAVE) {
			regs[reg] = value;
			return;
		}
		if (reg == NR52) {
			if ((value & 0x80) == 0) {
				// power off clears every register
				Arrays.fill(regs, 0, NR52, 0);
				Arrays.fill(enabled, false);
			}
			regs[NR52] = value & 0x80;
			return;
		}
		// While powered off, only wave RAM and NR52 take writes.
		if ((regs[NR52] & 0x80) == 0) {
			return;
		}
		regs[reg] = value;
		// NR50 and NR51 are only stored.
		if (reg >= NR50) {
			return;
		}
		// NR22 (0x07) maps to channel 1, slot 2; slots 0 and 3 need no action here apart from
		// NR30.
		final int channel = reg / 5;
		switch (reg % 5) {
		case 1: // length
			// Stored as counts remaining; NR11 = 0x3F leaves 1, NR31 = 0 leaves 256.
			lengths[channel] = channel == 2 ? 256 - value : 64 - (value & 0x3F);
			break;
		case 2: // envelope, or the wave channel's volume
			if (!isDacOn(channel)) {
				enabled[channel] = false;
			}
			break;
		case 4:
			if ((value & 0x80) != 0) {
				trigger(channel);
			}
			break;
		default:
			if (reg == NR30 && !isDacOn(2)) {
				enabled[2] = false;
			}
			break;
		}
	}

	private boolean isDacOn(int channel) {
		// Top five bits of NRx2; NR12 = 0x08 (volume 0, rising) keeps the DAC on.
		return channel == 2 ? (regs[NR30] & 0x80) != 0 : (regs[channel * 5 + 2] & 0xF8) != 0;
	}

	private int getFrequency(int channel) {
		// Low 8 bits from NRx3, top 3 from NRx4.
		return regs[channel * 5 + 3] | (regs[channel * 5 + 4] & 0x07) << 8;
	}

	private int getPeriod(int channel) {
		switch (channel) {
		case 2:
			// Cycles per wave sample; frequency 1024 gives 2048.
			return (2048 - getFrequency(2)) << 1;
		case 3:
			return NOISE_DIVISORS[regs[NR43] & 0x07] << (regs[NR43] >> 4);
		default:
			// Cycles per duty step, eight steps per period.
			return (2048 - getFrequency(channel)) << 2;
		}
	}

	private void trigger(int channel) {
		// A trigger with the DAC off leaves the channel disabled.
		enabled[channel] = isDacOn(channel);
		// An expired length restarts at full.
		if (lengths[channel] == 0) {
			lengths[channel] = channel == 2 ? 256 : 64;
		}
		timers[channel] = getPeriod(channel);
		positions[channel] = 0;
		volumes[channel] = regs[channel * 5 + 2] >> 4;
		envelopeTimers[channel] = regs[channel * 5 + 2] & 0x07;
		if (channel == 3) {
			noiseShifter = 0x7FFF;
		}
		if (channel == 0) {
			sweepFrequency = getFrequency(0);
			final int period = (regs[NR10] >> 4) & 0x07;
			// A sweep period of 0 counts as 8 for the timer.
			sweepTimer = period == 0 ? 8 : period;
			sweepEnabled = period != 0 || (regs[NR10] & 0x07) != 0;
			// Only the overflow check matters here; it can end channel 0 at once.
			if ((regs[NR10] & 0x07) != 0) {
				nextSweepFrequency();
			}
		}
	}

	/** The swept frequency; beyond 2047 it ends the channel. */
	private int nextSweepFrequency() {
		// sweepFrequency 1800 with shift 1 and upward sweep gives 1800 + 900 = 2700, which ends
		// the channel.
		final int change = sweepFrequency >> (regs[NR10] & 0x07);
		final int frequency = (regs[NR10] & 0x08) != 0 ? sweepFrequency - change : sweepFrequency + change;
		if (frequency > 2047) {
			enabled[0] = false;
		}
		return frequency;
	}

	private void stepFrameSequencer() {
		// Lengths count on steps 0, 2, 4 and 6, and only while NRx4 bit 6 is set.
		if ((frameStep & 1) == 0) {
			for (int i = 0; i < 4; i++) {
				if ((regs[i * 5 + 4] & 0x40) != 0 && lengths[i] > 0 && --lengths[i] == 0) {
					enabled[i] = false;
				}
			}
		}
		// Sweep runs on steps 2 and 6.
		if ((frameStep & 3) == 2 && --sweepTimer <= 0) {
			final int period = (regs[NR10] >> 4) & 0x07;
			sweepTimer = period == 0 ? 8 : period;
			if (sweepEnabled && period != 0) {
				final int frequency = nextSweepFrequency();
				if (frequency <= 2047 && (regs[NR10] & 0x07) != 0) {
					sweepFrequency = frequency;
					// Written back so the next getPeriod reload uses the new frequency.
					regs[NR13] = frequency & 0xFF;
					regs[NR14] = (regs[NR14] & ~0x07) | frequency >> 8;
					// Checks the following step at once, which can end the channel.
					nextSweepFrequency();
				}
			}
		}
		// Envelopes run on step 7 only; the wave channel has none, and period 0 holds the volume.
		if (frameStep == 7) {
			for (int i = 0; i < 4; i++) {
				final int envelope = regs[i * 5 + 2];
				if (i != 2 && (envelope & 0x07) != 0 && --envelopeTimers[i] <= 0) {
					envelopeTimers[i] = envelope & 0x07;
					if ((envelope & 0x08) != 0 && volumes[i] < 15) {
						volumes[i]++;
					}
					else if ((envelope & 0x08) == 0 && volumes[i] > 0) {
						volumes[i]--;
					}
				}
			}
		}
		frameStep = (frameStep + 1) & 7;
	}

	/** The digital output of a channel, 0 to 15. */
	private int getLevel(int channel) {
		switch (channel) {
		case 2: {
			final int shift = (regs[NR32] >> 5) & 0x03;
			// Two samples per byte, high nibble first, over positions 0-31.
			final int sample = (regs[WAVE + (positions[2] >> 1)] >> ((positions[2] & 1) == 0 ? 4 : 0)) & 0x0F;
			// NR32 level 0 mutes, 1 plays full, 2 half, 3 quarter; sample 12 at level 3 gives 3.
			return shift == 0 ? 0 : sample >> (shift - 1);
		}
		case 3:
			return (noiseShifter & 1) == 0 ? volumes[3] : 0;
		default:
			return ((DUTIES[regs[channel * 5 + 1] >> 6] >> (7 - positions[channel])) & 1) != 0 ? volumes[channel] : 0;
		}
	}

	private void clockChannel(int channel) {
		if (channel == 3) {
			// Bits 0 and 1 XOR into bit 14; with NR43 bit 3 set also into bit 6, giving a 7-bit
			// sequence.
			final int feedback = (noiseShifter ^ (noiseShifter >> 1)) & 1;
			noiseShifter = (noiseShifter >> 1) | feedback << 14;
			if ((regs[NR43] & 0x08) != 0) {
				noiseShifter = (noiseShifter & ~0x40) | feedback << 6;
			}
		}
		else {
			positions[channel] = (positions[channel] + 1) & (channel == 2 ? 0x1F : 0x07);
		}
	}

	/**
	 * Runs the channels for the given cycles; getSamples then gives each channel's output summed
	 * over them.
	 */
	public void advanceChannels(int cycles) {
		// Sums cover only this call.
		Arrays.fill(samples, 0);
		while (cycles > 0) {
			// Chunks end at frame steps, so with 100 cycles left to a step and 300 asked, 100 run,
			// the sequencer steps, then 200 run.
			final int chunk = Math.min(cycles, frameStepTimer);
			for (int i = 0; i < 4; i++) {
				if (enabled[i]) {
					int remaining = chunk;
					while (remaining > 0) {
						// The level is weighted by the cycles before the timer runs out, then the
						// channel moves on.
						final int step = Math.min(remaining, timers[i]);
						samples[i] += getLevel(i) * step;
						remaining -= step;
						// The reload reads the registers, so frequency writes apply at the next
						// expiry; disabled channels keep their timers frozen.
						if ((timers[i] -= step) == 0) {
							timers[i] = getPeriod(i);
							clockChannel(i);
						}
					}
				}
			}
			cycles -= chunk;
			if ((frameStepTimer -= chunk) == 0) {
				frameStepTimer = CYCLES_PER_FRAME_STEP;
				stepFrameSequencer();
			}
		}
	}

	public int getSamples(int channel) {
		return samples[channel];
	}

	public boolean isChannelEnabled(int channel) {
		return enabled[channel];
	}

	public void channelDisabled(int channel) {
		enabled[channel] = false;
	}

	/**
	 * Whether a channel goes to a terminal: the secondary one is SO1 (right, NR51 bits 0-3), the
	 * primary one SO2 (left, bits 4-7).
	 */
	public boolean isTerminalEnabled(boolean secondary, int channel) {
		// The shift binds before &, so channel 2 on the secondary terminal tests 0x04.
		return (regs[NR51] & (secondary ? 1 : 0x10) << channel) != 0;
	}

	/** The volume of a terminal from NR50, 1 to 8. */
	public int getTerminalVolume(boolean secondary) {
		// NR50 = 0x77 gives 8 on both terminals.
		return ((secondary ? regs[NR50] : regs[NR50] >> 4) & 0x07) + 1;
	}

	public State getState() {
		return state;
	}

	/**
	 * The registers as last written (NR52 as read), live.
	 */
	public class State {

		/**
		 * Each getter reads regs at its offset from 0xFF10, so values follow later writes; 0x05
		 * and 0x0F have no getter.
		 */
		public int getRegNR10() {
			return regs[0x00];
		}

		public int getRegNR11() {
			return regs[0x01];
		}

		public int getRegNR12() {
			return regs[0x02];
		}

		public int getRegNR13() {
			return regs[0x03];
		}

		public int getRegNR14() {
			return regs[0x04];
		}

		public int getRegNR21() {
			return regs[0x06];
		}

		public int getRegNR22() {
			return regs[0x07];
		}

		public int getRegNR23() {
			return regs[0x08];
		}

		public int getRegNR24() {
			return regs[0x09];
		}

		public int getRegNR30() {
			return regs[0x0A];
		}

		public int getRegNR31() {
			return regs[0x0B];
		}

		public int getRegNR32() {
			return regs[0x0C];
		}

		public int getRegNR33() {
			return regs[0x0D];
		}

		public int getRegNR34() {
			return regs[0x0E];
		}

		public int getRegNR41() {
			return regs[0x10];
		}

		public int getRegNR42() {
			return regs[0x11];
		}

		public int getRegNR43() {
			return regs[0x12];
		}

		public int getRegNR44() {
			return regs[0x13];
		}

		public int getRegNR50() {
			return regs[0x14];
		}

		public int getRegNR51() {
			return regs[0x15];
		}

		public int getRegNR52() {
			// Read through readByte so the channel status bits and read mask are included.
			return readByte(0xFF26);
		}
	}
}
