package com.fenrevia.image.webp.encoder;

import java.util.Arrays;

/**
 * The VP8 boolean entropy encoder (RFC 6386, 7.3), and the coefficient token coding (RFC 6386,
 * 13) of the luma and chroma blocks, whose non-zero contexts it keeps for its partition.
 */
final class BoolEncoder {

    private static final int[] CAT3 = {173, 148, 140};
    private static final int[] CAT4 = {176, 155, 140, 135};
    private static final int[] CAT5 = {180, 157, 141, 134, 130};
    private static final int[] CAT6 = {254, 254, 243, 230, 196, 177, 153, 140, 133, 130, 129};

    private final ByteSink output;
    private int range = 255;
    private int bottom;
    private int bitCount = 24;

    /** Non-zero flags of the blocks above (per 4x4 column) and to the left (per row). */
    private int[] aboveY = new int[0];
    private int[] aboveU = new int[0];
    private int[] aboveV = new int[0];
    private final int[] leftY = new int[4];
    private final int[] leftU = new int[2];
    private final int[] leftV = new int[2];

    BoolEncoder(final ByteSink output) {
        this.output = output;
    }

    /**
     * Writes one boolean whose probability of being 0 is prob / 256.
     */
    void writeBool(final int prob, final int bit) {
        final int split = 1 + (((range - 1) * prob) >> 8);
        if (bit != 0) {
            bottom += split;
            range -= split;
        } else {
            range = split;
        }
        while (range < 128) {
            range <<= 1;
            if ((bottom & 0x80000000) != 0) {
                addOne();
            }
            bottom <<= 1;
            if (--bitCount == 0) {
                output.writeByte((byte) (bottom >>> 24));
                bottom &= 0xFFFFFF;
                bitCount = 8;
            }
        }
    }

    /**
     * Writes out the bits still held; the partition is complete afterwards.
     */
    void flush() {
        int c = bitCount;
        int v = bottom;
        if ((v & (1 << (32 - c))) != 0) {
            addOne();
        }
        v <<= c & 7;
        for (c >>= 3; c > 0; c--) {
            v <<= 8;
        }
        for (int i = 0; i < 4; i++) {
            output.writeByte((byte) (v >>> 24));
            v <<= 8;
        }
    }

    /** Propagates a carry into the bytes already written. */
    private void addOne() {
        int pos = output.getPosition() - 1;
        while (pos >= 0 && output.buffer[pos] == (byte) 0xFF) {
            output.buffer[pos--] = 0;
        }
        if (pos >= 0) {
            output.buffer[pos]++;
        }
    }

    /**
     * Writes the tokens of a luma block of a macroblock with a Y2 block (coefficients 1 to 15).
     *
     * @param zz quantized coefficients in zigzag order
     * @param mbX macroblock column
     * @param bx block column in the macroblock (0-3)
     * @param by block row in the macroblock (0-3)
     */
    static void writeLumaTokens(final BoolEncoder e, final int[] zz, final int mbX, final int bx, final int by) {
        e.aboveY = grow(e.aboveY, (mbX + 1) * 4);
        final int a = mbX * 4 + bx;
        final int left = mbX == 0 && bx == 0 ? 0 : e.leftY[by];
        e.leftY[by] = e.aboveY[a] = writeTokens(e, zz, 0, 1, e.aboveY[a] + left);
    }

    /**
     * Writes the tokens of a chroma block.
     *
     * @param zz quantized coefficients in zigzag order
     * @param plane 1 for U, 2 for V
     * @param mbX macroblock column
     * @param bx block column in the macroblock (0-1)
     * @param by block row in the macroblock (0-1)
     */
    static void writeChromaTokens(final BoolEncoder e, final int[] zz, final int plane, final int mbX, final int bx, final int by) {
        e.aboveU = grow(e.aboveU, (mbX + 1) * 2);
        e.aboveV = grow(e.aboveV, (mbX + 1) * 2);
        final int[] above = plane == 1 ? e.aboveU : e.aboveV;
        final int[] leftRow = plane == 1 ? e.leftU : e.leftV;
        final int a = mbX * 2 + bx;
        final int left = mbX == 0 && bx == 0 ? 0 : leftRow[by];
        leftRow[by] = above[a] = writeTokens(e, zz, 2, 0, above[a] + left);
    }

    private static int[] grow(final int[] flags, final int size) {
        return flags.length >= size ? flags : Arrays.copyOf(flags, size * 2);
    }

    /**
     * Writes the tokens of one block with the default probabilities.
     *
     * @param zz quantized coefficients in zigzag order
     * @param type block type: 0 luma after Y2, 1 Y2, 2 chroma
     * @param first first coefficient coded
     * @param context number of neighbouring blocks with non-zero coefficients
     * @return 1 if the block has a non-zero coefficient, else 0
     */
    static int writeTokens(final BoolEncoder e, final int[] zz, final int type, final int first, final int context) {
        final int[][][] probs = Vp8Tables.defaultProbabilities[type];
        int last = 15;
        while (last >= first && zz[last] == 0) {
            last--;
        }
        int[] p = probs[Vp8Tables.bands[first]][context];
        boolean afterZero = false;
        for (int n = first; n < 16; n++) {
            if (!afterZero) {
                if (n > last) {
                    e.writeBool(p[0], 0);
                    break;
                }
                e.writeBool(p[0], 1);
            }
            final int v = zz[n];
            final int abs = Math.abs(v);
            if (abs == 0) {
                e.writeBool(p[1], 0);
                afterZero = true;
                p = probs[Vp8Tables.bands[n + 1]][0];
                continue;
            }
            e.writeBool(p[1], 1);
            final int next;
            if (abs == 1) {
                e.writeBool(p[2], 0);
                next = 1;
            } else {
                e.writeBool(p[2], 1);
                writeLarge(e, p, abs);
                next = 2;
            }
            e.writeBool(128, v < 0 ? 1 : 0);
            afterZero = false;
            if (n < 15) {
                p = probs[Vp8Tables.bands[n + 1]][next];
            }
        }
        return last >= first ? 1 : 0;
    }

    /** Writes a magnitude of 2 or more: its token and extra bits. */
    private static void writeLarge(final BoolEncoder e, final int[] p, final int abs) {
        if (abs <= 4) {
            e.writeBool(p[3], 0);
            if (abs == 2) {
                e.writeBool(p[4], 0);
            } else {
                e.writeBool(p[4], 1);
                e.writeBool(p[5], abs == 4 ? 1 : 0);
            }
            return;
        }
        e.writeBool(p[3], 1);
        if (abs <= 10) {
            e.writeBool(p[6], 0);
            if (abs <= 6) {
                e.writeBool(p[7], 0);
                e.writeBool(159, abs - 5);
            } else {
                e.writeBool(p[7], 1);
                e.writeBool(165, (abs - 7) >> 1);
                e.writeBool(145, (abs - 7) & 1);
            }
            return;
        }
        e.writeBool(p[6], 1);
        final int[] extra;
        final int base;
        if (abs <= 34) {
            e.writeBool(p[8], 0);
            e.writeBool(p[9], abs <= 18 ? 0 : 1);
            extra = abs <= 18 ? CAT3 : CAT4;
            base = abs <= 18 ? 11 : 19;
        } else {
            e.writeBool(p[8], 1);
            e.writeBool(p[10], abs <= 66 ? 0 : 1);
            extra = abs <= 66 ? CAT5 : CAT6;
            base = abs <= 66 ? 35 : 67;
        }
        final int value = abs - base;
        for (int i = 0; i < extra.length; i++) {
            e.writeBool(extra[i], (value >> (extra.length - 1 - i)) & 1);
        }
    }
}
