package system;

/**
 * Is told what happens inside a running system, for debuggers and viewers.
 */
public interface SystemEventListener {
	void messageSent(String message);

	void memoryChanged(int address);

	void errorOccurred(int type, int pc);

	void vramRead(int address, int value);

	void vramWrite(int address, int value, int screenIndex);

	void vramAddressWritten();

	void memoryLocationWrite(String name, int address, int oldValue, int newValue);
}
