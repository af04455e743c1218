package components.sound;

/**
 * An MSX-AUDIO unit at ports 0xC0 and 0xC1: port 0 selects a register, port 1 writes or reads it.
 */
public interface MSXAudioMidiInterface {

	int readByte(int port);

	/**
	 * cycles carries the caller's cycle count with the write.
	 */
	void processInput(int port, int value, int cycles);

}
