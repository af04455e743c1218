package components.sound;

/**
 * The SCC wavetable chip of Konami's MSX cartridges: five channels each stepping through 32
 * signed 8-bit samples, with channels 4 and 5 sharing one waveform. Its registers appear at
 * 0x9800-0x98FF (mirrored up to 0x9FFF) once 0x3F has been written to 0x9000-0x97FF:
 * 0x00-0x7F waveforms, 0x80-0x89 periods (12 bits, little endian), 0x8A-0x8E volumes, 0x8F
 * channel enable bits; 0x90-0x9F mirror 0x80-0x8F.
 */
public class SCC extends SoundChip {

	/**
	 * Four 32-byte waveforms. The fifth channel uses the fourth.
	 */
	private final byte[] waves = new byte[4 * 32];
	private final int[] periods = new int[5];
	private final int[] volumes = new int[5];
	private int enableBits;
	private boolean enabled;
	/**
	 * Cycles into the current sample. Kept below periods[i] + 1 because a period write zeroes it.
	 */
	private final int[] counters = new int[5];
	private final int[] positions = new int[5];

	public SCC(int clock, int fps) {
		super(clock, fps, 0x55007F, 5);
	}

	public int readByte(int address, int cycles) {
		if (enabled && (address & 0xF800) == 0x9800) {
			final int reg = address & 0xFF;
			if (reg < 0x80) {
				return waves[reg] & 0xFF;
			}
			if (reg >= 0xA0 && reg < 0xC0) {
				// the fifth channel reads the fourth channel's waveform
				return waves[0x60 | (reg & 0x1F)] & 0xFF;
			}
		}
		// The 0x80-0x9F registers and reads while disabled give 0xFF.
		return 0xFF;
	}

	public void writeByte(int address, int value, int cycles) {
		if ((address & 0xF800) == 0x9000) {
			// Any write here decides, and a later one can disable again. 0x3F and 0xFF enable;
			// 0x3E disables.
			enabled = (value & 0x3F) == 0x3F;
			return;
		}
		if (!enabled || (address & 0xF800) != 0x9800) {
			return;
		}
		// Only the low byte counts, so 0x9900-0x9FFF repeat 0x9800-0x98FF.
		final int reg = address & 0xFF;
		if (reg < 0x80) {
			waves[reg] = (byte)value;
		}
		else if (reg < 0xA0) {
			// Dropping bit 4 makes 0x90-0x9F act as 0x80-0x8F. Writes to 0xA0-0xFF do nothing.
			final int r = reg & 0x0F;
			if (r < 0x0A) {
				final int channel = r >> 1;
				// Even registers set the low 8 bits, odd ones the top 4. For example, 0x34 then
				// 0x01 gives 0x134. The step in progress restarts.
				periods[channel] = (r & 1) == 0 ? (periods[channel] & 0xF00) | value : (periods[channel] & 0x0FF) | (value & 0x0F) << 8;
				counters[channel] = 0;
			}
			else if (r < 0x0F) {
				volumes[r - 0x0A] = value & 0x0F;
			}
			else {
				// Bits 0-4 enable channels 1-5.
				enableBits = value & 0x1F;
			}
		}
	}

	/**
	 * Channel levels are -3840 to 3810.
	 */
	@Override
	public void advanceChannels(int cycles) {
		for (int i = 0; i < 5; i++) {
			// Each sample lasts period + 1 cycles; period 0x134 holds each of the 32 samples for
			// 309 cycles.
			final int period = periods[i] + 1;
			final int wave = Math.min(i, 3) << 5;
			// A period below 9 stops the channel where it is.
			if (periods[i] > 8) {
				// mean over the cycles, each sample weighted by the cycles it is played
				long sum = 0;
				int remaining = cycles;
				while (remaining > 0) {
					// At least 1, since counters[i] stays below period.
					final int step = Math.min(remaining, period - counters[i]);
					sum += (long)waves[wave | positions[i]] * step;
					remaining -= step;
					counters[i] += step;
					if (counters[i] >= period) {
						counters[i] = 0;
						positions[i] = (positions[i] + 1) & 0x1F;
					}
				}
				// Zero cycles gives the current sample instead of dividing by zero.
				samples[i] = cycles > 0 ? (int)(sum / cycles) : waves[wave | positions[i]];
			}
			else {
				samples[i] = waves[wave | positions[i]];
			}
			// Disabled channels still step through their waveforms; only their output is zeroed.
			samples[i] = (enableBits & (1 << i)) != 0 ? samples[i] * volumes[i] * 2 : 0;
		}
	}
}
