package platform.debugger;

/**
 * A condition names no register, flag or memory, so it would always or never hold.
 */
class IsConstantException extends Exception {

	IsConstantException(String condition) {
		// The message carries the condition as typed, e.g. "Condition is constant: 1+1".
		super("Condition is constant: " + condition);
	}
}
