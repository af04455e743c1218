/*
 * A fixed-size ring of ints whose length is a power of two, so positions wrap with a bit mask
 * instead of a modulo. add writes in front of head and moves head back, so relative index 0 is
 * always the newest entry, and get, indexOf and the iterator all count from head. size is the full
 * array length, not the number of adds.
 */
package util.queue;

import java.util.Arrays;
import java.util.Iterator;

public class CyclicIntBuffer implements Iterable<Integer>{
    final int[] elements;
    final int MASK;

    class CyclicIntBufferIterator implements Iterator<Integer> {
        private int cursor;
        private boolean isFirst;
        CyclicIntBufferIterator() {  
            cursor = head;
            isFirst = true;
        }
        public boolean hasNext() {  
            if (isFirst || cursor != head) {
                return(true);
            }else{  
                return(false);
            }  
        }

        public Integer next() {
            Integer e = elements[cursor];   
            isFirst = false;
            cursor = (cursor + 1) & MASK ;
            return e;
        }    
        public Iterator<Integer> reset() {
            cursor = head;
            isFirst = true;
            return this;
        } 
        public void remove() {  
            throw new UnsupportedOperationException();  
        }  
    }  

    /**
     * One iterator is shared and reset by every iterator() call, so two iterations over the same
     * buffer cannot run at once.
     */
    private final CyclicIntBufferIterator ITERATOR = new CyclicIntBufferIterator();
    int head;
    
    /**
     * Rounds the capacity up to a power of two, e.g. 5 becomes 4, then 7 after the shifts, then 8;
     * a result that overflows to negative is halved back.
     */
    public CyclicIntBuffer(int capacity) {
        //Computing power of two
        capacity--;
        capacity |= (capacity >>> 1);
        capacity |= (capacity >>> 2);
        capacity |= (capacity >>> 4);
        capacity |= (capacity >>> 8);
        capacity |= (capacity >>> 16);
        if (++capacity < 0) {
            capacity >>>= 1;	 
        }
        elements = new int[capacity];
        MASK = elements.length-1;
    }

    public void fill(int e) {
        Arrays.fill(elements, e);
    }
    
    /**
     * With length 8 and head 0, the first add writes slot (0 - 1) & 7 = 7, and earlier entries
     * move one relative index further.
     */
    public void add(int e) {
        elements[head=(head-1) & MASK] = e;
    }

    /**
     * Scans forward from head + fromIndex until it wraps back to head, and returns the match's
     * distance from head.
     */
    public int indexOf(int e, int fromIndex) {
        int index = (head+fromIndex) & MASK;
        do {
            if (elements[index]== e) {
                return (((index - head) & MASK));  		
            }
            index = ((index + 1) & MASK);
        } while (index != head);
        return -1;
    }

    public int indexOf(int e) {
        return indexOf(e, 0); 
    }
    public int get(int index) {
        return elements[(head+index) & MASK];
    }
    public Iterator<Integer> iterator() {
        return ITERATOR.reset();
    }
    
    public int size() {
        return elements.length;
    }
}
