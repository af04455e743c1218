package platform.debugger;

/**
 * A breakpoint whose address text could not be resolved. It never fires; it keeps the text so the
 * user can correct it, and the reason.
 */
class InvalidBreakpoint extends Breakpoint {

	private final Exception cause;

	InvalidBreakpoint(String addressString, String endString, Exception cause) {
		// CPU space with -1 for both addresses; the engine and the code view skip it by its type.
		super(Space.CPU, null, -1, -1, addressString, endString);
		this.cause = cause;
	}

	Exception getCause() {
		return cause;
	}
}
