package com.fenrevia.image.jpeg2000.codec;

/**
 * Tag-tree decoder that reads the full value of a leaf (as for the zero bit-planes of a
 * code-block), one bit at a time: from the root down, a 0 bit raises the value of the current
 * node by one and a 1 bit makes it final; a child starts at its parent's final value. Values
 * made final stay known for the later leaves that share the node.
 */
public final class TagTreeDecoder {

    private final TagTreeLevel[] levels;
    private final boolean[][] known;
    private int level;

    /**
     * @param width tag-tree width in leaves
     * @param height tag-tree height in leaves
     */
    public TagTreeDecoder(int width, int height) {
        int n = 1;
        for (int size = 1; size < Math.max(width, height); size <<= 1) {
            n++;
        }
        levels = new TagTreeLevel[n];
        known = new boolean[n][];
        for (int i = 0; i < n; i++) {
            levels[i] = new TagTreeLevel(width, height);
            known[i] = new boolean[width * height];
            width = (width + 1) >> 1;
            height = (height + 1) >> 1;
        }
    }

    /**
     * Starts decoding the leaf at x, y: the first node of its path, from the root, whose value
     * is not yet known becomes the current node.
     */
    public void setPosition(int x, int y) {
        for (final TagTreeLevel l : levels) {
            l.index = x + y * l.width;
            x >>= 1;
            y >>= 1;
        }
        int parent = 0;
        level = levels.length - 1;
        while (level > 0 && known[level][levels[level].index]) {
            parent = levels[level].values[levels[level].index];
            level--;
        }
        raise(parent);
    }

    /** Takes a 0 bit: the value of the current node is at least one more. */
    public void advance() {
        levels[level].values[levels[level].index]++;
    }

    /**
     * Takes a 1 bit: the value of the current node is final. Moves down to the next node of
     * the path.
     *
     * @return true when a node below is left to decode, false once the leaf's value is final
     */
    public boolean isResolved() {
        known[level][levels[level].index] = true;
        if (level == 0) {
            return false;
        }
        final int v = levels[level].values[levels[level].index];
        level--;
        raise(v);
        return true;
    }

    /**
     * @return the value of the current leaf
     */
    public int getValue() {
        return levels[0].values[levels[0].index];
    }

    /** Lifts the current node to at least the given value (its parent's). */
    private void raise(final int v) {
        final TagTreeLevel l = levels[level];
        if (l.values[l.index] < v) {
            l.values[l.index] = v;
        }
    }
}
