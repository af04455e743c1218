package components.sound;

/**
 * Puts the SN76489 and the YM2413 together as one sound source: channels 0-3 are the SN76489's
 * (3 tones, noise), channels 4-12 the YM2413's nine channels.
 */
public class MSXAudioMixer {

	private final SN76489 psg;
	private final YM2413 fm;

	public MSXAudioMixer(SN76489 psg, YM2413 fm) {
		this.psg = psg;
		this.fm = fm;
	}

	public void advanceChannels(int cycles) {
		// Both chips get the same count, so their samples cover the same span.
		psg.advanceChannels(cycles);
		fm.advanceChannels(cycles);
	}

	public int getSample(int channel) {
		// Channel 4 maps to YM2413 channel 0. Channels above 12 are outside both chips.
		return channel < 4 ? psg.getSample(channel) : fm.getSample(channel - 4);
	}

}
