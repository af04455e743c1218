package expressions;

/**
 * An expression names something that is neither a register, a flag nor a symbol.
 */
public class UnknownVariableException extends Exception {

	/**
	 * The detail message names the variable, for example "Unknown variable: foo".
	 */
	public UnknownVariableException(String name) {
		super("Unknown variable: " + name);
	}
}
