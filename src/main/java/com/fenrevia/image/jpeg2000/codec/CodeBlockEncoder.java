/*
 * Tier-1 codes one code-block of a tile band. encode copies the block's coefficients from the band
 * into the context's shared buffers, counts the bit-planes, then codes the planes from the top
 * down through the context's MQ encoder and stores the pass count and flushed bytes on the block.
 * The pass methods share the magnitude, sign, neighbours and state arrays. setSignificant updates
 * neighbour counts that later samples and planes read, and cleanupPass clears the per-plane
 * VISITED marks last.
 */
package com.fenrevia.image.jpeg2000.codec;

import org.jpedal.utils.CodeBlock;

/**
 * Tier-1 coder of one code-block: codes its quantised coefficients bit-plane by bit-plane in
 * significance propagation, magnitude refinement and cleanup passes through the MQ coder.
 */
public final class CodeBlockEncoder {

    /** MQ contexts of run-length coding and of uniform symbols, as MqEncoder initialises them. */
    private static final int RUN = 17;
    private static final int UNIFORM = 18;

    /**
     * Bit of neighbours marking the sample itself significant; the low seven bits hold the
     * neighbour code, which reaches at most 2 + 2 * 4 + 4 * 16 = 74, so it never carries into this
     * bit.
     */
    private static final int SIGNIFICANT = 0x80;
    private static final int VISITED = 1;
    private static final int REFINED = 2;

    /**
     * encode reuses the context's buffers and MQ encoder, so encodes sharing one context must run
     * one after another.
     */
    private final DecodeContext context;
    private final TileBand band;
    private final CodeBlock block;
    private final MqEncoder mq;
    private final byte[] lut;

    private int width;
    private int height;
    /** Magnitude of each coefficient. */
    private int[] magnitude;
    /** Significance of the neighbours: 16 per diagonal, 4 per vertical, 1 per horizontal one; 0x80 itself. */
    private byte[] neighbours;
    /** 1 where the coefficient is negative. */
    private byte[] sign;
    /** VISITED in the current bit-plane, REFINED once refined. */
    private byte[] state;

    public CodeBlockEncoder(final DecodeContext context, final TileBand band, final CodeBlock block) {
        this.context = context;
        this.band = band;
        this.block = block;
        mq = context.mqEncoder;
        // HH bands use the diagonal-first table, HL bands the table with H and V swapped, and any
        // other band type the default one.
        lut = band.bandType == 3 ? ContextTables.contextLabelsType3 : band.bandType == 2 ? ContextTables.contextLabelsType2 : ContextTables.contextLabels;
    }

    /**
     * Codes the block's coefficients (band.stepSizes) and sets its zero bit-planes and coded data.
     */
    public void encode() {
        // The block spans g to i across and h to j down, the ends excluded.
        width = block.i - block.g;
        height = block.j - block.h;
        // The buffers must hold at least width * height entries; only that prefix is used.
        magnitude = context.coefficientBuffer;
        neighbours = context.flagBuffer;
        sign = context.signBuffer;
        state = context.passBuffer;
        final int bandWidth = band.x1 - band.x0;
        int max = 0;
        for (int y = 0; y < height; y++) {
            // Offset of the block's row y inside the band; for a 64-wide band at 0, 0 and a block
            // at g 32, h 16, row y 0 starts at 16 * 64 + 32 = 1056.
            final int row = (block.h - band.y0 + y) * bandWidth + block.g - band.x0;
            for (int x = 0; x < width; x++) {
                final int v = (int) band.stepSizes[row + x];
                final int s = y * width + x;
                magnitude[s] = Math.abs(v);
                sign[s] = (byte) (v < 0 ? 1 : 0);
                neighbours[s] = 0;
                state[s] = 0;
                // OR-ing keeps the highest set bit of any magnitude: magnitudes 5 and 8 give 13,
                // so 4 planes.
                max |= magnitude[s];
            }
        }
        // an all-zero block is still coded as one bit-plane, so that it has a pass to signal
        final int planes = max == 0 ? 1 : 32 - Integer.numberOfLeadingZeros(max);
        block.zeroBitPlanes = context.codingStyle.guardBits + band.missingBitPlanes - 1 - planes;

        mq.reset();
        int passes = 0;
        // The top plane gets only a cleanup pass and each lower plane all three, so 4 planes give
        // 1 + 3 * 3 = 10 passes.
        for (int p = planes - 1; p >= 0; p--) {
            if (p < planes - 1) {
                significancePass(p);
                refinementPass(p);
                passes += 2;
            }
            cleanupPass(p);
            passes++;
        }
        block.encoded = new CodeBlock.Encoded();
        block.encoded.passCount = passes;
        block.encoded.data = mq.flush();
    }

    private void significancePass(final int p) {
        // Samples are scanned in stripes of four rows, column by column; the last stripe may be
        // shorter.
        for (int y0 = 0; y0 < height; y0 += 4) {
            final int y1 = Math.min(y0 + 4, height);
            for (int x = 0; x < width; x++) {
                for (int y = y0; y < y1; y++) {
                    final int s = y * width + x;
                    // Only insignificant samples with at least one significant neighbour are coded
                    // here; VISITED keeps this plane's refinement and cleanup passes from touching
                    // them again.
                    if (neighbours[s] != 0 && (neighbours[s] & SIGNIFICANT) == 0) {
                        codeSignificance(s, x, y, p);
                        state[s] |= VISITED;
                    }
                }
            }
        }
    }

    private void refinementPass(final int p) {
        for (int y0 = 0; y0 < height; y0 += 4) {
            final int y1 = Math.min(y0 + 4, height);
            for (int x = 0; x < width; x++) {
                for (int y = y0; y < y1; y++) {
                    final int s = y * width + x;
                    if ((neighbours[s] & SIGNIFICANT) != 0 && (state[s] & VISITED) == 0) {
                        // Context 16 after the first refinement of a sample, otherwise 14 without
                        // significant neighbours and 15 with some.
                        final int ctx = (state[s] & REFINED) != 0 ? 16 : (neighbours[s] & 0x7F) == 0 ? 14 : 15;
                        mq.encode(ctx, magnitude[s] >> p & 1);
                        state[s] |= REFINED;
                    }
                }
            }
        }
    }

    private void cleanupPass(final int p) {
        for (int y0 = 0; y0 < height; y0 += 4) {
            final int y1 = Math.min(y0 + 4, height);
            for (int x = 0; x < width; x++) {
                int y = y0;
                // Run mode needs a full four-row column; a shorter last stripe is coded sample by
                // sample.
                if (y1 - y0 == 4 && runAllowed(y0 * width + x)) {
                    int first = 0;
                    while (first < 4 && (magnitude[(y0 + first) * width + x] >> p & 1) == 0) {
                        first++;
                    }
                    if (first == 4) {
                        // One symbol says all four samples stay insignificant in this plane.
                        mq.encode(RUN, 0);
                        continue;
                    }
                    mq.encode(RUN, 1);
                    // The index of the first sample with a set bit, in two bits, high bit first:
                    // index 2 codes 1 then 0.
                    mq.encode(UNIFORM, first >> 1);
                    mq.encode(UNIFORM, first & 1);
                    y = y0 + first;
                    final int s = y * width + x;
                    // Its bit is known to be set, so only the sign is coded; coding resumes with
                    // the next sample below.
                    codeSign(s, x, y);
                    setSignificant(s, x, y);
                    y++;
                }
                for (; y < y1; y++) {
                    final int s = y * width + x;
                    if ((neighbours[s] & SIGNIFICANT) == 0 && (state[s] & VISITED) == 0) {
                        codeSignificance(s, x, y, p);
                    }
                }
            }
        }
        // VISITED holds for one plane only; REFINED stays set for later planes.
        for (int s = width * height - 1; s >= 0; s--) {
            state[s] &= ~VISITED;
        }
    }

    /**
     * @return true when the four samples of the stripe column from s have no significant
     * neighbour, are insignificant and not yet coded in this bit-plane
     */
    private boolean runAllowed(final int s) {
        for (int i = 0; i < 4; i++) {
            final int t = s + i * width;
            // A nonzero neighbours entry means the sample or some neighbour is already
            // significant.
            if (neighbours[t] != 0 || (state[t] & VISITED) != 0) {
                return false;
            }
        }
        return true;
    }

    private void codeSignificance(final int s, final int x, final int y, final int p) {
        final int bit = magnitude[s] >> p & 1;
        mq.encode(lut[neighbours[s] & 0x7F], bit);
        if (bit != 0) {
            codeSign(s, x, y);
            setSignificant(s, x, y);
        }
    }

    private void codeSign(final int s, final int x, final int y) {
        // Left and right contributions are summed and clamped: two positive neighbours give 2,
        // clamped to 1.
        final int h = Math.max(-1, Math.min(1, contribution(s, x > 0, -1) + contribution(s, x + 1 < width, 1)));
        final int v = Math.max(-1, Math.min(1, contribution(s, y > 0, -width) + contribution(s, y + 1 < height, width)));
        // contexts 9-13 with the bit that the sign is XOR-ed with
        final int key = 3 * h + v;
        // key lies in -4 to 4, so ctx is 9 to 13; h -1 and v 0 give key -3, context 12, with the
        // sign flipped.
        final int ctx = 9 + Math.abs(key);
        final int flip = key < 0 ? 1 : 0;
        mq.encode(ctx, sign[s] ^ flip);
    }

    /** +1 for a significant positive neighbour, -1 for a significant negative one, else 0. */
    private int contribution(final int s, final boolean inside, final int step) {
        // inside stops the step from leaving the block edge, where it would read a sample of
        // another row or past the buffer.
        if (!inside || (neighbours[s + step] & SIGNIFICANT) == 0) {
            return 0;
        }
        return sign[s + step] == 0 ? 1 : -1;
    }

    private void setSignificant(final int s, final int x, final int y) {
        neighbours[s] |= (byte) SIGNIFICANT;
        final boolean left = x > 0;
        final boolean right = x + 1 < width;
        if (y > 0) {
            // Vertical neighbours gain 4, diagonal ones 16 and horizontal ones 1, matching the D *
            // 16 + V * 4 + H code of the context tables.
            add(s - width, 4);
            if (left) {
                add(s - width - 1, 16);
            }
            if (right) {
                add(s - width + 1, 16);
            }
        }
        if (y + 1 < height) {
            add(s + width, 4);
            if (left) {
                add(s + width - 1, 16);
            }
            if (right) {
                add(s + width + 1, 16);
            }
        }
        if (left) {
            add(s - 1, 1);
        }
        if (right) {
            add(s + 1, 1);
        }
    }

    private void add(final int s, final int n) {
        neighbours[s] = (byte) (neighbours[s] + n);
    }
}
