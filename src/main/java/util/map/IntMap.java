package util.map;

/**
 * A map from int keys to int values; an absent key reads as Integer.MIN_VALUE (NO_VALUE), and put
 * and remove return the value held before, or NO_VALUE.
 */
public interface IntMap {
	int NO_VALUE = Integer.MIN_VALUE;

	boolean containsKey(int key);

	int get(int key);

	int put(int key, int value);

	int remove(int key);

	void clear();
}
