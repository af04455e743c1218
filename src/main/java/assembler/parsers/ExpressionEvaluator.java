/*
 * Evaluates an integer expression by recursive descent, one method per precedence level, each
 * calling the next tighter one: logic, comparison, additive, bitwise, shift, multiplicative, unary
 * with power, then primary. Unlike C, bitwise operators bind tighter than + and -, and && and ||
 * share one level. All methods read and advance the shared expression and pos fields, so an
 * instance runs one evaluation at a time, and evaluate must set them before any parsing.
 */
package assembler.parsers;

import java.util.Map;

/**
 * Evaluates integer expressions in RGBDS syntax: numbers ({@code $hex}, {@code %binary},
 * {@code &octal}, decimal and character literals), symbols, parentheses, the unary operators
 * {@code - + ~ !} and the binary operators {@code ** * / % << >> >>> & | ^ + - == != < > <= >=
 * && ||}. Syntax errors and division by zero throw unchecked exceptions.
 */
public class ExpressionEvaluator {

	/** Known symbols; the map is read at each evaluation, so symbols may be added later. */
	private final Map<String, Integer> symbols;

	/** Expression being evaluated. */
	private CharSequence expression;

	/** Read position in the expression. */
	private int pos;

	public ExpressionEvaluator(Map<String, Integer> symbols) {
		this.symbols = symbols;
	}

	public int evaluate(CharSequence expression) throws UnknownIdentifierException {
		this.expression = expression;
		pos = 0;
		// Parses as much as forms an expression; any non-blank text left over is an error, so "1
		// 2" gets 1 from parseLogic and then throws at '2'.
		int value = parseLogic();
		if (peek() >= 0)
			throw new IllegalArgumentException("Unexpected '" + (char) peek() + "' in " + expression);
		return value;
	}

	/** Returns the next non-blank character without consuming it, or -1 at the end. */
	private int peek() {
		while (pos < expression.length() && expression.charAt(pos) <= ' ')
			pos++;
		return pos < expression.length() ? expression.charAt(pos) : -1;
	}

	/** Consumes the operator if it comes next and is not the start of a longer one. */
	private boolean accept(String operator, String notFollowedBy) {
		peek();
		int end = pos + operator.length();
		// notFollowedBy stops a one-character operator from matching the start of a longer one: in
		// "1 && 2" the bitwise level's accept("&", "&") fails, so the logic level reads "&&".
		if (end > expression.length()
				|| !operator.contentEquals(expression.subSequence(pos, end))
				|| end < expression.length() && notFollowedBy.indexOf(expression.charAt(end)) >= 0)
			return false;
		pos = end;
		return true;
	}

	private int parseLogic() throws UnknownIdentifierException {
		int value = parseComparison();
		while (true) {
			// Both operands are always evaluated (& and | rather than && and ||), so an unknown
			// symbol on either side throws; the result is 0 or 1.
			if (accept("&&", ""))
				value = (parseComparison() != 0 & value != 0) ? 1 : 0;
			else if (accept("||", ""))
				value = (parseComparison() != 0 | value != 0) ? 1 : 0;
			else
				return value;
		}
	}

	private int parseComparison() throws UnknownIdentifierException {
		int value = parseAdditive();
		while (true) {
			// The two-character comparisons are tried before "<" and ">" so that "<=" is not read
			// as "<" followed by a stray '='.
			if (accept("==", ""))
				value = value == parseAdditive() ? 1 : 0;
			else if (accept("!=", ""))
				value = value != parseAdditive() ? 1 : 0;
			else if (accept("<=", ""))
				value = value <= parseAdditive() ? 1 : 0;
			else if (accept(">=", ""))
				value = value >= parseAdditive() ? 1 : 0;
			else if (accept("<", "<"))
				value = value < parseAdditive() ? 1 : 0;
			else if (accept(">", ">"))
				value = value > parseAdditive() ? 1 : 0;
			else
				return value;
		}
	}

	private int parseAdditive() throws UnknownIdentifierException {
		int value = parseBitwise();
		while (true) {
			// Additions apply to whole bitwise terms, so "1 + 2 & 3" is 1 + (2 & 3) = 3.
			if (accept("+", ""))
				value += parseBitwise();
			else if (accept("-", ""))
				value -= parseBitwise();
			else
				return value;
		}
	}

	private int parseBitwise() throws UnknownIdentifierException {
		int value = parseShift();
		while (true) {
			if (accept("&", "&"))
				value &= parseShift();
			else if (accept("|", "|"))
				value |= parseShift();
			else if (accept("^", ""))
				value ^= parseShift();
			else
				return value;
		}
	}

	private int parseShift() throws UnknownIdentifierException {
		int value = parseMultiplicative();
		while (true) {
			// ">>>" is tried before ">>" or it would split into ">>" and a stray '>'; -8 >>> 28
			// gives 15 while -8 >> 28 gives -1.
			if (accept("<<", ""))
				value <<= parseMultiplicative();
			else if (accept(">>>", ""))
				value >>>= parseMultiplicative();
			else if (accept(">>", ""))
				value >>= parseMultiplicative();
			else
				return value;
		}
	}

	private int parseMultiplicative() throws UnknownIdentifierException {
		int value = parseUnary();
		while (true) {
			// Uses Java int arithmetic: products wrap on overflow, "/" truncates toward zero and a
			// zero divisor for "/" or "%" throws ArithmeticException.
			if (accept("*", "*"))
				value *= parseUnary();
			else if (accept("/", ""))
				value /= parseUnary();
			else if (accept("%", ""))
				value %= parseUnary();
			else
				return value;
		}
	}

	private int parseUnary() throws UnknownIdentifierException {
		if (accept("-", ""))
			return -parseUnary();
		if (accept("+", ""))
			return parseUnary();
		if (accept("~", ""))
			return ~parseUnary();
		if (accept("!", "="))
			return parseUnary() == 0 ? 1 : 0;

		int value = parsePrimary();
		// "**" binds to the primary and takes a unary exponent, so 2 ** 3 ** 2 = 512 and -2 ** 2 =
		// -4; an exponent of zero or less gives 1.
		if (accept("**", "")) {
			int exponent = parseUnary();
			int result = 1;
			for (int i = 0; i < exponent; i++)
				result *= value;
			return result;
		}
		return value;
	}

	private int parsePrimary() throws UnknownIdentifierException {
		int ch = peek();
		if (ch < 0)
			throw new IllegalArgumentException("Missing operand in " + expression);

		if (ch == '(') {
			pos++;
			int value = parseLogic();
			if (!accept(")", ""))
				throw new IllegalArgumentException("Missing ')' in " + expression);
			return value;
		}

		if (ch == '$')
			return parseNumber(1, 16);
		if (ch == '%')
			return parseNumber(1, 2);
		if (ch == '&')
			return parseNumber(1, 8);
		if (ch >= '0' && ch <= '9')
			return parseNumber(0, 10);

		if (ch == '\'') {
			// Character literal such as 'a' or '\n'.
			int value;
			// pos is on the opening quote; after a backslash, n, t, r and 0 are mapped and any
			// other character stands for itself.
			if (pos + 1 < expression.length() && expression.charAt(pos + 1) == '\\'
					&& pos + 2 < expression.length()) {
				char escaped = expression.charAt(pos + 2);
				value = escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped == 'r' ? '\r'
						: escaped == '0' ? 0 : escaped;
				pos += 3;
			} else if (pos + 1 < expression.length()) {
				value = expression.charAt(pos + 1);
				pos += 2;
			} else
				throw new IllegalArgumentException("Bad character literal in " + expression);
			if (pos >= expression.length() || expression.charAt(pos) != '\'')
				throw new IllegalArgumentException("Missing closing quote in " + expression);
			pos++;
			return value;
		}

		// Names start with a letter, '_', '.' or '@' and continue with letters, digits or "_.@#";
		// lookup uses the exact, case-sensitive name.
		if (Character.isLetter(ch) || ch == '_' || ch == '.' || ch == '@') {
			int start = pos;
			while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos))
					|| "_.@#".indexOf(expression.charAt(pos)) >= 0))
				pos++;
			String name = expression.subSequence(start, pos).toString();
			Integer value = symbols.get(name);
			if (value == null)
				throw new UnknownIdentifierException(name);
			return value;
		}

		throw new IllegalArgumentException("Unexpected '" + (char) ch + "' in " + expression);
	}

	/** Reads the digits of a number in the specified radix after skipping the prefix. */
	private int parseNumber(int prefixLength, int radix) {
		pos += prefixLength;
		int start = pos;
		while (pos < expression.length() && Character.digit(expression.charAt(pos), radix) >= 0)
			pos++;
		if (pos == start)
			throw new IllegalArgumentException("Missing digits in " + expression);
		// Digits are read as a long and cut to int, so $FFFFFFFF gives -1; more digits than a long
		// holds throw NumberFormatException.
		return (int) Long.parseLong(expression.subSequence(start, pos).toString(), radix);
	}
}
