package util.map;

/**
 * A hash table of int keys and values, chained per bucket.
 */
public class HashIntMap implements IntMap {
	private static final class Entry {
		final int key;
		int value;
		Entry next;

		Entry(int key, int value, Entry next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	private final float loadFactor;
	private Entry[] table;
	private int size;

	public HashIntMap(int capacity, float loadFactor) {
		int n = 1;
		while (n < capacity) {
			n <<= 1;
		}
		this.loadFactor = loadFactor;
		table = new Entry[n];
	}

	public HashIntMap(int capacity) {
		this(capacity, 0.75f);
	}

	public HashIntMap() {
		this(16);
	}

	private static int index(int key, int length) {
		int h = key ^ (key >>> 16);
		return h & (length - 1);
	}

	private Entry find(int key) {
		for (Entry e = table[index(key, table.length)]; e != null; e = e.next) {
			if (e.key == key) {
				return e;
			}
		}
		return null;
	}

	public boolean containsKey(int key) {
		return find(key) != null;
	}

	public int get(int key) {
		Entry e = find(key);
		return e != null ? e.value : NO_VALUE;
	}

	public int put(int key, int value) {
		Entry e = find(key);
		if (e != null) {
			int old = e.value;
			e.value = value;
			return old;
		}
		if (size + 1 > table.length * loadFactor) {
			grow();
		}
		int i = index(key, table.length);
		table[i] = new Entry(key, value, table[i]);
		size++;
		return NO_VALUE;
	}

	private void grow() {
		Entry[] old = table;
		table = new Entry[old.length * 2];
		for (Entry e : old) {
			while (e != null) {
				Entry next = e.next;
				int i = index(e.key, table.length);
				e.next = table[i];
				table[i] = e;
				e = next;
			}
		}
	}

	public int remove(int key) {
		int i = index(key, table.length);
		Entry previous = null;
		for (Entry e = table[i]; e != null; previous = e, e = e.next) {
			if (e.key == key) {
				if (previous == null) {
					table[i] = e.next;
				} else {
					previous.next = e.next;
				}
				size--;
				return e.value;
			}
		}
		return NO_VALUE;
	}

	public void clear() {
		table = new Entry[table.length];
		size = 0;
	}
}
