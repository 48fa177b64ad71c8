package com.fenrevia.image.jpeg2000.codec;

/**
 * Processes state information of a single code block using corresponding
 * MQ-decoder and context states.
 */
public final class CodeBlockCoder {

    /**
     * The width of the code block.
     */
    private final int width;

    /**
     * The height of the code block.
     */
    private final int height;

    /**
     * The MQ-decoder.
     */
    private MqDecoder decoder;

    /**
     * Context label table for significance propagation and clean up pass,
     * selected by the band type.
     */
    private final byte[] contextLut;

    /**
     * Neighbour significance of each coefficient: 16 is added for each
     * significant diagonal neighbour, 4 for each vertical one and 1 for each
     * horizontal one. Bit 0x80 marks the coefficient itself as significant.
     */
    private final byte[] neighbourFlags;

    // status variables
    /**
     * The sign bit of each significant coefficient.
     */
    public final byte[] magnitudes;

    /**
     * The magnitude bits of each coefficient; non-zero once it is significant.
     */
    public final int[] significant;

    /**
     * Auxiliary information for each coefficient. Value 1 is set once the
     * coefficient has been coded in the current bit plane. Value 2 is set when
     * the coefficient became significant and has not been refined yet.
     */
    private final byte[] passFlags;

    /**
     * Number of coding passes performed on each coefficient.
     */
    public final byte[] passCounts;

    // decoder statistics
    /**
     * MQ-decoder contexts.
     */
    private final byte[] contexts;

    /**
     * Initializes the state info.
     *
     * @param cbw      code-block width
     * @param cbh      code-block height
     * @param tb       the tile band this code-block belongs to
     * @param n        the initial pass count of every coefficient
     * @param context  a coder context storing buffers that are
     *                 shared (reused) among coders
     */
    public CodeBlockCoder(final int cbw, final int cbh, final TileBand tb, final int n,
                          final DecodeContext context) {

        width = cbw;
        height = cbh;
        if (tb.bandType == 3) {
            contextLut = ContextTables.contextLabelsType3;
        } else if (tb.bandType == 2) {
            contextLut = ContextTables.contextLabelsType2;
        } else {
            contextLut = ContextTables.contextLabels;
        }

        // reset/initialize status arrays
        final int numBytes = cbw * cbh;

        neighbourFlags = context.flagBuffer;
        magnitudes = context.signBuffer;
        significant = context.coefficientBuffer;
        passFlags = context.passBuffer;
        passCounts = context.scratchBuffer;

        for (int a = 0; a < numBytes; a++) {
            significant[a] = 0;
            neighbourFlags[a] = 0;
            magnitudes[a] = 0;
            passFlags[a] = 0;
            passCounts[a] = 0;
        }

        if (n != 0) {
            for (int a = 0; a < numBytes; a++) {
                passCounts[a] = (byte) n;
            }
        }

        // initial states of context 0, the uniform context (17) and the run-length context (18)
        contexts = new byte[19];
        contexts[0] = 8;
        contexts[17] = 92;
        contexts[18] = 6;
    }

    public final void setDecoder(final MqDecoder newDecoder) {
        decoder = newDecoder;
    }

    private void updateNeighbours(final int v, final int h, final int s) {
        final boolean left = h > 0;
        final boolean right = h + 1 < width;
        // update the significance information of the neighbours
        // row above
        if (v > 0) {
            final int sr = s - width;
            if (left) {
                neighbourFlags[sr - 1] = (byte) ((neighbourFlags[sr - 1] & 255) + 16);
            }
            if (right) {
                neighbourFlags[sr + 1] = (byte) ((neighbourFlags[sr + 1] & 255) + 16);
            }
            neighbourFlags[sr] = (byte) ((neighbourFlags[sr] & 255) + 4);
        }
        // row below
        if (v + 1 < height) {
            final int sr = s + width;
            if (left) {
                neighbourFlags[sr - 1] = (byte) ((neighbourFlags[sr - 1] & 255) + 16);
            }
            if (right) {
                neighbourFlags[sr + 1] = (byte) ((neighbourFlags[sr + 1] & 255) + 16);
            }
            neighbourFlags[sr] = (byte) ((neighbourFlags[sr] & 255) + 4);
        }

        if (left) {
            neighbourFlags[s - 1] = (byte) ((neighbourFlags[s - 1] & 255) + 1);
        }
        if (right) {
            neighbourFlags[s + 1] = (byte) ((neighbourFlags[s + 1] & 255) + 1);
        }
        neighbourFlags[s] = (byte) ((neighbourFlags[s] & 255) | 0x80);
    }


    /**
     * Decodes the significance propagation pass of the current bit plane and
     * updates the statistical significance array accordingly.
     */
    public final void significancePass() {
        byte cflags;
        int offset;

        for (int v = 0; v < height; v += 4) {
            for (int h = 0; h < width; h++) {

                offset = v * width + h;

                for (int i = 0, vj = v; i < 4 && vj < height; i++, vj++, offset += width) {
                    // reset the coded flag
                    passFlags[offset] = (byte) ((passFlags[offset] & 255) & ~1);
                    // check if coefficient is non-significant and has a
                    // significant neighbor
                    if (significant[offset] == 0 && neighbourFlags[offset] != 0) {
                        // determine context label
                        int k = neighbourFlags[offset] & 255;
                        final byte ctx = contextLut[k];
                        // decode bit using MQ-decoder

                        if (decoder.decode(contexts, ctx) != 0) {
                            // if newly significant:
                            // determine sign bit,

                            cflags = (byte) decodeSign(vj, h, offset);

                            magnitudes[offset] = cflags;
                            // update its significance information
                            significant[offset] = 1;
                            updateNeighbours(vj, h, offset);
                            // mark as newly significant so the first
                            // refinement uses the matching context
                            passFlags[offset] = (byte) ((passFlags[offset] & 255) | 2);
                        }
                        passCounts[offset]++;

                        // set the coded flag
                        passFlags[offset] = (byte) ((passFlags[offset] & 255) | 1);
                    }
                }
            }
        }
    }

    /**
     * Decodes the sign bit of the wavelet coefficient at specified position in
     * specified array.
     *
     * @param v      the vertical index of a (i,j) position (first dimension)
     * @param h      the horizontal index of a (i,j) position (second dimension)
     * @param offset the offset to the (i,j) position in the arrays
     * @return the sign bit (0 or 1)
     */
    private int decodeSign(final int v, final int h, final int offset) {
        final boolean l = h > 0 && significant[offset - 1] != 0; // is left neighbor significant?
        int hpred;
        if (h + 1 < width && significant[offset + 1] != 0) {
            final int tmp1 = magnitudes[offset + 1] & 255;
            if (l) {
                final int tmp2 = magnitudes[offset - 1] & 255;
                hpred = 1 - tmp1 - tmp2;
            } else {
                hpred = 1 - tmp1 - tmp1;
            }
        } else {
            if (l) {
                final int tmp2 = magnitudes[offset - 1] & 255;
                hpred = 1 - tmp2 - tmp2;
            } else {
                hpred = 0;
            }
        }
        hpred = hpred * 3;

        final boolean u = v > 0 && significant[offset - width] != 0; // is top neighbor significant?

        int vpred;
        if (v + 1 < height && significant[offset + width] != 0) {
            final int tmp1 = magnitudes[offset + width] & 255;
            if (u) {
                final int tmp2 = magnitudes[offset - width] & 255;
                vpred = 1 - tmp1 - tmp2 + hpred;
            } else {
                vpred = 1 - tmp1 - tmp1 + hpred;
            }
        } else {
            if (u) {
                final int tmp2 = magnitudes[offset - width] & 255;
                vpred = 1 - tmp2 - tmp2 + hpred;
            } else {
                vpred = hpred;
            }
        }


        // decode and return sign bit
        int rslt2;
        if (vpred >= 0) {
            rslt2 = decoder.decode(contexts, vpred + 9);
        } else {
            rslt2 = decoder.decode(contexts, 9 - vpred) ^ 1;
        }

        return rslt2;
    }

    /**
     * Decodes the magnitude refinement pass for the current bitplane and
     * updates the statistical significance array accordingly.
     */
    public final void refinementPass() {
        final int sz = width * height;
        final int skipc = width << 2;
        int v, h, offset;
        byte cPassFlags;

        // iterate over code-block starting with topmost row and going down
        for (int v0 = 0; v0 < sz; v0 = v) {

            v = Math.min(sz, v0 + skipc);

            // iterate over one column of four rows
            for (h = 0; h < width; h++) {
                offset = v0 + h;
                while (offset < v) {

                    if (significant[offset] != 0 && ((passFlags[offset] & 255) & 1) == 0) {
                        int cti = 16;
                        if (((passFlags[offset] & 255) & 2) != 0) {
                            passFlags[offset] = (byte) ((passFlags[offset] & 255) ^ 2);
                            cPassFlags = (byte) (((neighbourFlags[offset]) & 255) & 127);
                            cti = (cPassFlags == 0) ? 15 : 14;
                        }


                        final int bi = decoder.decode(contexts, cti);

                        // add next bit of magnitude to current bit value
                        significant[offset] = ((significant[offset] << 1) | bi);
                        passCounts[offset]++;

                        // set the coded flag
                        passFlags[offset] = (byte) ((passFlags[offset] & 255) | 1);
                    }

                    offset += width;
                }
            }
        }

    }

    /**
     * Decodes the cleanup pass of the current bitplane and updates the
     * statistical significance array accordingly.
     */
    public final void cleanupPass() {
        byte cflags;
        int k, vj, offset, t;
        byte cj;
        final int k_ = width << 1;
        final int km1 = width * 3;

        for (int v0 = 0; v0 < height; v0 = vj) {

            vj = Math.min(v0 + 4, height);

            for (int h = 0; h < width; h++) {

                // determine starting values for current column
                final int start = v0 * width + h;
                offset = start;
                t = v0;
                int runLength = 0;
                // a run of four samples is only possible on a full stripe
                final boolean isStripeHeight4 = vj - v0 == 4;
                // check if a run of four samples can be used
                if (isStripeHeight4 && passFlags[offset] == 0
                    && passFlags[offset + width] == 0 && passFlags[offset + k_] == 0
                    && passFlags[offset + km1] == 0 && neighbourFlags[offset] == 0
                    && neighbourFlags[offset + width] == 0
                    && neighbourFlags[offset + k_] == 0
                    && neighbourFlags[offset + km1] == 0) {
                    if (decoder.decode(contexts, 18) == 0) {
                        // all four samples remain insignificant
                        // passFlags remain the same but update pass counter
                        passCounts[offset]++;
                        passCounts[offset + width]++;
                        passCounts[offset + k_]++;
                        passCounts[offset + km1]++;
                        continue;
                    }
                    // position of the first significant sample in the run
                    runLength = decoder.decode(contexts, 17);
                    runLength = (runLength << 1) | decoder.decode(contexts, 17);
                    if (runLength != 0) {
                        t = v0 + runLength;
                        offset += runLength * width;
                    }

                    // decode sign
                    cflags = (byte) decodeSign(t, h, offset);

                    magnitudes[offset] = cflags;
                    // update its significance information

                    significant[offset] = 1;

                    updateNeighbours(t, h, offset);
                    passFlags[offset] = (byte) ((passFlags[offset] & 255) | 2);
                    offset = start;
                    for (int row = v0; row <= t; row++, offset += width) {
                        passCounts[offset]++;
                    }
                    runLength++;
                }

                // iterate over the remaining rows of the column
                for (int row = v0 + runLength; row < vj; row++, offset += width) {

                    if (significant[offset] == 0 && ((passFlags[offset] & 255) & 1) == 0) {
                        // get context label using a lookup table
                        k = neighbourFlags[offset] & 255;
                        cj = contextLut[k];

                        final int bj = decoder.decode(contexts, cj);

                        if (bj == 1) { // look if newly significant
                            // determine sign bit
                            cflags = (byte) decodeSign(row, h, offset);

                            magnitudes[offset] = cflags;

                            // update its significance information
                            significant[offset] = 1;
                            updateNeighbours(row, h, offset);
                            // mark as newly significant
                            passFlags[offset] = (byte) ((passFlags[offset] & 255) | 2);
                        }
                        passCounts[offset]++;
                    }

                }
            }
        }

    }

    /**
     * Parses and verifies the segmentation symbol. Segmentation
     * symbols are written (as 1010 from MSB to LSB) in the MQ-decoder context
     * 17.
     */
    public final void readSegmentationSymbol() {
        // decode segmentation symbol;
        int symb = decoder.decode(contexts, 17) << 3;
        symb |= decoder.decode(contexts, 17) << 2;
        symb |= decoder.decode(contexts, 17) << 1;
        symb |= decoder.decode(contexts, 17);
        if (symb != 0xa){
        	System.err.println("invalid segmentation symbol found in jpeg2000");
        }
    }
}
