/*
 * Builds the lookup tables and initial context models for the arithmetic coder. Static blocks fill
 * ctxIdxTables, which maps a coefficient position inside a 4, 8, 16 or 32 block to a significance
 * context, with chroma placed after the 27 luma contexts. initAllContexts derives FilterParams
 * from per-slice-type init values and qp through fillContexts, writing them into the contexts
 * array that CabacEncoder.setContexts shares. iType 0, 1 and 2 select the I, P and B rows, and
 * calling initAllContexts again restarts adaptation.
 */
package com.fenrevia.image.heic.encoder;

final class CabacTables {

    /* Significant coefficient context index tables, stored as
     * [log2 block size - 2][luma/chroma][scan index != 0][previous coded sub-block flags][x + (y << log2 size)]
     */
    final static byte[][][][][] ctxIdxTables = new byte[4][][][][];  // block sizes 4, 8, 16, 32

    static {
        // Each level is [cIdx][scanIdx][prevCsbf][position], with the last length the block area.
        ctxIdxTables[0] = new byte[2][2][4][16];  // size 4
        ctxIdxTables[1] = new byte[2][2][4][64];   // size 8
        ctxIdxTables[2] = new byte[2][2][4][256];   // size 16
        ctxIdxTables[3] = new byte[2][2][4][1024];  // size 32
    }

    /**
     * For 4x4 blocks the context depends only on position, so the loop writes the same values into
     * every scanIdx and prevCsbf slot.
     */
    private final static byte[] sigCtxMap = {  // context map for 4x4 blocks, indexed by (y << 2) + x
            0, 1, 4, 5,
            2, 3, 4, 5,
            6, 6, 8, 8,
            7, 7, 8, 99
    };

    static {
        for (int log2Size = 2; log2Size <= 5; log2Size++) {
            final int size = 1 << log2Size;
            for (int cIdx = 0; cIdx < 2; cIdx++) {
                for (int scanIdx = 0; scanIdx < 2; scanIdx++) {
                    for (int prevCsbf = 0; prevCsbf < 4; prevCsbf++) {
                        for (int y = 0; y < size; y++) {
                            for (int x = 0; x < size; x++) {
                                // Number of 4x4 sub-blocks per side: 1, 2, 4 or 8.
                                final int subBlocks = size >> 2;
                                int sigCtx;
                                if (subBlocks == 1) {
                                    sigCtx = sigCtxMap[(y << 2) + x];
                                } else if (x + y == 0) {
                                    sigCtx = 0;
                                } else {
                                    final int xSub = x >> 2;
                                    final int ySub = y >> 2;
                                    final int xP = x & 3;
                                    final int yP = y & 3;
                                    // prevCsbf 0 grades by xP + yP, 1 by row inside the sub-block,
                                    // 2 by column, and 3 gives 2 everywhere.
                                    switch (prevCsbf) {
                                        case 0:
                                            sigCtx = xP + yP >= 3 ? 0 : xP + yP > 0 ? 1 : 2;
                                            break;
                                        case 1:
                                            sigCtx = yP == 0 ? 2 : yP == 1 ? 1 : 0;
                                            break;
                                        case 2:
                                            sigCtx = xP == 0 ? 2 : xP == 1 ? 1 : 0;
                                            break;
                                        default:
                                            sigCtx = 2;
                                            break;
                                    }
                                    // E.g. luma 8x8 at x 5, y 1, prevCsbf 0, scanIdx 0: xP + yP is
                                    // 2 giving 1, plus 3 outside the first sub-block, plus 9, so
                                    // 13, stored at index 5 + (1 << 3) = 13.
                                    if (cIdx == 0) {
                                        if (xSub + ySub > 0) {
                                            sigCtx += 3;
                                        }
                                        if (subBlocks == 2) {
                                            sigCtx += scanIdx == 0 ? 9 : 15;
                                        } else {
                                            sigCtx += 21;
                                        }
                                    } else if (subBlocks == 2) {
                                        sigCtx += 9;
                                    } else {
                                        sigCtx += 12;
                                    }
                                }
                                // chroma contexts follow the 27 luma ones
                                ctxIdxTables[log2Size - 2][cIdx][scanIdx][prevCsbf][x + (y << log2Size)] = (byte) (cIdx == 0 ? sigCtx : sigCtx + 27);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One row per slice type, loaded into contexts 2..4.
     */
    private final static int[][] initPartMode = {
            // 0    1    2
            {0x8B, 0x8D, 0x9D},  // I
            {0x6B, 0x8B, 0x7E},  // P
            {0x6B, 0x8B, 0x7E},  // B
    };

    /**
     * Only P and B rows exist, indexed by iType - 1, so these are never read for I.
     */
    private static final int[][] initSkipFlag = {
            {197,185,201}, {197,185,201}
    };

    // Cbf initialisation
    private static final int[] initCbfLuma = {184, 154, 139, 154, 154, 154, 139, 154, 154};  // I, P, B

    /**
     * One entry per slice type, loaded into context 12.
     */
    private static final int[] initCbfChroma = {184, 154, 183};  // I, P, B

    /**
     * One entry per slice type, loaded into context 13.
     */
    private static final int[] initMergeFlag = {63, 152, 152}; // I, P, B
    private static final int[] initIntraChroma = {111, 141, 153, 111};

    // 4 entries per slice type
    private static final int[] initSaoMerge = {94, 138, 182,  154, 149, 107,  167, 154, 149,  92, 167, 154};

    // 3 entries per slice type
    private static final int[] initSaoType = {153, 138, 138,  124, 138, 94,  224, 167, 122};

    // 18 entries per slice type
    private static final int[] initCoeffAbsLevel = {
            110, 110, 124, 125, 140, 153, 125, 127, 140, 109, 111, 143, 127, 111,  79, 108, 123,  63,  // offset 0
            125, 110,  94, 110,  95,  79, 125, 111, 110,  78, 110, 111, 111,  95,  94, 108, 123, 108,  // offset 0 + 18
            125, 110, 124, 110,  95,  94, 125, 111, 111,  79, 125, 126, 111, 111,  79, 108, 123,  93}; // offset 0 + 36

    // 4 entries per slice type
    private static final int[] initAmvpFlag = {91, 171, 134, 141, 121, 140, 61, 154, 121, 140, 61, 154}; // I, P, B

    // Last Sig Coeff Pos (for x and y) initialisation
    private static final int[][] initCoeffPos = {
            {
                    111, 111, 125, 110, 110, 94, 124, 108, 124, 107, 125, 141, 179, 153, 125, 107, 125, 141, 179,
                    153, 125, 107, 125, 141, 179, 153, 125, 140, 139, 182, 182, 152, 136, 152, 136,
                    153, 136, 139, 111, 136, 139, 111},
            {
                    155, 154, 139, 153, 139, 123, 123, 63, 153, 166, 183, 140, 136, 153, 154, 166, 183, 140,
                    136, 153, 154, 166, 183, 140, 136, 153, 154, 170, 153, 123, 123, 107, 121, 107, 121, 167,
                    151, 183, 140, 151, 183, 140},
            {
                    170, 154, 139, 153, 139, 123, 123, 63, 124, 166, 183, 140, 136, 153, 154, 166, 183, 140,
                    136, 153, 154, 166, 183, 140, 136, 153, 154, 170, 153, 138, 138, 122, 121, 122, 121,
                    167, 151, 183, 140, 151, 183, 140},
    };

    /**
     * Initialise the cu_qp_delta parameters
     */
    private static final int[][] initQpDelta = {
            {141, 111}, {140, 140}, {140, 140}
    };

    // 24 entries per slice type
    private static final int[] initSigFlag = {
            140, 92, 137, 138, 140, 152, 138, 139, 153, 74, 149, 92, 139, 107, 122, 152,
            140, 179, 166, 182, 140, 227, 122, 197,

            154, 196, 196, 167, 154, 152, 167, 182,
            182, 134, 149, 136, 153, 121, 136, 137, 169, 194, 166, 167,

            154, 167, 137, 182,
            154, 196, 167, 167,

            154, 152, 167, 182,
            182, 134, 149, 136, 153, 121, 136, 122, 169, 208, 166, 167,

            154, 152, 167, 182
    };

    // 6 entries per slice type
    private final static int[]initSigGroup = {
            138,  153,  136,

            167,  152,  152,

            107, 167, 91, 122, 107, 167, 107, 167, 91, 107, 107, 167
    };

    /**
     * One entry per slice type, picked by iType for context 0.
     */
    private static final int[] initTransSkip = {
            153, 153, 153 // I P B
    };

    /**
     * One entry per slice type, picked by iType for context 1.
     */
    private static final int[] initSaoOffset = {
            200, 185, 160 // I P B
    };

    /**
     * The same two values serve every slice type that uses them.
     */
    private static final int[] initMvdFlag = {
            154, 154 // offset 139
    };

    private static final int[] initCuTransquantBypass = {
            139, 139 // offset 141
    };

    // Initialisation of pred_mode_flag
    private static final int[] initPredMode = {
            110, 154 // offset 147
    };

    // Initialisation of merge_idx
    private static final int[] initMergeIdx = {
            122, 137 // offset 148
    };

    // Initialisation of ref_idx_l0, ref_idx_l1
    private static final int[] initRefIdx = {
            149, 134 // offset 149
    };

    // Initialisation of partition size
    private static final int[] initPartSize = {
            140, 198, 169, 198// offset 150
    };

    // initialisation of rqt_root_cbf
    private static final int[] initRqtRootCbf = {
            168 // offset 152
    };

    // initialisation of split_transform_flag
    private static final int[] initSplitTransform = {
            79 // offset 153
    };

    // initialisation of split_cu_flag
    private static final int[] initSplitFlag = {
            153, 153 // offset 154
    };

    //Coefficient prefix
    private static final int initLastSigCoeffPrefix[] = {
            95, 79, 63, 31, 31 // offset 156
    };

    /**
     * One entry per slice type, picked by iType.
     */
    private static final int[] initCuQpDeltaAbs = {
            154, 154, 154 // offset 161
    };

    /**
     * 172 slots filled in place; because the array object never changes, an encoder that already
     * called setContexts sees the contexts from any later initAllContexts call.
     */
    FilterParams contexts[] = new FilterParams[172];

    /**
     * iType must be 0..2, as larger values run past several tables. For iType 0 contexts 5..7 and
     * 143..160 are not written, so they keep earlier objects, or stay null on a fresh instance.
     */
    final void initAllContexts(int iType, int qp) {
        // Initialise P and B only items
        if (iType > 0) {
            // Skip flags occupy contexts 5..7.
            initContextsFromTable(qp, 5, initSkipFlag[iType-1], 3);
            initContextsFromTableOffset( qp, 149, initRefIdx, iType-1, 1);
            initContextsFromTableOffset( qp, 147, initPredMode, iType-1, 1);
            initContextsFromTableOffset( qp, 148, initMergeIdx, iType-1, 1);
            // The same five values serve P and B, at contexts 156..160.
            initContextsFromTable(qp, 156, initLastSigCoeffPrefix, 5);
            initContextsFromTable(qp, 154, initSplitFlag, 2);
            // P reads entries 0..1 and B entries 2..3, into contexts 150 and 151.
            initContextsFromTableOffset( qp, 150, initPartSize, iType == 1 ? 0 : 2, 2);
            initContextsFromTable(qp, 152, initRqtRootCbf, 1);
            initContextsFromTable(qp, 153, initSplitTransform, 1);
            // Contexts 143..146 all start from init value 139.
            initContext( qp, 143, 139, 2);
            initContext( qp, 145, 139, 2);
        }

        // Initialise all I/P/B items
        initContextsFromTable( qp, 2, initPartMode[iType], 3);
        initContextsFromTableOffset(qp, 8, initCbfLuma, iType != 2 ? iType : 5, 4);
        initContextsFromTableOffset( qp, 12, initCbfChroma, iType, 1);

        initContextsFromTableOffset( qp, 13, initMergeFlag, iType, 1);

        initContextsFromTableOffset(qp, 14, initIntraChroma, iType == 0 ? 0 : 2, 2);

        // Four entries per slice type starting at iType * 4, into contexts 16..19.
        initContextsFromTableOffset(qp, 16, initSaoMerge, iType << 2, 4);

        // Three entries per slice type starting at iType * 3, into contexts 20..22.
        initContextsFromTableOffset(qp, 20, initSaoType, iType * 3, 3);

        // The same 18 values are loaded twice, at 25..42 and 43..60.
        initContextsFromTableOffset(qp, 25, initCoeffAbsLevel, iType * 18, 18);
        initContextsFromTableOffset(qp, 43, initCoeffAbsLevel, iType * 18, 18);

        // Four entries per slice type, into contexts 61..64.
        initContextsFromTableOffset(qp, 61, initAmvpFlag, iType << 2, 4);

        // 42 contexts, 65..106, from the row chosen by iType.
        initContextsFromTable(qp, 65, initCoeffPos[iType], 42);

        // Two contexts, 107 and 108.
        initContextsFromTable(qp, 107, initQpDelta[iType], 2);

        // 24 contexts, 109..132, starting at iType * 24 of the 72-entry table.
        initContextsFromTableOffset( qp, 109, initSigFlag, iType * 24, 24);

        // Six contexts, 133..138, starting at iType * 6.
        initContextsFromTableOffset( qp, 133, initSigGroup, iType * 6, 6);

        // transform skip flag
        initContextsFromTableOffset( qp, 0, initTransSkip, iType, 1);

        // SAO offsets
        initContextsFromTableOffset( qp, 1, initSaoOffset, iType, 1);

        // Contexts 139 and 140.
        initContextsFromTable( qp, 139, initMvdFlag, 2);

        // Contexts 141 and 142.
        initContextsFromTable( qp, 141, initCuTransquantBypass, 2);

        // Context 161.
        initContextsFromTableOffset( qp, 161, initCuQpDeltaAbs, iType, 1);

        // same init value for every slice type
        initContext( qp, 162, 154, 8);

        // Contexts 170 and 171 are the last two slots of the array.
        initContext( qp, 170, 154, 2);

        // Contexts 23 and 24 are set one at a time with 154.
        initContext( qp, 23, 154, 1);
        initContext( qp, 24, 154, 1);
    }

    /**
     * Applies one initValue to count consecutive contexts.
     */
    private void initContext(int qp, final int offset, final int initValue, int count) {
        fillContexts(qp, this.contexts, offset, initValue, count);
    }

    /**
     * Takes one table entry per context, starting from table index 0.
     */
    private void initContextsFromTable(int qp, final int offset, final int[] initTable, int count) {
        for (int i = 0; i < count; i++) {
            fillContexts(qp, this.contexts, offset +i, initTable[i], 1);
        }
    }

    /**
     * Takes one table entry per context, starting from tableOffset.
     */
    private void initContextsFromTableOffset(int qp, final int offset, final int[] initTable, int tableOffset, int count) {
        for (int i = 0; i < count; i++) {
            fillContexts(qp, this.contexts, offset +i, initTable[ tableOffset +i], 1);
        }
    }

    /**
     * Derives the initial state and most probable symbol of count contexts starting at offset
     * from an 8 bit initValue and the quantisation parameter qp.
     */
    private static void fillContexts(int qp, FilterParams[] pCtx, int offset, int initValue, int count) {
        // qp goes through NalBitReader.clipRange with bounds 0 and 51.
        int qp2 = NalBitReader.clipRange(0, 51, qp);
        // The high nibble selects the slope and the low nibble the offset; e.g. 154 at qp 26 gives
        // m 0 and n 64, so state 64, while 139 gives m -5 and n 72, and -130 >> 4 is -9, so state
        // 63.
        int slopeIdx = initValue >> 4;
        int intersectIdx = initValue & 0xf;
        int m = slopeIdx * 5 - 45;
        int n = (intersectIdx << 3) - 16;
        int preCtxState = ((m * qp2) >> 4) + n;
        // Clipping to 1..126 keeps the stored state within 0..62 for either bin value.
        preCtxState = NalBitReader.clipRange(1, 126, preCtxState);
        for (int k =0; k<count; k++) {
            // Each context gets its own new object, so contexts filled in one call don't share
            // state as the encoder adapts them.
            final FilterParams context = new FilterParams();

            // 1..63 give most probable value 0 with state 63 - pre, and 64..126 give 1 with pre -
            // 64; the examples above both end in state 0, with values 1 and 0.
            context.log2Scale = preCtxState <= 63 ? 0 : 1;
            context.shiftAmount = context.log2Scale!=0 ? preCtxState - 64 : 63 - preCtxState;
            pCtx[offset+k] = context;
        }
    }
}
