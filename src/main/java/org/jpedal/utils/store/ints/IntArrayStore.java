package org.jpedal.utils.store.ints;

import java.util.ArrayList;
import java.util.List;

/**
 * A growing list of int arrays.
 */
public class IntArrayStore {

    private final List<int[]> items;

    /** A store with room for the given number of arrays before it grows. */
    public IntArrayStore(final int capacity) {
        items = new ArrayList<>(capacity);
    }

    /** Adds an array. */
    public void add(final int[] values) {
        items.add(values);
    }

    /** The array at index, or null outside the store. */
    public int[] get(final int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The number of arrays. */
    public int size() {
        return items.size();
    }

    /** The arrays in the order added. */
    public int[][] toArray() {
        return items.toArray(new int[0][]);
    }
}
