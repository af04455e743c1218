package output;

/**
 * Receives the level of one sound channel for every output sample.
 */
public interface SoundAmplitudeListener {

	void amplitude(int channel, int value);

}
