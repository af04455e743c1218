package util.map;

/**
 * An int map that can also be read from value to key; getKey and removeValue give NO_VALUE for a
 * value no key holds.
 */
public interface IntBiMap extends IntMap {
	boolean containsValue(int value);

	int getKey(int value);

	int removeValue(int value);
}
