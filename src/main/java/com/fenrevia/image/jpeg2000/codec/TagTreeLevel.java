package com.fenrevia.image.jpeg2000.codec;

import java.util.Arrays;

/**
 * Stores the values for a single level in a TagTree
 */
final class TagTreeLevel {
    public final int[] values;
    public final int width;
    public int index;

    /**
     * @param width width of this level
     * @param height height of this level
     */
    TagTreeLevel(final int width, final int height) {
        this.width = width;
        values = new int[width * height];
        Arrays.fill(values, -1);
    }
}
