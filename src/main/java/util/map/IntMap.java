package util.map;

/**
 * A map from int keys to int values; an absent key reads as Integer.MIN_VALUE.
 */
public interface IntMap {
	int NO_VALUE = Integer.MIN_VALUE;

	boolean containsKey(int key);

	/**
	 * @return the key's value, or Integer.MIN_VALUE when the key is absent
	 */
	int get(int key);

	/**
	 * @return the value the key held before, or Integer.MIN_VALUE
	 */
	int put(int key, int value);

	/**
	 * @return the value the key held, or Integer.MIN_VALUE
	 */
	int remove(int key);

	void clear();
}
