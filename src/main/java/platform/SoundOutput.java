package platform;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import output.SoundAmplitudeListener;

/**
 * Plays 16-bit signed little-endian samples through javax.sound.sampled. Where no output device
 * can be opened the output stays silent (soundEnabled is false) and emulation goes on.
 */
public abstract class SoundOutput {

	private static final SoundAmplitudeListener NO_LISTENER = (channel, value) -> {
	};

	private final String platformArchitectureName;
	private final AudioFormat format;
	private final int bufferSize;
	/** Samples collected until the buffer is full or play is called; subclasses may replace it. */
	protected byte[] buffer;
	private int bufferPosition;
	/** True while a line is open, i.e. samples are worth writing. */
	protected boolean soundEnabled;
	/** Never null; stands for "no listener" when none is set. */
	protected SoundAmplitudeListener amplitudeListener = NO_LISTENER;
	private SourceDataLine line;

	/**
	 * @param bufferSize size of the line's buffer in bytes; the sample buffer starts with the
	 *            same size.
	 */
	public SoundOutput(String platformArchitectureName, int sampleRate, int bufferSize, int channels) {
		this.platformArchitectureName = platformArchitectureName;
		// Signed, little-endian, 16 bits, so one frame takes two bytes per channel: four bytes for
		// stereo.
		this.format = new AudioFormat(sampleRate, 16, channels, true, false);
		this.bufferSize = bufferSize;
		buffer = new byte[bufferSize];
		// A failure to open the default device is caught inside setDevice and leaves soundEnabled
		// false rather than failing construction.
		setDevice(null);
	}

	/**
	 * Names of the mixers that offer an output line.
	 */
	public static List<String> getDeviceNames() {
		final List<String> names = new ArrayList<String>();
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			// Keeps only mixers that can play, which leaves out capture-only devices.
			if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(SourceDataLine.class))) {
				names.add(info.getName());
			}
		}
		return names;
	}

	/**
	 * Switches the output to the named device, or to the system's default device for null.
	 *
	 * @return false if the device cannot be opened; the previous line then stays in use.
	 */
	public boolean setDevice(String name) {
		SourceDataLine newLine = null;
		try {
			if (name == null) {
				newLine = AudioSystem.getSourceDataLine(format);
			}
			else {
				for (Mixer.Info info : AudioSystem.getMixerInfo()) {
					if (info.getName().equals(name)) {
						newLine = AudioSystem.getSourceDataLine(format, info);
						break;
					}
				}
				// An unknown name returns false without a message and keeps the current line.
				if (newLine == null) {
					return false;
				}
			}
			newLine.open(format, bufferSize);
			newLine.start();
		}
		catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			// The message only appears when no line was open yet; a failed later switch is silent
			// and the old line stays.
			if (line == null) {
				System.err.println(platformArchitectureName + ": no sound device available, sound is off");
			}
			return false;
		}
		// The old line is closed only after the new one has started, so a failed switch never
		// leaves the output without a line.
		if (line != null) {
			line.close();
		}
		line = newLine;
		// Samples collected for the old line are dropped, not sent to the new one.
		bufferPosition = 0;
		soundEnabled = true;
		return true;
	}

	/**
	 * Closes the line; the output stays silent from then on.
	 */
	public void close() {
		if (line != null) {
			line.close();
			line = null;
		}
		soundEnabled = false;
	}

	public void setAmplitudeListener(SoundAmplitudeListener amplitudeListener) {
		this.amplitudeListener = amplitudeListener != null ? amplitudeListener : NO_LISTENER;
	}

	/**
	 * Appends one sample, clipped to 16 bits; a full buffer goes to the line.
	 */
	protected void writeSample16bit(int sample) {
		// Clipping instead of wrapping: 40000 becomes 32767, whereas a plain cast would give
		// -25536.
		if (sample > Short.MAX_VALUE) {
			sample = Short.MAX_VALUE;
		}
		else if (sample < Short.MIN_VALUE) {
			sample = Short.MIN_VALUE;
		}
		// Low byte first for little-endian: -2 (0xFFFE) is stored as FE, then FF.
		buffer[bufferPosition++] = (byte)sample;
		buffer[bufferPosition++] = (byte)(sample >> 8);
		// Two bytes go in per sample, so the buffer length must be even or the second byte would
		// land past the end.
		if (bufferPosition >= buffer.length) {
			play();
		}
	}

	/**
	 * Hands the collected samples to the line; this blocks while the line's buffer is full.
	 */
	protected void play() {
		if (line != null && bufferPosition > 0) {
			line.write(buffer, 0, bufferPosition);
		}
		// Reset even without a line, so samples keep being discarded while silent instead of
		// overflowing the buffer.
		bufferPosition = 0;
	}

	public abstract String[] getChannelNames();

	public abstract int[] getChannelMinValues();

	public abstract int[] getChannelMaxValues();

	public abstract void setChannelMuted(int channel, boolean state);

}
