package expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionTest {

	private int a = 5;
	private final int[] memory = new int[0x10000];

	private final Expression.Resolver resolver = new Expression.Resolver() {
		@Override
		public Expression resolve(String name) throws UnknownVariableException {
			if (name.equals("a")) {
				return Expression.variable(() -> a);
			}
			if (name.equals("start")) {
				return Expression.constant(0x4010);
			}
			throw new UnknownVariableException(name);
		}

		@Override
		public int readByte(int address) {
			return memory[address];
		}
	};

	private int eval(String text) throws Exception {
		return Expression.parse(text, resolver).evaluate();
	}

	@Test
	public void numbersOperatorsAndPrecedence() throws Exception {
		assertEquals(0x1F + 0x1F + 31 + 5, eval("$1F + 0x1f + 31 + %101"));
		assertEquals(14, eval("2 + 3 * 4"));
		assertEquals(20, eval("(2 + 3) * 4"));
		assertEquals(1, eval("1 + 2 == 3 && 4 > 3"));
		assertEquals(1, eval("0 || 2 <= 2"));
		assertEquals(0, eval("!5"));
		assertEquals(-6, eval("~5"));
		assertEquals(8 | 3, eval("1 << 3 | 3"));
		assertEquals(6, eval("7 & ~1 ^ 0"));
		assertEquals(1, eval("10 % 3"));
		assertEquals("division by zero gives 0", 0, eval("a / 0") + eval("a % 0"));
	}

	@Test
	public void variablesMemoryAndConstants() throws Exception {
		Expression expression = Expression.parse("[start + 1] == a", resolver);
		assertFalse(expression.isConstant());
		assertEquals(0, expression.evaluate());
		memory[0x4011] = 5;
		assertEquals("memory and variables are read at each evaluation", 1, expression.evaluate());
		a = 6;
		assertEquals(0, expression.evaluate());
		assertTrue(Expression.parse("start + 3 * 2", resolver).isConstant());
		assertFalse(Expression.parse("-[0]", resolver).isConstant());
	}

	@Test
	public void errors() throws Exception {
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

	@Test
	public void templates() throws Exception {
		assertEquals("a is $5 at $4010.", Expression.Template.parse("a is {a} at {start}.", resolver).format());
		assertEquals("no expressions", Expression.Template.parse("no expressions", resolver).format());
		for (String text : new String[] { "open {a", "close }", "bad {1 +}" }) {
			try {
				Expression.Template.parse(text, resolver);
				fail(text);
			} catch (ParseException e) {
				// expected
			}
		}
	}
}
