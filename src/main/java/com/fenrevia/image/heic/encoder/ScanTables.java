/*
 * Builds static tables, indexed by log2 size, that list the positions of a square block in a fixed
 * order. Each entry packs one coordinate in the high 16 bits and the other in the low 16 bits.
 * Sizes run from 2 x 2 up to 32 x 32, and log2 size 0 gets a table of 16 zeros. A second family of
 * tables, for 4 x 4 up to 32 x 32, maps every position to its 4 x 4 sub-block and the index inside
 * it, following the order that scanOrder picks.
 */
package com.fenrevia.image.heic.encoder;

final class ScanTables {
    private static final int[][] diagScan4 = new int[6][];
    private static final int[][] horizScan = new int[6][];
    private static final int[][] vertScan = new int[6][];
    private static final int[][][] blockScan = new int[3][4][];

    /**
     * Read as x in the high half and y in the low half, type 0 gives the anti-diagonal order, type
     * 1 gives row-by-row order and type 2 gives column-by-column order. Any other type gets an
     * empty array.
     */
    static int[] scanOrder(final int log2Size, final int scanType) {
        switch (scanType) {
            case 0:
                return vertScan[log2Size];
            case 1:
                return diagScan4[log2Size];
            case 2:
                return horizScan[log2Size];
            default:
                return new int[0];
        }
    }

    static {
        diagScan4[0] = new int[2 * 2 * 2 * 2];
        horizScan[0] = new int[2 * 2 * 2 * 2];
        vertScan[0] = new int[2 * 2 * 2 * 2];

        for (int n = 1; n <= 5; n++) {
            final int size = 1 << n;
            diagScan4[n] = new int[size * size];
            horizScan[n] = new int[size * size];
            vertScan[n] = new int[size * size];

            int[] diag = diagScan4[n];
            int idx = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    diag[idx++] = (x << 16) | y;
                }
            }

            int[] horiz = horizScan[n];
            idx = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    horiz[idx++] = (y << 16) | x;
                }
            }

            int[] vert = vertScan[n];
            idx = 0;
            int x = 0;
            int y = 0;
            // Walks each anti-diagonal up and to the right, starting from column 0 and skipping
            // points outside the block. For a 2 x 2 block, the order as (x, y) is (0,0), (0,1),
            // (1,0), (1,1).
            while (y >= 0) {
                if (x < size && y < size) {
                    vert[idx++] = (x << 16) | y;
                }
                y--;
                x++;
                if (y < 0) {
                    y = x;
                    x = 0;
                    if (idx >= size * size) {
                        break;
                    }
                }
            }
        }

        // for each position: sub-block index << 16 | index inside the 4x4 sub-block
        for (int n = 2; n <= 5; n++) {
            final int size = 1 << n;
            for (int c = 0; c < 3; c++) {
                if (blockScan[c][n - 2] == null) {
                    blockScan[c][n - 2] = new int[size * size];
                }
                int[] block = blockScan[c][n - 2];

                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        int idx = y * size + x;
                        // Starts at the last sub-block index; an 8 x 8 block has 2 x 2 sub-blocks,
                        // so depth starts at 3.
                        int depth = ((1 << (n - 2)) * (1 << (n - 2))) - 1;
                        int sub = 16;
                        int[] outer = scanOrder(n - 2, c);
                        int[] inner = scanOrder(2, c);

                        int cx, cy;
                        do {
                            if (sub == 0) {
                                sub = 16;
                                depth--;
                            }
                            --sub;
                            // The sub-block's coordinates are multiplied by 4, and the inner 4 x 4
                            // offset is added to them.
                            cx = (outer[depth] >> 16) << 2;
                            cx += inner[sub] >> 16;
                            cy = (outer[depth] & 0xFFFF) << 2;
                            cy += inner[sub] & 0xFFFF;
                        } while (cx != x || cy != y);

                        block[idx] = (depth << 16) | sub;
                    }
                }
            }
        }
    }
}
