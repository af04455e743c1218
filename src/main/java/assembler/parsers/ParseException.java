package assembler.parsers;

/**
 * Thrown when code cannot be parsed, for example when a line is not an instruction.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, unlike the evaluator's syntax errors, so callers must handle it.
	 */
	public ParseException(String message) {
		super(message);
	}
}
