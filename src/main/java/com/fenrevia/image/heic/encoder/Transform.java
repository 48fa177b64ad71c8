package com.fenrevia.image.heic.encoder;

/**
 * The H.265 forward integer transforms (DCT of 4 to 32 samples, DST of 4x4 intra luma blocks) and
 * the scalar quantiser, for 8-bit samples.
 */
final class Transform {

    /** Coefficient magnitudes of the 32-point DCT for the angles k * pi / 64, k = 0 to 32. */
    private static final int[] COS = {
        64, 90, 90, 90, 89, 88, 87, 85, 83, 82, 80, 78, 75, 73, 70, 67, 64,
        61, 57, 54, 50, 46, 43, 38, 36, 31, 25, 22, 18, 13, 9, 4, 0
    };

    private static final int[][] DST = {
        {29, 55, 74, 84}, {74, 74, 0, -74}, {84, -29, -74, 55}, {55, -84, 74, -29}
    };

    /** Quantiser scale per qp % 6. */
    private static final int[] SCALE = {26214, 23302, 20560, 18396, 16384, 14564};

    /** The 32x32 DCT matrix; an N-point row k is row k * 32 / N, first N columns. */
    private static final int[][] DCT = new int[32][32];

    static {
        for (int k = 0; k < 32; k++) {
            for (int n = 0; n < 32; n++) {
                int a = ((2 * n + 1) * k) & 127;
                if (a > 64) {
                    a = 128 - a;
                }
                DCT[k][n] = a <= 32 ? COS[a] : -COS[64 - a];
            }
        }
    }

    private Transform() {
    }

    /**
     * Forward 4x4 DST of a residual block (intra luma).
     *
     * @param src the residuals, row by row
     * @param dst receives the coefficients; may be src
     * @param size 4
     * @param tmp a buffer of 16 values
     */
    static void bypass(final int[] src, final int[] dst, final int size, final int[] tmp) {
        transform(src, dst, size, tmp, DST, 1);
    }

    /**
     * Forward DCT of a residual block of 4, 8, 16 or 32 samples a side.
     *
     * @param src the residuals, row by row
     * @param dst receives the coefficients; may be src
     * @param size the block size
     * @param tmp a buffer of size * size values
     */
    static void forward(final int[] src, final int[] dst, final int size, final int[] tmp) {
        transform(src, dst, size, tmp, DCT, 32 / size);
    }

    /** Rows first, then columns, with the shifts log2(size) - 1 and log2(size) + 6. */
    private static void transform(final int[] src, final int[] dst, final int size, final int[] tmp, final int[][] m, final int rowStep) {
        final int log2 = 31 - Integer.numberOfLeadingZeros(size);
        final int shift1 = log2 - 1;
        final int shift2 = log2 + 6;
        for (int y = 0; y < size; y++) {
            for (int k = 0; k < size; k++) {
                long sum = 0;
                for (int n = 0; n < size; n++) {
                    sum += (long) m[k * rowStep][n] * src[y * size + n];
                }
                tmp[y * size + k] = (int) ((sum + (1L << (shift1 - 1))) >> shift1);
            }
        }
        for (int x = 0; x < size; x++) {
            for (int k = 0; k < size; k++) {
                long sum = 0;
                for (int n = 0; n < size; n++) {
                    sum += (long) m[k * rowStep][n] * tmp[n * size + x];
                }
                dst[k * size + x] = (int) ((sum + (1L << (shift2 - 1))) >> shift2);
            }
        }
    }

    /**
     * Scalar quantisation of transform coefficients, rounding with the offset of intra or inter
     * blocks.
     *
     * @param src the coefficients
     * @param dst receives the levels; may be src
     * @param log2Size log2 of the block size
     * @param qp the quantisation parameter, 0 to 51
     * @param intra true for the rounding offset of intra blocks
     */
    static void quantize(final int[] src, final int[] dst, final int log2Size, final int qp, final boolean intra) {
        final int qBits = 14 + qp / 6 + 15 - 8 - log2Size;
        final long offset = (long) (intra ? 171 : 85) << (qBits - 9);
        final int scale = SCALE[qp % 6];
        for (int i = (1 << (log2Size << 1)) - 1; i >= 0; i--) {
            final int level = (int) ((Math.abs((long) src[i]) * scale + offset) >> qBits);
            dst[i] = src[i] < 0 ? -level : level;
        }
    }
}
