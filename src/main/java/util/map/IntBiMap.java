package util.map;

/**
 * An int map that can also be read from value to key.
 */
public interface IntBiMap extends IntMap {
	boolean containsValue(int value);

	/**
	 * @return the key holding the value, or Integer.MIN_VALUE
	 */
	int getKey(int value);

	/**
	 * Removes the entry holding the value.
	 *
	 * @return the key that held it, or Integer.MIN_VALUE
	 */
	int removeValue(int value);
}
