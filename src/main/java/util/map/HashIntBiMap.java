/*
 * Keeps an int-to-int map that can also be searched by value: the superclass holds key to value,
 * the reverse map holds value to key, and put, remove and clear change both so lookups in either
 * direction agree.
 */
package util.map;

public class HashIntBiMap extends HashIntMap
         implements IntBiMap {
   private final IntMap reverse;
   
   public HashIntBiMap(int capacity, float loadFactor) {
      super(capacity,loadFactor);
      reverse = new HashIntMap();
   }
   
   public HashIntBiMap(int capacity) {
      super(capacity);
      reverse = new HashIntMap();
   }
   
   public HashIntBiMap() {
      super();
      reverse = new HashIntMap();
   }

   public boolean containsValue(int value) {
      return reverse.containsKey(value);
   }

   public int getKey(int value) {
      return reverse.get(value);
   }

   /**
    * Any key already holding this value is unmapped first, so one value is never kept under two
    * keys in the reverse map.
    */
   public int put(int key, int value) {
      int removedKey = removeValue(value);
      reverse.put(value, key);
      int replacedValue = super.put(key, value);
      reverse.remove(replacedValue);
      return removedKey == key ? value : replacedValue;
   }
   
   public int remove(int key) {
      int value = super.remove(key);
      // Integer.MIN_VALUE is taken as the result when the key had no entry, so the reverse map is
      // left untouched then.
      if (value != Integer.MIN_VALUE) {
         reverse.remove(value);
      }
      return value;
   }
   
   public int removeValue(int value) {
      int key = getKey(value);
      remove(key);
      return key;
   }
   
   public void clear() {
      super.clear();
      reverse.clear();
   }
}
