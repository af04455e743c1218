package output;

import components.sound.AY38910;
import components.sound.MSXAudioMixer;
import components.sound.SCC;

import platform.SoundOutput;

import system.MSX;

/**
 * Mixes the MSX sound chips to one mono line: the PSG, the SCC and the audio mixer's SN76489
 * and YM2413. Channels 0-2 are the PSG's, 3-7 the SCC's, 8-11 the SN76489's and 12-20 the
 * YM2413's.
 */
public class MSXSoundOutput extends SoundOutput {

	private static final String[] CHANNEL_NAMES = {
			"PSG Channel A", "PSG Channel B", "PSG Channel C",
			"SCC Channel 1", "SCC Channel 2", "SCC Channel 3", "SCC Channel 4", "SCC Channel 5",
			"SN76489 Channel 1", "SN76489 Channel 2", "SN76489 Channel 3", "SN76489 Noise",
			"FM Channel 1", "FM Channel 2", "FM Channel 3", "FM Channel 4", "FM Channel 5",
			"FM Channel 6", "FM Channel 7", "FM Channel 8", "FM Channel 9" };
	private static final int[] CHANNEL_MIN_VALUES = new int[CHANNEL_NAMES.length];
	private static final int[] CHANNEL_MAX_VALUES = new int[CHANNEL_NAMES.length];
	static {
		for (int i = 0; i < CHANNEL_NAMES.length; i++) {
			// the PSG's channels are never below 0
			CHANNEL_MIN_VALUES[i] = i < 3 ? 0 : -4096;
			CHANNEL_MAX_VALUES[i] = 4096;
		}
	}
	/** Z80 cycles of the MSX, which its sound chips count, per output sample. */
	private final double CYCLES_PER_SAMPLE;
	private AY38910 psg;
	private SCC scc;
	private MSXAudioMixer mixer;
	private final boolean[] channelMuted = new boolean[CHANNEL_NAMES.length];
	private int prevCycles, pendingCycles, nextSampleCycles;
	private double sampleError;
	private double previousInput, previousOutput;

	public MSXSoundOutput(String platformArchitectureName, int sampleRate, int bufferSize) {
		super(platformArchitectureName, sampleRate, bufferSize, 1);
		// For example, 3,579,545 cycles per second at 44100 Hz is about 81.17 cycles per sample.
		CYCLES_PER_SAMPLE = (double)MSX.CYCLES_PER_SECOND / sampleRate;
		nextSampleCycles = (int)CYCLES_PER_SAMPLE;
		// sampleRate/512 mono samples of 16 bits, as GBSoundOutput does for stereo
		buffer = new byte[(int)Math.ceil(sampleRate / 512.0) << 1];
	}

	public void setPSG(AY38910 psg) {
		this.psg = psg;
	}

	public void setSCC(SCC scc) {
		this.scc = scc;
	}

	public void setAudioMixer(MSXAudioMixer mixer) {
		this.mixer = mixer;
	}

	@Override
	public String[] getChannelNames() {
		return CHANNEL_NAMES;
	}

	@Override
	public int[] getChannelMinValues() {
		return CHANNEL_MIN_VALUES;
	}

	@Override
	public int[] getChannelMaxValues() {
		return CHANNEL_MAX_VALUES;
	}

	@Override
	public void setChannelMuted(int channel, boolean state) {
		channelMuted[channel] = state;
	}

	/**
	 * Makes the samples up to the given cycle of the current sound frame; earlier counts than
	 * the last one add nothing.
	 */
	public void updateBuffer(int cycles) {
		// A count that goes back, such as a new frame before finishFrame, adds nothing, so the
		// chips never get negative cycles.
		if (cycles <= prevCycles) {
			return;
		}
		// pendingCycles carries cycles not yet spent on a sample into the next call.
		pendingCycles += cycles - prevCycles;
		prevCycles = cycles;
		while (pendingCycles >= nextSampleCycles) {
			// The chips advance exactly one sample period before their outputs are read.
			advanceChips(nextSampleCycles);
			pendingCycles -= nextSampleCycles;
			// the fraction left out of the integer period gives every so often a cycle more
			sampleError += CYCLES_PER_SAMPLE - (int)CYCLES_PER_SAMPLE;
			nextSampleCycles = (int)CYCLES_PER_SAMPLE;
			// At 81.17 cycles per sample, about one period in six takes 82 cycles.
			if (sampleError >= 1) {
				sampleError -= 1;
				nextSampleCycles++;
			}
			int mix = 0;
			for (int channel = 0; channel < CHANNEL_NAMES.length; channel++) {
				final int amplitude = getAmplitude(channel);
				// Listeners get every channel, muted ones too.
				amplitudeListener.amplitude(channel, amplitude);
				if (!channelMuted[channel]) {
					mix += amplitude;
				}
			}
			// a high-pass filter takes away the constant part the PSG's levels bring in
			previousOutput = mix - previousInput + 0.995 * previousOutput;
			// Kept for the next sample's difference. A constant mix decays by 0.995 per sample, to
			// under 1% after a thousand samples.
			previousInput = mix;
			// With sound off the chips and the filter still advance, so turning sound on resumes
			// without a jump.
			if (soundEnabled) {
				// Doubling scales only the written sample; the filter keeps the unscaled value.
				writeSample16bit((int)(previousOutput * 2));
			}
		}
	}

	private void advanceChips(int cycles) {
		if (psg != null) {
			psg.advanceChannels(cycles);
		}
		if (scc != null) {
			scc.advanceChannels(cycles);
		}
		if (mixer != null) {
			mixer.advanceChannels(cycles);
		}
	}

	private int getAmplitude(int channel) {
		if (channel < 3) {
			// A chip that is not set gives silence (0) on its channels.
			return psg != null ? psg.getSample(channel) : 0;
		}
		if (channel < 8) {
			return scc != null ? scc.getSample(channel - 3) : 0;
		}
		// Channels 8-20 are the mixer's channels 0-12.
		return mixer != null ? mixer.getSample(channel - 8) : 0;
	}

	/**
	 * Makes the samples up to the end of the sound frame and plays them; the next frame counts
	 * its cycles from 0.
	 */
	public void finishFrame() {
		if (psg != null) {
			// Runs up to the last cycle of the frame as the PSG counts it. Without a PSG, the rest
			// of the frame makes no samples.
			updateBuffer(psg.getCyclesPerFrame());
		}
		play();
		// pendingCycles is kept, so a partial sample period carries over into the next frame.
		prevCycles = 0;
	}
}
