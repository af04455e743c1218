package assembler.parsers;

/**
 * Thrown when an expression refers to a symbol whose value is not known.
 */
public class UnknownIdentifierException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked and separate from syntax errors, so a caller can treat an unknown symbol as an
	 * unknown value.
	 */
	public UnknownIdentifierException(String identifier) {
		super("Unknown identifier: " + identifier);
	}
}
