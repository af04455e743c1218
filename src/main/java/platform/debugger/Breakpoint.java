package platform.debugger;

import expressions.Expression;

/**
 * A place the debugger watches: an address or range in one address space, with the texts it was
 * typed as, an optional condition that must hold and an optional message for the log.
 */
class Breakpoint {

	/** The address spaces a breakpoint can watch. */
	enum Space {
		CPU, ROM, PORT, VRAM, SRAM, LOCATION, EXCEPTION
	}

	final Space space;
	/** The memory location's name ("VDP", "PSG", "FM") for Space.LOCATION. */
	final String location;
	/**
	 * volatile so a change made on one thread is seen by another thread reading the flag.
	 */
	private volatile boolean enabled = true;
	private volatile boolean suspend = true;
	private int address;
	private int end;
	private String addressString;
	private String endString;
	/**
	 * Empty until setCondition or setMessage is called.
	 */
	private String condition = "";
	private String message = "";
	/**
	 * The compiled forms are volatile and the texts are not; the setters write the text first,
	 * then the compiled form.
	 */
	volatile Expression compiledCondition;
	volatile Expression.Template compiledMessage;

	Breakpoint(Space space, String location, int address, int end, String addressString, String endString) {
		this.space = space;
		this.location = location;
		setAddress(address, end, addressString, endString);
	}

	/**
	 * An end that is not above the address, such as -1, means a single address.
	 */
	final void setAddress(int address, int end, String addressString, String endString) {
		this.address = address;
		this.end = end;
		this.addressString = addressString;
		this.endString = endString;
	}

	/**
	 * @return whether the value lies in address..end, or equals address when end is not above it
	 */
	boolean contains(int value) {
		// address 0x100 with end 0x1FF matches 0x100 to 0x1FF inclusive; with end -1 or 0x100 only
		// 0x100 matches.
		return end > address ? value >= address && value <= end : value == address;
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	boolean isSuspend() {
		return suspend;
	}

	void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}

	int getAddress() {
		return address;
	}

	int getEnd() {
		return end;
	}

	String getAddressString() {
		return addressString;
	}

	String getEndString() {
		return endString;
	}

	String getCondition() {
		return condition;
	}

	void setCondition(String condition, Expression compiled) {
		this.condition = condition;
		this.compiledCondition = compiled;
	}

	String getMessage() {
		return message;
	}

	void setMessage(String message, Expression.Template compiled) {
		this.message = message;
		this.compiledMessage = compiled;
	}
}
