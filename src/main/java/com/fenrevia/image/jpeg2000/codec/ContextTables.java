package com.fenrevia.image.jpeg2000.codec;

/**
 * Tables of the MQ coder (probability estimates and state transitions) and the context labels of
 * the significance coding, indexed by the neighbour code D * 16 + V * 4 + H (the counts of
 * significant diagonal, vertical and horizontal neighbours).
 */
public final class ContextTables {

    private ContextTables() {
    }

    /** Probability estimate of each of the 47 states. */
    public static final int[] qe = {
        0x5601, 0x3401, 0x1801, 0x0AC1, 0x0521, 0x0221, 0x5601, 0x5401, 0x4801, 0x3801, 0x3001, 0x2401,
        0x1C01, 0x1601, 0x5601, 0x5401, 0x5101, 0x4801, 0x3801, 0x3401, 0x3001, 0x2801, 0x2401, 0x2201,
        0x1C01, 0x1801, 0x1601, 0x1401, 0x1201, 0x1101, 0x0AC1, 0x09C1, 0x08A1, 0x0521, 0x0441, 0x02A1,
        0x0221, 0x0141, 0x0111, 0x0085, 0x0049, 0x0025, 0x0015, 0x0009, 0x0005, 0x0001, 0x5601
    };

    /** State after a more probable symbol. */
    public static final byte[] nextMps = {
        1, 2, 3, 4, 5, 38, 7, 8, 9, 10, 11, 12, 13, 29, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
        25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 45, 46
    };

    /** State after a less probable symbol. */
    public static final byte[] nextLps = {
        1, 6, 9, 12, 29, 33, 6, 14, 14, 14, 17, 18, 20, 21, 14, 14, 15, 16, 17, 18, 19, 19, 20, 21,
        22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 46
    };

    /** 1 where a less probable symbol swaps the more probable value. */
    public static final byte[] switchLps = {
        1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /** Zero-coding context of LL and LH bands. */
    public static final byte[] contextLabels = new byte[128];

    /** Zero-coding context of HL bands (the roles of H and V swapped). */
    public static final byte[] contextLabelsType2 = new byte[128];

    /** Zero-coding context of HH bands. */
    public static final byte[] contextLabelsType3 = new byte[128];

    static {
        for (int d = 0; d <= 4; d++) {
            for (int v = 0; v <= 2; v++) {
                for (int h = 0; h <= 2; h++) {
                    final int k = d * 16 + v * 4 + h;
                    contextLabels[k] = (byte) zeroContext(h, v, d);
                    contextLabelsType2[k] = (byte) zeroContext(v, h, d);
                    final int hv = h + v;
                    final int c;
                    if (d >= 3) {
                        c = 8;
                    } else if (d == 2) {
                        c = hv >= 1 ? 7 : 6;
                    } else if (d == 1) {
                        c = hv >= 2 ? 5 : hv == 1 ? 4 : 3;
                    } else {
                        c = hv >= 2 ? 2 : hv;
                    }
                    contextLabelsType3[k] = (byte) c;
                }
            }
        }
    }

    private static int zeroContext(final int h, final int v, final int d) {
        if (h == 2) {
            return 8;
        }
        if (h == 1) {
            return v >= 1 ? 7 : d >= 1 ? 6 : 5;
        }
        if (v == 2) {
            return 4;
        }
        if (v == 1) {
            return 3;
        }
        return d >= 2 ? 2 : d;
    }
}
