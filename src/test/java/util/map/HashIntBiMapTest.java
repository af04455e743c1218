/*
 * Tests HashIntBiMap, an int-to-int map that also finds keys by value, with Integer.MIN_VALUE
 * returned for an entry that is absent.
 */
package util.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HashIntBiMapTest {
	private static final int NONE = Integer.MIN_VALUE;

	@Test
	public void keysAndValuesStayInStepThroughPutRemoveAndRemoveValue() {
		HashIntBiMap map = new HashIntBiMap();
		assertEquals(NONE, map.put(1, 10));
		// Replacing 10 with 11 on key 1 also drops 10 from the values.
		assertEquals(10, map.put(1, 11));
		assertEquals(1, map.getKey(11));
		assertFalse(map.containsValue(10));

		// a value moved to another key leaves its old key
		map.put(2, 11);
		assertFalse(map.containsKey(1));
		assertEquals(2, map.getKey(11));

		assertEquals(11, map.remove(2));
		assertFalse(map.containsValue(11));
		assertEquals(NONE, map.remove(2));

		map.put(3, 30);
		assertEquals(3, map.removeValue(30));
		assertFalse(map.containsKey(3));
		assertEquals(NONE, map.removeValue(30));
	}

	@Test
	public void growingKeepsEveryEntryInBothDirections() {
		// Capacity 2 and load factor 0.5 force many resizes over 1000 entries; keys run from -3500
		// to 3493 in steps of 7, so negative ints are hashed too.
		HashIntBiMap map = new HashIntBiMap(2, 0.5f);
		for (int i = -500; i < 500; i++) {
			map.put(i * 7, i);
		}
		for (int i = -500; i < 500; i++) {
			assertEquals(i, map.get(i * 7));
			assertEquals(i * 7, map.getKey(i));
		}
		map.clear();
		assertFalse(map.containsKey(0));
		assertFalse(map.containsValue(0));
	}
}
