package expressions;

/**
 * An expression text that does not follow the expression grammar.
 */
public class ParseException extends Exception {

	/**
	 * The message is passed on unchanged as the exception's detail message.
	 */
	public ParseException(String message) {
		super(message);
	}
}
