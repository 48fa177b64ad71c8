package com.fenrevia.image.webp.encoder;

/**
 * The VP8 4x4 transforms (DCT and Walsh-Hadamard) and quantizers of RFC 6386, and the token
 * context of the Y2 (luma DC) blocks of one frame.
 */
final class BlockTransform {

    private static final int COS_MINUS_1 = 20091;
    private static final int SIN = 35468;

    /** Whether the Y2 block of each macroblock of the row above had non-zero coefficients. */
    private final int[] above;
    /** Whether the Y2 block of the macroblock to the left had non-zero coefficients. */
    private int left;

    /**
     * @param macroblockColumns macroblocks in one row of the frame
     */
    BlockTransform(final int macroblockColumns) {
        above = new int[macroblockColumns];
    }

    /**
     * Writes the tokens of a macroblock's Y2 block.
     *
     * @param encoder token partition
     * @param zigzagged the 16 quantized coefficients in zigzag order
     * @param mbX macroblock column
     */
    void writeDcTokens(final BoolEncoder encoder, final int[] zigzagged, final int mbX) {
        final int context = above[mbX] + (mbX == 0 ? 0 : left);
        left = above[mbX] = BoolEncoder.writeTokens(encoder, zigzagged, 1, 0, context);
    }

    /** Forward DCT of a block of residuals, in place. */
    static void forwardDct(final int[] block) {
        for (int i = 0; i < 16; i += 4) {
            final int a = (block[i] + block[i + 3]) * 8;
            final int b = (block[i + 1] + block[i + 2]) * 8;
            final int c = (block[i + 1] - block[i + 2]) * 8;
            final int d = (block[i] - block[i + 3]) * 8;
            block[i] = a + b;
            block[i + 2] = a - b;
            block[i + 1] = (c * 2217 + d * 5352 + 14500) >> 12;
            block[i + 3] = (d * 2217 - c * 5352 + 7500) >> 12;
        }
        for (int i = 0; i < 4; i++) {
            final int a = block[i] + block[i + 12];
            final int b = block[i + 4] + block[i + 8];
            final int c = block[i + 4] - block[i + 8];
            final int d = block[i] - block[i + 12];
            block[i] = (a + b + 7) >> 4;
            block[i + 8] = (a - b + 7) >> 4;
            block[i + 4] = ((c * 2217 + d * 5352 + 12000) >> 16) + (d != 0 ? 1 : 0);
            block[i + 12] = (d * 2217 - c * 5352 + 51000) >> 16;
        }
    }

    /** Inverse DCT, in place, exactly as the decoder computes it; gives the residuals. */
    static void inverseDct(final int[] block) {
        final int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            final int a = block[i] + block[i + 8];
            final int b = block[i] - block[i + 8];
            final int c = mul2(block[i + 4]) - mul1(block[i + 12]);
            final int d = mul1(block[i + 4]) + mul2(block[i + 12]);
            tmp[i] = a + d;
            tmp[i + 12] = a - d;
            tmp[i + 4] = b + c;
            tmp[i + 8] = b - c;
        }
        for (int i = 0; i < 16; i += 4) {
            final int a = tmp[i] + tmp[i + 2];
            final int b = tmp[i] - tmp[i + 2];
            final int c = mul2(tmp[i + 1]) - mul1(tmp[i + 3]);
            final int d = mul1(tmp[i + 1]) + mul2(tmp[i + 3]);
            block[i] = (a + d + 4) >> 3;
            block[i + 3] = (a - d + 4) >> 3;
            block[i + 1] = (b + c + 4) >> 3;
            block[i + 2] = (b - c + 4) >> 3;
        }
    }

    private static int mul1(final int a) {
        return ((a * COS_MINUS_1) >> 16) + a;
    }

    private static int mul2(final int a) {
        return (a * SIN) >> 16;
    }

    /** Forward Walsh-Hadamard transform of the 16 luma DC coefficients, in place. */
    static void forwardWht(final int[] block) {
        for (int i = 0; i < 16; i += 4) {
            final int a = (block[i] + block[i + 2]) * 4;
            final int d = (block[i + 1] + block[i + 3]) * 4;
            final int c = (block[i + 1] - block[i + 3]) * 4;
            final int b = (block[i] - block[i + 2]) * 4;
            block[i] = a + d + (a != 0 ? 1 : 0);
            block[i + 1] = b + c;
            block[i + 2] = b - c;
            block[i + 3] = a - d;
        }
        for (int i = 0; i < 4; i++) {
            final int a = block[i] + block[i + 8];
            final int d = block[i + 4] + block[i + 12];
            final int c = block[i + 4] - block[i + 12];
            final int b = block[i] - block[i + 8];
            block[i] = round3(a + d);
            block[i + 4] = round3(b + c);
            block[i + 8] = round3(b - c);
            block[i + 12] = round3(a - d);
        }
    }

    private static int round3(final int v) {
        return (v + (v < 0 ? 1 : 0) + 3) >> 3;
    }

    /** Inverse Walsh-Hadamard transform, in place, exactly as the decoder computes it. */
    static void inverseWht(final int[] block) {
        final int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            final int a = block[i] + block[i + 12];
            final int b = block[i + 4] + block[i + 8];
            final int c = block[i + 4] - block[i + 8];
            final int d = block[i] - block[i + 12];
            tmp[i] = a + b;
            tmp[i + 4] = c + d;
            tmp[i + 8] = a - b;
            tmp[i + 12] = d - c;
        }
        for (int i = 0; i < 16; i += 4) {
            final int a = tmp[i] + tmp[i + 3];
            final int b = tmp[i + 1] + tmp[i + 2];
            final int c = tmp[i + 1] - tmp[i + 2];
            final int d = tmp[i] - tmp[i + 3];
            block[i] = (a + b + 3) >> 3;
            block[i + 1] = (c + d + 3) >> 3;
            block[i + 2] = (a - b + 3) >> 3;
            block[i + 3] = (d - c + 3) >> 3;
        }
    }

    /** Quantizes a Y2 block in place. */
    static void quantizeDc(final int[] block, final int q) {
        quantize(block, y2Dc(q), y2Ac(q));
    }

    /** Quantizes a luma block in place. */
    static void quantizeLuma(final int[] block, final int q) {
        quantize(block, Vp8Tables.dcSteps[index(q)], Vp8Tables.acSteps[index(q)]);
    }

    /** Quantizes a chroma block in place. */
    static void quantizeChroma(final int[] block, final int q) {
        quantize(block, uvDc(q), Vp8Tables.acSteps[index(q)]);
    }

    /** Restores a quantized Y2 block in place. */
    static void dequantizeDc(final int[] block, final int q) {
        dequantize(block, y2Dc(q), y2Ac(q));
    }

    /** Restores a quantized luma block in place. */
    static void dequantizeLuma(final int[] block, final int q) {
        dequantize(block, Vp8Tables.dcSteps[index(q)], Vp8Tables.acSteps[index(q)]);
    }

    /** Restores a quantized chroma block in place. */
    static void dequantizeChroma(final int[] block, final int q) {
        dequantize(block, uvDc(q), Vp8Tables.acSteps[index(q)]);
    }

    private static int index(final int q) {
        return Math.max(0, Math.min(127, q));
    }

    private static int y2Dc(final int q) {
        return Vp8Tables.dcSteps[index(q)] * 2;
    }

    private static int y2Ac(final int q) {
        return Math.max(8, Vp8Tables.acSteps[index(q)] * 155 / 100);
    }

    private static int uvDc(final int q) {
        return Math.min(132, Vp8Tables.dcSteps[index(q)]);
    }

    private static void quantize(final int[] block, final int dc, final int ac) {
        for (int i = 0; i < 16; i++) {
            final int step = i == 0 ? dc : ac;
            final int level = Math.min(2048, (Math.abs(block[i]) + step / 2) / step);
            block[i] = block[i] < 0 ? -level : level;
        }
    }

    private static void dequantize(final int[] block, final int dc, final int ac) {
        block[0] *= dc;
        for (int i = 1; i < 16; i++) {
            block[i] *= ac;
        }
    }
}
