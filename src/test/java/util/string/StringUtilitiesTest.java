/*
 * Compares StringUtilities.lastIndexOf and its case-insensitive variant with String.lastIndexOf
 * for every from index, from -1 to the text's length, so both out-of-range ends are covered.
 */
package util.string;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilitiesTest {

	@Test
	public void backwardSearchFindsAMatchStartingAtOrBeforeFromIndexAsStringDoes() {
		String text = "ld a,b / ld a,c";
		for (int from = -1; from <= text.length(); from++) {
			int expected = text.lastIndexOf("ld a", from);
			assertEquals("from " + from, expected, StringUtilities.lastIndexOf(text, "ld a", from));
			assertEquals("from " + from, expected, StringUtilities.lastIndexOfIgnoreCase(text, "LD A", from));
		}
	}
}
