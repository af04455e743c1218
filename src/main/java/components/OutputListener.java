package components;

/**
 * Receives what a component outputs: an event code, its value and the dot it happened at.
 */
public interface OutputListener {
	/**
	 * Called for each event a component puts out, with the dot it happened at.
	 */
	void outputAvailable(int type, int value, int dot);
}
