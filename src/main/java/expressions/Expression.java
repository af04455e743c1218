package expressions;

import java.util.function.IntSupplier;

/**
 * A parsed integer expression. Names are looked up once by the Resolver while parsing; evaluating
 * only reads their current values and memory, so it has no side effects.
 * <p>
 * Grammar, lowest precedence first: {@code ||}, {@code &&}, {@code |}, {@code ^}, {@code &},
 * {@code == !=}, {@code < <= > >=}, {@code << >>}, {@code + -}, {@code * / %}, unary
 * {@code - ~ !}, and the primaries: numbers (decimal, {@code $hex}, {@code 0xhex}, {@code %binary}),
 * names, {@code (expression)} and {@code [expression]}, the memory byte at that address.
 * Comparisons and logical operators give 1 or 0; division and remainder by zero give 0.
 */
public final class Expression {

	/**
	 * Looks names up for the parser and reads memory for the evaluator.
	 */
	public interface Resolver {
		/**
		 * @return constant(...) for fixed values such as symbols, variable(...) for registers
		 *         and flags
		 */
		Expression resolve(String name) throws UnknownVariableException;

		int readByte(int address);
	}

	private static final int CONSTANT = 0;
	private static final int VARIABLE = 1;
	private static final int MEMORY = 2;
	private static final int UNARY = 3;
	private static final int BINARY = 4;

	private final int kind;
	private final int value;
	private final IntSupplier supplier;
	private final String operator;
	private final Expression left;
	private final Expression right;
	/**
	 * Used only by MEMORY nodes.
	 */
	private final Resolver resolver;

	private Expression(int kind, int value, IntSupplier supplier, String operator, Expression left, Expression right, Resolver resolver) {
		this.kind = kind;
		this.value = value;
		this.supplier = supplier;
		this.operator = operator;
		this.left = left;
		this.right = right;
		this.resolver = resolver;
	}

	public static Expression constant(int value) {
		return new Expression(CONSTANT, value, null, null, null, null, null);
	}

	public static Expression variable(IntSupplier supplier) {
		return new Expression(VARIABLE, 0, supplier, null, null, null, null);
	}

	/**
	 * @return false when the value depends on a variable or on memory
	 */
	public boolean isConstant() {
		// A memory read is never constant, even at a constant address, since memory can change.
		switch (kind) {
		case CONSTANT:
			return true;
		case UNARY:
			return left.isConstant();
		case BINARY:
			return left.isConstant() && right.isConstant();
		default:
			return false;
		}
	}

	public int evaluate() {
		switch (kind) {
		case CONSTANT:
			return value;
		case VARIABLE:
			return supplier.getAsInt();
		case MEMORY:
			// [$12345] reads address $2345.
			return resolver.readByte(left.evaluate() & 0xFFFF);
		case UNARY:
			int operand = left.evaluate();
			switch (operator) {
			// -MIN_VALUE overflows back to MIN_VALUE.
			case "-": return -operand;
			case "~": return ~operand;
			default: return operand == 0 ? 1 : 0; // "!"
			}
		default:
			return evaluateBinary();
		}
	}

	private int evaluateBinary() {
		int a = left.evaluate();
		// The right side of && and || is evaluated only when it decides the result.
		if (operator.equals("&&")) {
			return a != 0 && right.evaluate() != 0 ? 1 : 0;
		}
		if (operator.equals("||")) {
			return a != 0 || right.evaluate() != 0 ? 1 : 0;
		}
		int b = right.evaluate();
		switch (operator) {
		case "|": return a | b;
		case "^": return a ^ b;
		case "&": return a & b;
		case "==": return a == b ? 1 : 0;
		case "!=": return a != b ? 1 : 0;
		case "<": return a < b ? 1 : 0;
		case "<=": return a <= b ? 1 : 0;
		case ">": return a > b ? 1 : 0;
		case ">=": return a >= b ? 1 : 0;
		// Java shifts use only the low 5 bits of b: 1 << 33 gives 2.
		case "<<": return a << b;
		// Sign-extending: -8 >> 1 gives -4.
		case ">>": return a >> b;
		// Sums and products wrap around on int overflow.
		case "+": return a + b;
		case "-": return a - b;
		case "*": return a * b;
		case "/": return b == 0 ? 0 : a / b;
		// The sign follows the dividend: -7 % 2 gives -1.
		default: return b == 0 ? 0 : a % b; // "%"
		}
	}

	public static Expression parse(String text, Resolver resolver) throws ParseException, UnknownVariableException {
		Parser parser = new Parser(text, resolver);
		Expression expression = parser.parseLevel(0);
		parser.skipSpaces();
		if (parser.position < parser.end) {
			throw new ParseException("Unexpected '" + text.charAt(parser.position) + "' at position " + (parser.position + 1));
		}
		return expression;
	}

	/**
	 * A message text with expressions embedded in braces, e.g. {@code "A={a} at {[hl]}"}. Each
	 * embedded expression is shown as a hexadecimal value with a '$' prefix.
	 */
	public static final class Template {

		private final String[] texts;
		private final Expression[] expressions;

		private Template(String[] texts, Expression[] expressions) {
			this.texts = texts;
			this.expressions = expressions;
		}

		public static Template parse(String text, Resolver resolver) throws ParseException, UnknownVariableException {
			java.util.List<String> texts = new java.util.ArrayList<String>();
			java.util.List<Expression> expressions = new java.util.ArrayList<Expression>();
			int start = 0;
			int open;
			// Braces don't nest and can't be escaped: the first '}' closes, so "{a}}" fails on the
			// extra '}'.
			while ((open = text.indexOf('{', start)) >= 0) {
				int close = text.indexOf('}', open);
				if (close < 0) {
					throw new ParseException("Missing '}' for '{' at position " + (open + 1));
				}
				texts.add(text.substring(start, open));
				expressions.add(Expression.parse(text.substring(open + 1, close), resolver));
				start = close + 1;
			}
			if (text.indexOf('}', start) >= 0) {
				throw new ParseException("Unexpected '}' at position " + (text.indexOf('}', start) + 1));
			}
			// texts always holds one more entry than expressions, which format relies on.
			texts.add(text.substring(start));
			return new Template(texts.toArray(new String[0]), expressions.toArray(new Expression[0]));
		}

		public String format() {
			StringBuilder sb = new StringBuilder(texts[0]);
			for (int i = 0; i < expressions.length; i++) {
				// Negative values show all 8 digits: -1 gives $FFFFFFFF.
				sb.append('$').append(Integer.toHexString(expressions[i].evaluate()).toUpperCase()).append(texts[i + 1]);
			}
			return sb.toString();
		}
	}

	private static final class Parser {

		/**
		 * Within a level two-character operators come first, so "<=" is tried before "<".
		 */
		private static final String[][] LEVELS = {
			{ "||" }, { "&&" }, { "|" }, { "^" }, { "&" }, { "==", "!=" }, { "<=", ">=", "<", ">" }, { "<<", ">>" }, { "+", "-" }, { "*", "/", "%" }
		};

		private final String text;
		private final int end;
		private final Resolver resolver;
		private int position;

		Parser(String text, Resolver resolver) {
			this.text = text;
			this.end = text.length();
			this.resolver = resolver;
		}

		void skipSpaces() {
			while (position < end && Character.isWhitespace(text.charAt(position))) {
				position++;
			}
		}

		Expression parseLevel(int level) throws ParseException, UnknownVariableException {
			if (level == LEVELS.length) {
				return parseUnary();
			}
			// Loop makes operators left-associative: 8-2-1 gives 5.
			Expression expression = parseLevel(level + 1);
			String operator;
			while ((operator = matchOperator(LEVELS[level])) != null) {
				expression = new Expression(BINARY, 0, null, operator, expression, parseLevel(level + 1), null);
			}
			return expression;
		}

		/**
		 * Takes one of the operators at the current position. A single '|', '&', '<' or '>' is
		 * not taken when it starts a longer operator of another level.
		 */
		private String matchOperator(String[] operators) {
			skipSpaces();
			for (String operator : operators) {
				if (text.startsWith(operator, position) && position + operator.length() <= end) {
					if (operator.length() == 1 && position + 1 < end) {
						char next = text.charAt(position + 1);
						char c = operator.charAt(0);
						// Without this, the "|" level would take half of "||" and "<" would take
						// half of "<<" or "<=".
						if ((c == '|' || c == '&' || c == '<' || c == '>') && next == c
								|| (c == '<' || c == '>') && next == '=') {
							continue;
						}
					}
					position += operator.length();
					return operator;
				}
			}
			return null;
		}

		private Expression parseUnary() throws ParseException, UnknownVariableException {
			skipSpaces();
			if (position < end) {
				char c = text.charAt(position);
				if (c == '-' || c == '~' || c == '!') {
					position++;
					// Unary operators stack: "--5" gives 5, "!!x" gives 0 or 1.
					return new Expression(UNARY, 0, null, String.valueOf(c), parseUnary(), null, null);
				}
			}
			return parsePrimary();
		}

		private Expression parsePrimary() throws ParseException, UnknownVariableException {
			skipSpaces();
			if (position >= end) {
				throw new ParseException("Unexpected end of expression");
			}
			char c = text.charAt(position);
			if (c == '(' || c == '[') {
				char close = c == '(' ? ')' : ']';
				position++;
				Expression inner = parseLevel(0);
				skipSpaces();
				if (position >= end || text.charAt(position) != close) {
					throw new ParseException("Missing '" + close + "'");
				}
				position++;
				// Parentheses leave no node; brackets become a memory read.
				return c == '(' ? inner : new Expression(MEMORY, 0, null, null, inner, null, resolver);
			}
			// A '%' in operand position starts a binary number; after an operand it is the
			// remainder operator.
			if (c == '$' || c == '%' || Character.isDigit(c)) {
				return parseNumber();
			}
			if (Character.isLetter(c) || c == '_' || c == '.') {
				int start = position;
				// After the first character, names may also hold digits, '\'' and '@'.
				while (position < end && (Character.isLetterOrDigit(text.charAt(position)) || "_.'@".indexOf(text.charAt(position)) >= 0)) {
					position++;
				}
				return resolver.resolve(text.substring(start, position));
			}
			throw new ParseException("Unexpected '" + c + "' at position " + (position + 1));
		}

		private Expression parseNumber() throws ParseException {
			int start = position;
			int radix = 10;
			char c = text.charAt(position);
			if (c == '$') {
				radix = 16;
				position++;
			} else if (c == '%') {
				radix = 2;
				position++;
			} else if (c == '0' && position + 1 < end && (text.charAt(position + 1) == 'x' || text.charAt(position + 1) == 'X')) {
				radix = 16;
				position += 2;
			}
			int digits = position;
			// Hex digits are taken for any radix, so "%102" and "12AB" fail as a whole instead of
			// stopping early.
			while (position < end && Character.digit(text.charAt(position), 16) >= 0) {
				position++;
			}
			try {
				// Parsed as long and cut to int: $FFFFFFFF gives -1; a bare "$" or "0x" gives an
				// empty string and a ParseException.
				return constant((int)Long.parseLong(text.substring(digits, position), radix));
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid number '" + text.substring(start, position) + "' at position " + (start + 1));
			}
		}
	}
}
