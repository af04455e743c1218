package platform.debugger;

/**
 * A breakpoint on accesses to data rather than on execution: it fires on reads, writes or both.
 */
class Watchpoint extends Breakpoint {

	/**
	 * Volatile so a change to either flag made on one thread is seen by another thread reading it,
	 * without locking.
	 */
	private volatile boolean read;
	private volatile boolean write;

	Watchpoint(Space space, String location, int address, int end, String addressString, String endString, boolean read, boolean write) {
		super(space, location, address, end, addressString, endString);
		this.read = read;
		this.write = write;
	}

	boolean isRead() {
		return read;
	}

	void setRead(boolean read) {
		this.read = read;
	}

	boolean isWrite() {
		return write;
	}

	void setWrite(boolean write) {
		this.write = write;
	}
}
