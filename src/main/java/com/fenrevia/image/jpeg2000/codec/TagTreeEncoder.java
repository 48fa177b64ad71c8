package com.fenrevia.image.jpeg2000.codec;

/**
 * Tag-tree encoder.
 *
 * Encodes a 2-D matrix of non-negative integers into a tag-tree structure,
 * writing the bits to a BitWriter one at a time.
 * The coder keeps track of the state of encoding for each node so it can
 * resume encoding across calls.
 */
public final class TagTreeEncoder {
    /**
     * Grid width in leaf nodes (columns).
     */
    private final int width;
    /**
     * Grid height in leaf nodes (rows).
     */
    private final int height;

    /**
     * Number of levels in the tree (leaf-level to root-level).
     */
    private int levels;

    /**
     * Values at each tag-tree level, indexed as [level][row * levelWidth + col].
     */
    private final int[][] values;

    /**
     * Encoding state for each tag-tree node, indexed as [level][row * levelWidth + col].
     */
    private final int[][] states;

    /**
     * Constructor — allocates and initialises the tag-tree from a flat leaf-value array.
     *
     * @param height     height in leaf nodes
     * @param width      width in leaf nodes
     * @param leafValues flat row-major array of leaf values (height*width elements)
     */
    public TagTreeEncoder(final int height, final int width, final int[] leafValues) {

        this.width = width;
        this.height = height;

        int levelWidth = this.width;
        int levelHeight = this.height;

        /* compute the number of levels */
        if (width != 0 && height != 0) {
            levels = 1;
            while (levelHeight != 1 || levelWidth != 1) {
                levelWidth = levelWidth + 1 >> 1;
                levelHeight = levelHeight + 1 >> 1;
                levels++;
            }
        } else {
            levels = 0;
        }

        /* ALLOCATE THE DIFFERENT LEVELS */

        values = new int[levels][];
        states = new int[levels][];

        levelWidth = this.width;
        for (int level = 0; level < levels; level++) {
            values[level] = new int[height * levelWidth];
            states[level] = new int[height * levelWidth];
            levelWidth = width + 1 >> 1;
        }

        /* BUILD THE TREE */

        // initialise the leaf level
        for (int i = width * height - 1; i >= 0; i--) {
            values[0][i] = leafValues[i];
        }

        /* Build values tree */
        build();
    }

    /**
     * Builds the larger nodes (non-leaf) using the min of self and right/bottom/diagonal branches.
     */
    private void build() {
        int levelWidth;
        int eachLevel;

        for (int level = 0; level < levels - 1; level++) {

            int nh = height + (1 << level) - 1 >> level;
            levelWidth = width + (1 << level) - 1 >> level;
            eachLevel = nh >> 1 << 1;

            for (int y = eachLevel - 2; y >= 0; y -= 2) {
                for (int x = (levelWidth >> 1 << 1) - 2; x >= 0; x -= 2) {
                    final int v1 = values[level][y * levelWidth + x] < values[level][y * levelWidth + x + 1]
                        ? values[level][y * levelWidth + x] : values[level][y * levelWidth + x + 1];

                    final int v2 = values[level][y * levelWidth + x + levelWidth]
                        < values[level][y * levelWidth + x + levelWidth + 1]
                        ? values[level][y * levelWidth + x + levelWidth]
                        : values[level][y * levelWidth + x + levelWidth + 1];

                    final int min = v1 < v2 ? v1 : v2;

                    values[level + 1][(y >> 1) * (levelWidth + 1 >> 1) + (x >> 1)] = min;
                }

                if (levelWidth % 2 != 0) {
                    final int tmp = levelWidth >> 1 << 1;
                    final int v1 = values[level][y * levelWidth + tmp];
                    final int v2 = values[level][y * levelWidth + tmp + levelWidth];

                    values[level + 1][(y >> 1) * (levelWidth + 1 >> 1) + (tmp >> 1)] = v1 < v2 ? v1 : v2;
                }
            }

            if (nh % 2 != 0) {
                final int tmp = eachLevel;

                for (int x = (levelWidth >> 1 << 1) - 2; x >= 0; x -= 2) {
                    final int v1 = values[level][tmp * levelWidth + x];
                    final int v2 = values[level][tmp * levelWidth + x + 1];

                    values[level + 1][(tmp >> 1) * (levelWidth + 1 >> 1) + (x >> 1)] = v1 < v2 ? v1 : v2;
                }

                if (levelWidth % 2 != 0) {
                    eachLevel = levelWidth >> 1 << 1;
                    values[level + 1][(tmp >> 1) * (levelWidth + 1 >> 1) + (eachLevel >> 1)] = values[level][tmp * levelWidth + eachLevel];
                }
            }
        }
    }

    /**
     * Encodes the given value at the given position.
     *
     * @param y       leaf's position in height (row)
     * @param x       leaf's position in width (column)
     * @param writer  the writer to write to
     */
    public final void encode(final int y, final int x, final BitWriter writer) {

        int level = levels - 1;
        int min = states[level][0];

        while (true) {
            // compute the position of the node
            final int eachLevel = y >> level;
            final int levelWidth = width + (1 << level) - 1 >> level;
            final int eachLevel1 = x >> level;
            final int idx = eachLevel * levelWidth + eachLevel1;

            int curState;

            // if the min isn't already greater than the stored value we could encode something
            if ((curState = states[level][idx]) < min) {
                curState = min;
            }

            while (1028 > curState) {

                if (values[level][idx] > curState) {
                    // value not reached yet, so we write 0 in the stream
                    writer.writeBit(0);
                    curState++;

                } else if (values[level][idx] == curState) {
                    // value reached: we write the 1
                    writer.writeBit(1);
                    curState++;
                } else {
                    // the value is already encoded
                    curState = 1028;
                }
            }
            states[level][idx] = curState;
            if (level > 0) {
                min = curState;
                if (values[level][idx] < min) {
                    min = values[level][idx];
                }
                level--;
            } else {
                break;
            }

        }
    }
}
