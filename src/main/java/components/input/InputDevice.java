package components.input;

/**
 * A device plugged into a system, read by the system's ports.
 */
public interface InputDevice {
	int readData(int address);
}
