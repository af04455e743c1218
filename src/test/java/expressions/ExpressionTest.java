/*
 * Parses and evaluates arithmetic expressions with a resolver that knows one variable, a, read
 * through a supplier from the field below. The tests check number formats and precedence, and that
 * malformed text or unknown names throw.
 */
package expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionTest {

	private final int a = 5;

	private final Expression.Resolver resolver = new Expression.Resolver() {
		@Override
		public Expression resolve(String name) throws UnknownVariableException {
			if (name.equals("a")) {
				return Expression.variable(() -> a);
			}
			throw new UnknownVariableException(name);
		}

		@Override
		public int readByte(int address) {
			return 0;
		}
	};

	private int eval(String text) throws Exception {
		return Expression.parse(text, resolver).evaluate();
	}

	@Test
	public void numbersOperatorsAndPrecedence() throws Exception {
		// $ and 0x both prefix hex and % prefixes binary: 31 + 31 + 31 + 5 = 98.
		assertEquals(0x1F + 0x1F + 31 + 5, eval("$1F + 0x1f + 31 + %101"));
		assertEquals(14, eval("2 + 3 * 4"));
		assertEquals(20, eval("(2 + 3) * 4"));
		assertEquals(1, eval("1 + 2 == 3 && 4 > 3"));
		assertEquals(1, eval("0 || 2 <= 2"));
		assertEquals(0, eval("!5"));
		assertEquals(-6, eval("~5"));
		// Shift binds tighter than or: (1 << 3) | 3 = 11, where 1 << (3 | 3) would give 8.
		assertEquals(8 | 3, eval("1 << 3 | 3"));
		assertEquals(6, eval("7 & ~1 ^ 0"));
		assertEquals(1, eval("10 % 3"));
		assertEquals("division by zero gives 0", 0, eval("a / 0") + eval("a % 0"));
	}

	@Test
	public void errors() throws Exception {
		// A lone = is not an operator, and a letter right after digits is not a number.
		for (String text : new String[] { "1 +", "(1", "[1", "1 = 2", "12ab", "a b", "#", "" }) {
			try {
				eval(text);
				fail(text);
			} catch (ParseException e) {
				// expected
			}
		}
		try {
			eval("a + b");
			fail();
		} catch (UnknownVariableException e) {
			assertEquals("Unknown variable: b", e.getMessage());
		}
	}
}
