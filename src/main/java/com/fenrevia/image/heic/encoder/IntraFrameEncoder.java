/*
 * Turns one image into the byte payloads of four NAL units for a single intra-coded picture: three
 * parameter units written with NAL types 32, 33 and 34, then one slice unit holding header bits
 * followed by CABAC-coded slice data. encodeImage configures the shared parameter objects and
 * writes every unit through one CabacEncoder, copying out and resetting its bytes after each unit.
 * For each CTB in raster order a block tree is first built, and each leaf is predicted,
 * transformed, quantized and given coded-block flags. The tree is then walked again to emit split,
 * intra-mode, cbf and residual syntax, using instance scratch arrays shared by every residual
 * block.
 */
package com.fenrevia.image.heic.encoder;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class IntraFrameEncoder {

    /**
     * Set in encodeImage before encodePicture; supplies the source planes, picture size and
     * segment tests used while building and writing blocks.
     */
    private FrameEncoder sourceImage;
    /**
     * Written as the payload of the type-32 unit.
     */
    private PictureParams contexts = new PictureParams();
    /**
     * Written as the type-33 payload; also holds the block-size limits, chroma format and CTB
     * counts read throughout coding.
     */
    SequenceParams sps = new SequenceParams();
    /**
     * Written as the type-34 payload; its chroma QP offset also decides whether the slice header's
     * last flag is written.
     */
    private TileLayout sliceHeader = new TileLayout();
    /**
     * Replaced in encodeImage by encodingParams.byteSink; holds the slice type, init type and
     * flags read by the slice header and context setup.
     */
    private EncoderState pps = new EncoderState();
    /**
     * One writer serves every unit; createNalUnit resets it between units.
     */
    private CabacEncoder bitWriter = new CabacEncoder();
    private CabacTables tables = new CabacTables();
    /**
     * Grid of 32-pixel cells holding CTB root nodes, filled by createBlock and queried by pixel
     * position for neighbour contexts.
     */
    private NodeGrid blockGrid = new NodeGrid();
    private CodingState encodingParams;

    private FrameList parameterFactory = new FrameList();
    private PictureDecoder paramSetWriter;
    /**
     * Units in the order they are emitted.
     */
    private List<NalUnit> nalUnits = new ArrayList<>();

    private IntraPredictor neighbourContext = new IntraPredictor();
    /**
     * Copied into each CTB root node's count; set to 0 in encodePicture.
     */
    private int qp;

    private int width;
    private int height;

    /**
     * Per-group scratch for up to 16 coefficients in descending scan order: level (signed until
     * split into magnitude and sign), in-group scan position, sign bit, whether a remaining level
     * is coded, and base level.
     */
    private final int[] coeffLevels = new int[16];
    private final int[] coeffPositions = new int[16];
    private final int[] coeffSigns = new int[16];
    private final int[] coeffFlags = new int[16];
    private final int[] coeffCounts = new int[16];
    /**
     * One entry per 4×4 group of a block up to 8×8 groups; bit 1 means the group to the right was
     * significant, bit 2 the group below.
     */
    private final int[] significance = new int[64];

    // Greater-than-one context state carried between coefficient groups of a block.
    private int greaterRun;
    /**
     * Whether the previous greater-than-one flag was 1.
     */
    private int lastGreater;
    /**
     * Context set of the latest greater-than-one flag, reused for the greater-than-two flag.
     */
    private int lastCtxIdx;

    /**
     * Last significant coefficient: block column and row, its group index in scan order and its
     * position inside that group.
     */
    private int lastPosX;
    private int lastPosY;
    private int lastScanPos;
    private int lastSubPos;
    /**
     * Binarized last column and row: context-coded prefix, bypass suffix and suffix length; the
     * suffix is −1 and the length 0 when the value is 3 or less.
     */
    private int lastXPrefix;
    private int lastXSuffix;
    private int lastXBits;
    private int lastYPrefix;
    private int lastYSuffix;
    private int lastYBits;

    /**
     * Scratch buffers handed to Transform by block size; the first is used only for 4×4 luma.
     */
    private final int[] losslessBuffer4x4 = new int[16];
    private final int[] buffer4x4 = new int[16];
    private final int[] buffer8x8 = new int[64];
    private final int[] buffer16x16 = new int[256];
    private final int[] buffer32x32 = new int[1024];

    /**
     * Entry point: width and height set the grid and sequence picture size, while img is passed to
     * decodeImage on a PictureDecoder wired to this encoder and later loaded as the coding source.
     */
    static List<byte[]> encodeImage(final BufferedImage img, final int width, final int height) {
        final List<byte[]> byteChunks = new ArrayList<>();
        final IntraFrameEncoder encodeContext = new IntraFrameEncoder();
        encodeContext.paramSetWriter = new PictureDecoder();
        encodeContext.paramSetWriter.setCallback(encodeContext);
        encodeContext.paramSetWriter.setFrameList(encodeContext.parameterFactory);
        encodeContext.paramSetWriter.decodeImage(img);
        encodeContext.width = width;
        encodeContext.height = height;
        // -- init block grid
        final NodeGrid grid = encodeContext.blockGrid;
        final int frameWidth = encodeContext.width;
        final int frameHeight = encodeContext.height;
        // log2Ctb is 5, so cells are 32 pixels and stride and depth round up: a 100×70 image gives
        // (100+31)>>5 = 4 columns and (70+31)>>5 = 3 rows.
        final int log2Ctb = NalBitReader.floorLog2(32);
        final int ctbSize = 1 << log2Ctb;
        grid.stride = (frameWidth + ctbSize - 1) >> log2Ctb;
        grid.depth = (frameHeight + ctbSize - 1) >> log2Ctb;
        grid.shift = log2Ctb;
        grid.nodes = new BlockNode[grid.stride * grid.depth];
        // -- init block grid
        encodeContext.encodingParams = new CodingState();
        // The CodingState taken from the frame list replaces the one just created; its byteSink
        // becomes the slice-level state used by the slice header and encodePicture.
        encodeContext.encodingParams = encodeContext.parameterFactory.findAvailable();
        encodeContext.pps = encodeContext.encodingParams.byteSink;
        // -- init picture params
        encodeContext.contexts.init(0, 6, 2);
        // -- init picture params
        // -- init sps
        encodeContext.sps.resetDefaults();
        // floorLog2 yields 3 and 5 here, and 2 and 5 on the next line.
        encodeContext.sps.setPcmSize(NalBitReader.floorLog2(8), NalBitReader.floorLog2(32));
        encodeContext.sps.setLog2Range(NalBitReader.floorLog2(4), NalBitReader.floorLog2(32));
        encodeContext.sps.saoEnabled = 3;
        encodeContext.sps.ampEnabled = 3;
        encodeContext.sps.picWidth = encodeContext.width;
        encodeContext.sps.picHeight = encodeContext.height;
        // -- init sps
        encodeContext.paramSetWriter.resetState();
        // Runs after picWidth and picHeight are assigned so any derived values see the final
        // picture size.
        encodeContext.sps.computeDerived();
        // -- slice header
        encodeContext.sliceHeader.reset();
        encodeContext.sliceHeader.cbQpOffset = 0;
        encodeContext.sliceHeader.crQpOffset = 0;
        encodeContext.sliceHeader.transformSkip = 1;
        encodeContext.sliceHeader.chromaQpOffset = 0;
        // Takes the finished sps, so it must follow the sequence setup above.
        encodeContext.sliceHeader.computeLayout(encodeContext.sps);
        // -- slice header

        // >VPS
        // write header ----------------------------------
        SegmentWriter.writeHeader(encodeContext.bitWriter, 32, 0, 0);
        encodeContext.contexts.writeTo(encodeContext.bitWriter);
        encodeContext.bitWriter.flush();
        // finish ---------------------------------------------------------------------
        // create NAL unit ---------------------------------------------------------------------
        final NalUnit vpsNal = encodeContext.createNalUnit(32);
        encodeContext.nalUnits.add(vpsNal);
        // >VPS

        // >SPS
        // write header ----------------------------------
        SegmentWriter.writeHeader(encodeContext.bitWriter, 33, 0, 0);
        encodeContext.sps.writeTo(encodeContext.bitWriter);
        encodeContext.bitWriter.flush();
        // finish ---------------------------------------------------------------------
        // create NAL unit ---------------------------------------------------------------------
        final NalUnit spsNal = encodeContext.createNalUnit(33);
        encodeContext.nalUnits.add(spsNal);
        // >SPS

        // >PPS
        // write header ----------------------------------
        SegmentWriter.writeHeader(encodeContext.bitWriter, 34, 0, 0);
        encodeContext.sliceHeader.writeTo(encodeContext.bitWriter);
        encodeContext.bitWriter.flush();
        // finish ------------------------------------------------------------------------------
        // create NAL unit ---------------------------------------------------------------------
        final NalUnit ppsNal = encodeContext.createNalUnit(34);
        encodeContext.nalUnits.add(ppsNal);
        // >PPS

        encodeContext.pps.transformSkipFlag = 1;
        encodeContext.pps.deblockFlag = 0;
        encodeContext.pps.saoMode = 0;
        // Maps slice type to CABAC init type (0 gives 2, 1 gives 1, 2 gives 0); encodePicture
        // passes initType to initAllContexts, so this must come first.
        switch (encodeContext.pps.sliceType) {
            case 0:// VARIABLE B
                encodeContext.pps.initType = 2;
                break;
            case 1:// VARIABLE P
                encodeContext.pps.initType = 1;
                break;
            case 2:// VARIABLE I
                encodeContext.pps.initType = 0;
                break;
            default:
                break;
        }

        // >SLICE -------------------------------------------------------------------------------
        // write header ----------------------------------------------------------------
        SegmentWriter.writeHeader(encodeContext.bitWriter, encodeContext.encodingParams.residuals.nalUnitType, 0, 0);
        final int nalType = encodeContext.encodingParams.residuals.nalUnitType;
        // write slice header ----------------------------------------------------------------
        encodeContext.bitWriter.writeFlag(encodeContext.pps.firstSliceSegmentInPic);
        // NAL types 16 through 23 carry one extra flag, written as 0, after the first-slice flag.
        if (nalType >= 16 && nalType <= 23) {
            encodeContext.bitWriter.writeFlag(0);
        }
        encodeContext.bitWriter.writeUe(0);
        encodeContext.bitWriter.writeUe(encodeContext.pps.sliceType);
        // slice_qp_delta 0
        encodeContext.bitWriter.writeSe(0);
        if (encodeContext.sliceHeader.chromaQpOffset != 0 && encodeContext.pps.transformSkipFlag == 0) {
            encodeContext.bitWriter.writeFlag(0);
        }
        // padding---------------------------------------------------------------------
        encodeContext.bitWriter.flush();
        encodeContext.bitWriter.byteAlign();
        // finish ----------------------------------------------------------------------
        // encode picture
        encodeContext.sourceImage = new FrameEncoder();
        // loadImage receives the finished sps and sliceHeader; the result is also reached through
        // the sourceImage field during block building and intra prediction.
        encodeContext.sourceImage.loadImage(encodeContext.sps, encodeContext.sliceHeader, img);
        encodeContext.encodePicture(encodeContext.sourceImage);
        encodeContext.bitWriter.flush();
        // create NAL unit ---------------------------------------------------------------------
        final NalUnit sliceNal = encodeContext.createNalUnit(20);
        encodeContext.nalUnits.add(sliceNal);
        // >SLICE
        for (final NalUnit nalUnit : encodeContext.nalUnits) {
            byteChunks.add(nalUnit.bytes);
        }
        return byteChunks;
    }

    IntraFrameEncoder() {
        contexts = new PictureParams();
        sps = new SequenceParams();
        sliceHeader = new TileLayout();
    }

    /**
     * Copies the writer's accumulated bytes into a new unit, then resets the writer for the next
     * unit.
     */
    private NalUnit createNalUnit(final int nalType) {
        final NalUnit nal = new NalUnit();
        nal.bytes = bitWriter.toByteArray();
        bitWriter.reset();
        return nal;
    }

    // -------------------------------------------------------------------------
    // Slice data coding
    // -------------------------------------------------------------------------

    /** Write chroma CBF: ctxIdx = depth + 16. */
    private static void writeCbfChroma(final CabacEncoder bw, int tuDepth, final int cbf) {
        // Depths outside 0 to 3 are only reported on stderr; the bin is still coded with context
        // tuDepth + 16.
        if (tuDepth < 0 || tuDepth > 3) System.err.println("Error cbf chroma flag");
        bw.encodeContextBin(tuDepth + 16, cbf);
    }

    /** Write significance coeff flag: ctxIdx = ctxInc + 65. */
    private static void writeSigCoeffFlag(final CabacEncoder bw, final int ctxInc, final int flag) {
        bw.encodeContextBin(ctxInc + 65, flag);
    }

    /**
     * Write last_sig_coeff prefix using context offset.
     * Luma:   base = offset + 3*(log2-2) + ((log2-1)>>2), shift = (log2+1)>>2
     * Chroma: base = offset + 15, shift = log2-2
     */
    private static void writeLastSigCoeffPos(final CabacEncoder bw,
                                             final int log2Size, final int colourIndex, final int coordinate,
                                             final int ctxIdxOffset) {
        // Prefix values run from 0 to 2·log2Size − 1, and at that maximum the closing 0 bin is
        // left out. Example, luma 8×8 (log2Size 3): base 3, shift 1, so prefix 2 writes 1 and 1 on
        // contexts offset+3, offset+3, then 0 on offset+4.
        final int lastBinIndex = (log2Size << 1) - 1;
        int idBin, offsetY;
        if (colourIndex == 0) {
            idBin = 3 * (log2Size - 2) + ((log2Size - 1) >> 2);
            offsetY = (log2Size + 1) >> 2;
        } else {
            idBin = 15;
            offsetY = log2Size - 2;
        }
        for (int i = 0; i < coordinate; i++) {
            bw.encodeContextBin(ctxIdxOffset + idBin + (i >> offsetY), 1);
        }
        if (coordinate != lastBinIndex) {
            bw.encodeContextBin(ctxIdxOffset + idBin + (coordinate >> offsetY), 0);
        }
    }

    // -------------------------------------------------------------------------
    // Residual block writing
    // -------------------------------------------------------------------------

    private void writeResidualBlock(final CabacEncoder bw, final CodingTree cu,
                                    final BlockNode b, final int log2Size, final int typeIdx) {
        // Codes one transform block: last significant position, then per 4×4 group in reverse scan
        // order the group flag, significance flags, greater-than-one and greater-than-two flags,
        // signs and remaining levels. Only called when the plane's cbf is 1, which quantizeAndCode
        // sets only if some coefficient is non-zero, so the search below always finds a last
        // position.
        int mode;
        final int[] coeff = cu.planes[typeIdx];
        final int blockType = typeIdx;
        // Luma reads the tree's scaleX and chroma its scaleY, the same fields the quadtree writer
        // codes as luma and chroma intra modes.
        if (blockType == 0) {
            mode = chromaScanMode(log2Size, cu.scaleX, blockType, sps.chromaFormat);
        } else {
            mode = chromaScanMode(log2Size, cu.scaleY, blockType, sps.chromaFormat);
        }
        // Scan entries pack the column in the high 16 bits and the row in the low 16 bits; the
        // first table orders 4×4 groups, the second the positions inside one group.
        final int[] scanNonZeroCG = ScanTables.scanOrder(log2Size - 2, mode);
        final int[] scanNonZeroCoeff = ScanTables.scanOrder(2, mode);
        lastPosX = 0;
        lastPosY = 0;
        lastSubPos = 0;
        lastScanPos = 0;

        // Searches backward from the last group and its last position; the first non-zero found is
        // the last significant coefficient in scan order. Coefficients are stored row-major with
        // stride 1 << log2Size.
        int cgRemaining = 1 << ((log2Size - 2) << 1);
        findLast:
        while (cgRemaining-- > 0) {
            final int base_x = (scanNonZeroCG[cgRemaining] >> 16) << 2;
            final int base_y = (scanNonZeroCG[cgRemaining] & 0xFFFF) << 2;
            int k = 16;
            while (k-- > 0) {
                final int sx = base_x + (scanNonZeroCoeff[k] >> 16);
                final int sy = base_y + (scanNonZeroCoeff[k] & 0xFFFF);
                if (coeff[sx + (sy << log2Size)] != 0) {
                    lastPosX = sx;
                    lastPosY = sy;
                    lastScanPos = cgRemaining;
                    lastSubPos = k;
                    break findLast;
                }
            }
        }

        // Swap coordinates for scan mode 2
        int posLastX = lastPosX, posLastY = lastPosY;
        // For scan mode 2 the column and row swap roles before binarization.
        if (mode == 2) {
            final int t = posLastX;
            posLastX = posLastY;
            posLastY = t;
        }

        lastXPrefix = 0;
        lastYPrefix = 0;
        lastXSuffix = 0;
        lastYSuffix = 0;
        lastXBits = 0;
        lastYBits = 0;

        // Values 0 to 3 are a prefix alone; larger ones get a prefix plus fixed-length suffix.
        // Example 5: rem 1 stays below mask 4, prefix (1+1)<<1 = 4, 1 < 2 so suffix 1 in 1 bit.
        // Example 13: rem 9 gives len 2, rem 5, mask 8; prefix 6, then 5 ≥ 4 gives prefix 7 and
        // suffix 1 in 2 bits.
        int v = posLastX;
        if (v <= 3) {
            lastXPrefix = v;
            lastXSuffix = -1;
            lastXBits = 0;
        } else {
            int rem = v - 4;
            int len = 1, mask = 4;
            while (rem >= mask) {
                len++;
                rem -= mask;
                mask <<= 1;
            }
            lastXPrefix = ((len + 1) << 1);
            if (rem >= (mask >> 1)) {
                lastXPrefix |= 1;
                rem -= (mask >> 1);
            }
            lastXSuffix = rem;
            lastXBits = len;
        }

        // Same binarization for the row.
        v = posLastY;
        if (v <= 3) {
            lastYPrefix = v;
            lastYSuffix = -1;
            lastYBits = 0;
        } else {
            int rem = v - 4;
            int len = 1, mask = 4;
            while (rem >= mask) {
                len++;
                rem -= mask;
                mask <<= 1;
            }
            lastYPrefix = ((len + 1) << 1);
            if (rem >= (mask >> 1)) {
                lastYPrefix |= 1;
                rem -= (mask >> 1);
            }
            lastYSuffix = rem;
            lastYBits = len;
        }

        // Write last coefficient position
        writeLastSigCoeffPos(bw, log2Size, blockType, lastXPrefix, 25);
        writeLastSigCoeffPos(bw, log2Size, blockType, lastYPrefix, 43);
        if (posLastX > 3) {
            bw.writeBypassBits(lastXSuffix, lastXBits);
        }
        if (posLastY > 3) {
            bw.writeBypassBits(lastYSuffix, lastYBits);
        }

        // Initialize significance map and context state
        final int ctxWidth = 1 << (log2Size - 2);
        final int groupSize = 1 << log2Size;
        Arrays.fill(significance, 0);
        // firstGreater carries greater-than-one results between groups: it stays between 1 and 3
        // while none is seen and drops to 0 once one is.
        int firstGreater = 1;
        greaterRun = 0;
        lastGreater = 0;
        lastCtxIdx = 0;

        // Main coefficient group loop
        for (int cgIdx = lastScanPos; cgIdx >= 0; cgIdx--) {
            final int cgPosX = scanNonZeroCG[cgIdx] >> 16;
            final int cgPosY = scanNonZeroCG[cgIdx] & 0xFFFF;
            boolean sigCG = false;
            // set when the group flag was coded; cleared once a significant coefficient is written
            int bestLast = 0;
            final int uiLastCoeffInCG = (cgIdx == lastScanPos) ? lastSubPos : 15;
            // A group flag is coded only strictly between group 0 and the last group; both ends
            // count as significant with no flag.
            boolean codeSigCG = ((cgIdx < lastScanPos) && (cgIdx > 0));
            if (codeSigCG) {
                // Checks the group's four rows of four coefficients; base moves down one block row
                // per pass.
                int base = (cgPosX << 2) + (cgPosY << 2) * groupSize;
                find:
                for (int i = 0; i < 4; i++) {
                    if ((coeff[base] | coeff[base + 1] | coeff[base + 2] | coeff[base + 3]) != 0) {
                        sigCG = true;
                        break find;
                    }
                    base += groupSize;
                }
                final int way = significance[cgPosX + cgPosY * ctxWidth];
                // Context increment is 1 if the right or lower neighbour group was significant,
                // else 0; chroma adds 2, on contexts from 61.
                final int ctxSigCG = (way & 1) | (way >> 1);
                final int offset = (blockType > 0) ? (ctxSigCG + 2) : ctxSigCG;
                bw.encodeContextBin(offset + 61, sigCG ? 1 : 0);
                bestLast = 1;
            } else if ((cgIdx == 0) || (cgIdx == lastScanPos)) {
                sigCG = true;
            }
            // code sig
            if (sigCG) {
                // Scanning runs backward, so the groups to the left and above are coded later;
                // marking them here feeds their group-flag and significance contexts.
                if (cgPosX > 0) {
                    significance[cgPosX - 1 + cgPosY * ctxWidth] |= 1;
                }
                if (cgPosY > 0) {
                    significance[cgPosX + (cgPosY - 1) * ctxWidth] |= 2;
                }
            }
            // Scratch is cleared per group; entries fill in descending scan order, index 0 holding
            // the highest position.
            Arrays.fill(coeffLevels, 0);
            Arrays.fill(coeffPositions, 0);
            Arrays.fill(coeffSigns, 0);
            Arrays.fill(coeffFlags, 0);
            Arrays.fill(coeffCounts, 0);
            int numCG = 0;
            if (sigCG) {
                final int posX = cgPosX << 2;
                final int posY = cgPosY << 2;
                final int cgBlkPos = (posX) + (posY << log2Size);

                final int sizeIdx = log2Size - 2;

                final int sigPattern = significance[cgPosX + cgPosY * ctxWidth];
                final int scanSet = (mode == 0) ? 0 : 1;

                final int ctxSet = (blockType == 0) ? 0 : 1;

                // Table picked by block size, luma or chroma, diagonal or other scan, and
                // neighbour pattern, then indexed by the coefficient's block position.
                final byte[] sigCtxTable = CabacTables.ctxIdxTables[sizeIdx][ctxSet][scanSet][sigPattern];

                int ctxSig;

                int idCG = uiLastCoeffInCG;
                // The last coefficient is known non-zero, so it is stored without a flag and its
                // position is skipped.
                if (cgIdx == lastScanPos) {
                    coeffLevels[numCG] = coeff[lastPosX + (lastPosY << log2Size)];
                    coeffFlags[numCG] = 1;
                    coeffPositions[numCG] = lastSubPos;
                    numCG++;
                    idCG--;
                }
                int i = idCG;
                // Positions idCG down to 1 each get a significance flag; any significant one
                // clears bestLast.
                while (i > 0) {
                    final int blkPos = cgBlkPos + (scanNonZeroCoeff[i] >> 16) + ((scanNonZeroCoeff[i] & 0xFFFF) << log2Size);
                    final boolean sigCoeff = coeff[blkPos] != 0;

                    ctxSig = sigCtxTable[blkPos] & 0xFF;
                    writeSigCoeffFlag(bw, ctxSig, sigCoeff ? 1 : 0);
                    if (sigCoeff) {
                        coeffLevels[numCG] = coeff[blkPos];
                        coeffFlags[numCG] = 1;
                        coeffPositions[numCG] = i;
                        numCG++;
                        bestLast = 0;
                    }
                    i--;
                }
                // idCG is −1 only when the last coefficient sits at position 0 of its group.
                // Otherwise position 0 is flagged, unless the group flag was coded as 1 and
                // nothing else was significant: then position 0 must be non-zero and is stored
                // without a flag.
                if (idCG >= 0) {
                    if (bestLast == 0) {
                        final int blkPos = cgBlkPos;
                        final boolean sig = coeff[blkPos] != 0;

                        ctxSig = sigCtxTable[blkPos] & 0xFF;
                        writeSigCoeffFlag(bw, ctxSig, sig ? 1 : 0);
                        if (sig) {
                            coeffLevels[numCG] = coeff[blkPos];
                            coeffFlags[numCG] = 1;
                            coeffPositions[numCG] = 0;
                            numCG++;
                        }
                    } else {
                        coeffLevels[numCG] = coeff[cgBlkPos];
                        coeffFlags[numCG] = 1;
                        coeffPositions[numCG] = 0;
                        numCG++;
                    }
                }
            }
            // code "sigCoeffs" ---------------------------------------------------------------------
            if (numCG != 0) {
                // Levels become magnitudes with a separate sign, each starting at base level 1.
                for (int u = 0; u < numCG; u++) {
                    if (coeffLevels[u] < 0) {
                        coeffLevels[u] = -coeffLevels[u];
                        coeffSigns[u] = 1;
                    } else {
                        coeffSigns[u] = 0;
                    }
                    coeffCounts[u] = 1;
                }
                // Luma groups other than group 0 start at set 2; one more is added when the
                // previously coded group saw a level above 1. firstGreater is then reset for this
                // group.
                final int setBias = (cgIdx != 0 && blockType <= 0) ? 2 : 0;
                final int ctxSet = (setBias + (firstGreater > 0 ? 0 : 1)) & 0xFF;
                firstGreater = 1;
                int lastC1Index = -1;
                // Greater-than-one flags go on at most the first 8 stored coefficients; the rest
                // keep base 1 and always get a remaining level.
                final int numGreaterThan1C1 = (numCG) < (8) ? (numCG) : (8);
                int block = 0;
                while (block < numGreaterThan1C1) {
                    final boolean greaterThan1 = coeffLevels[block] > 1;

                    int ctxIdSet;
                    // Context within the set is 1 for the first coefficient, then 0 once any flag
                    // was 1, otherwise one more than the previous value, capped at 3 below.
                    // Example levels 1, 1, 2, 1 give 1, 2, 3, 0.
                    if (block == 0) {
                        ctxIdSet = 1;
                    } else {
                        ctxIdSet = (greaterRun > 0) ? ((lastGreater == 1) ? 0 : (greaterRun + 1)) : greaterRun;
                    }

                    final int endIdCtxSet = (ctxSet << 2) + (ctxIdSet >= 3 ? 3 : ctxIdSet);
                    // Luma uses offsets 0 to 15 from base 109; chroma, whose set is only 0 or 1,
                    // adds 16.
                    int ctxOffset = blockType > 0 ? (endIdCtxSet + 16) : endIdCtxSet;

                    bw.encodeContextBin(ctxOffset + 109, greaterThan1 ? 1 : 0);
                    greaterRun = ctxIdSet;
                    lastGreater = greaterThan1 ? 1 : 0;
                    lastCtxIdx = ctxSet;
                    if (greaterThan1) {
                        coeffCounts[block]++;
                        firstGreater = 0;
                        if (lastC1Index == -1) {
                            lastC1Index = block;
                        }
                    } else {
                        // A level of exactly 1 is complete, so no remaining level is coded for it;
                        // firstGreater counts such results up to 3.
                        coeffFlags[block] = 0;
                        if (firstGreater < 3 && firstGreater > 0) {
                            firstGreater++;
                        }
                    }
                    block++;
                }
                // Only the first coefficient above 1 gets a greater-than-two flag, on context 133
                // plus the group's set (chroma plus 4); its base becomes 3 when set and its
                // remaining level is coded only then. Other coefficients above 1 keep base 2 and
                // flag 1.
                if (lastC1Index != -1) {
                    final boolean greaterThan2 = coeffLevels[lastC1Index] > 2;

                    int ctxSetG = lastCtxIdx;
                    if (blockType > 0) {
                        ctxSetG += 4;
                    }
                    final int endIdCtxSet = ctxSetG;

                    bw.encodeContextBin(endIdCtxSet + 133, greaterThan2 ? 1 : 0);
                    coeffCounts[lastC1Index] += (greaterThan2 ? 1 : 0);
                    coeffFlags[lastC1Index] = greaterThan2 ? 1 : 0;
                }
                // Each stored coefficient's sign goes out as one bypass bit, in stored order.
                int coeffSigns1 = 0, coeffSigns2 = 0;
                int i = 0;
                while (i < numCG - 1) {
                    coeffSigns1 = coeffSigns[i];
                    bw.writeBypass(coeffSigns1);
                    i++;
                }
                coeffSigns2 = coeffSigns[numCG - 1];
                bw.writeBypass(coeffSigns2);

                // The Rice parameter k starts at 0 in each group. Prefix o >> k is truncated at 4,
                // with k suffix bits when not escaped. Example k 0, level 3, base 2: codeNumber 1,
                // prefix 1, no suffix bits.
                int uiGoRiceParam = 0;
                int k = 0;
                while (k < numCG) {
                    final int baseLevel = coeffCounts[k];
                    if (coeffFlags[k] != 0) {
                        final int codeNumber = coeffLevels[k] - baseLevel;
                        final int escapeCoeff = 4 << uiGoRiceParam;
                        final int o = codeNumber < escapeCoeff ? codeNumber : escapeCoeff;
                        final int prefixLength = o >> uiGoRiceParam;
                        bw.encodeTruncatedUnary(prefixLength, 4);
                        if (escapeCoeff > o) {
                            final int mask = (1 << uiGoRiceParam) - 1;
                            bw.writeBypassBits(o & mask, uiGoRiceParam);
                        }
                        if (prefixLength == 4) {
                            // At prefix 4 the excess over 4 << k follows as Exp-Golomb of order
                            // k+1. Example k 0, level 6, base 1: codeNumber 5, excess 1; length 1
                            // gives q2 0 and r2 1, so a 0 bit, no prefix bits, then 1 in 1 bit.
                            int codeNumber1 = codeNumber - escapeCoeff;
                            int baseLevelEG = 0;
                            int uiMaxVlc = 1;
                            int prefixLength0 = 0;
                            int q2 = codeNumber1;
                            final int length = uiGoRiceParam + 1;
                            q2 = codeNumber1 >> length;
                            final int r2 = codeNumber1 - (q2 << length);
                            // Each 1 bit covers a range twice the last (1, 2, 4, …); the leftover
                            // q2 − baseLevelEG is written in prefixLength0 bits.
                            while (q2 >= (baseLevelEG + uiMaxVlc)) {
                                bw.writeBypass(1);
                                baseLevelEG += uiMaxVlc;
                                uiMaxVlc <<= 1;
                                prefixLength0++;
                            }
                            bw.writeBypass(0);
                            bw.writeBypassBits(q2 - baseLevelEG, prefixLength0);
                            bw.writeBypassBits(r2, length);
                        }
                        // k rises by one when the full level exceeds 3 << k, up to 4; level 6 at k
                        // 0 makes it 1.
                        if ((baseLevel + codeNumber) > ((3 * (1 << uiGoRiceParam)))) {
                            int uiThreshold = 3 << uiGoRiceParam;
                            if ((baseLevel + codeNumber) > uiThreshold && (++uiGoRiceParam) > 4) {
                                uiGoRiceParam = 4;
                            }
                        }
                    }
                    k++;
                }
            }
        }
        // The plane is released through the tree once all its syntax is written.
        cu.freePlane(blockType);
    }

    private void writeTransformTree(final CabacEncoder bw, final CodingTree cu,
                                    final BlockNode block, int x0, int y0, int xBase, int yBase, int log2Size,
                                    int transformDepth, int trdepth, final int maxTrDepth, final int intraSplit,
                                    boolean enabled) {
        // The split bin is coded only when log2Size is above sps.maxTbDepth and not above
        // sps.maxTbDepthTotal, depth is below maxTrDepth, and not at depth 0 of an intra split;
        // its value is cu.split and its context 20 + (5 − log2Size), so sizes 32, 16, 8 use 20,
        // 21, 22.
        if ((log2Size <= sps.maxTbDepthTotal) && (log2Size > (sps.maxTbDepth)) && (transformDepth < maxTrDepth) && (intraSplit == 0 || transformDepth != 0)) {
            boolean split = cu.split;
            int splitFlag = split ? 1 : 0;
            int splitCtx = 5 - log2Size;
            if (splitCtx < 0 || splitCtx > 2) System.err.println("Error split transform flag");
            bw.encodeContextBin(splitCtx + 20, splitFlag);
        }
        // Chroma cbfs are coded above 4×4 or for chromaFormat 3; below depth 0 only when the
        // parent's matching cbf is 1. The depth test comes first, so the parent is never read at
        // the root.
        if (log2Size > 2 || sps.chromaFormat == 3) {
            // Y Cb Cr
            if (transformDepth == 0 || cu.parent.cbfFlags[1] != 0) {
                writeCbfChroma(bw, transformDepth, cu.cbfFlags[1]);
            }
            if (transformDepth == 0 || cu.parent.cbfFlags[2] != 0) {
                writeCbfChroma(bw, transformDepth, cu.cbfFlags[2]);
            }
        }

        // Children go in z-order (top-left, top-right, bottom-left, bottom-right); trdepth carries
        // the child index so the fourth 4×4 child can carry chroma.
        if (cu.split) {
            final int x1 = x0 + (1 << (log2Size - 1));
            final int y1 = y0 + (1 << (log2Size - 1));
            writeTransformTree(bw, cu.children[0], block, x0, y0, x0, y0, log2Size - 1, transformDepth + 1, 0, maxTrDepth, intraSplit, true);
            writeTransformTree(bw, cu.children[1], block, x1, y0, x0, y0, log2Size - 1, transformDepth + 1, 1, maxTrDepth, intraSplit, true);
            writeTransformTree(bw, cu.children[2], block, x0, y1, x0, y0, log2Size - 1, transformDepth + 1, 2, maxTrDepth, intraSplit, true);
            writeTransformTree(bw, cu.children[3], block, x1, y1, x0, y0, log2Size - 1, transformDepth + 1, 3, maxTrDepth, intraSplit, true);
            return;
        }
        // Luma cbf uses context 15 at depth 0 and 14 below it.
        final int ctxInc = (transformDepth == 0 ? 1 : 0);
        final int ctxOffset = 14;
        final int ctxIdx = ctxOffset + ctxInc;
        bw.encodeContextBin(ctxIdx, cu.cbfFlags[0]);
        // Residuals follow in luma, Cb, Cr order for planes with cbf 1, with the same size cases
        // as encodeCodingUnit: full size for chromaIdc 3, half size above 4×4, and for 4×4 only
        // the child with index 3 codes 4×4 chroma.
        if (cu.cbfFlags[0] != 0 || cu.cbfFlags[1] != 0 || cu.cbfFlags[2] != 0) {
            if (cu.cbfFlags[0] != 0) writeResidualBlock(bw, cu, block, log2Size, 0);
            if (sps.chromaIdc == 3) {
                if (cu.cbfFlags[1] != 0) writeResidualBlock(bw, cu, block, log2Size, 1);
                if (cu.cbfFlags[2] != 0) writeResidualBlock(bw, cu, block, log2Size, 2);
            } else if (log2Size > 2) {
                if (cu.cbfFlags[1] != 0) writeResidualBlock(bw, cu, block, log2Size - 1, 1);
                if (cu.cbfFlags[2] != 0) writeResidualBlock(bw, cu, block, log2Size - 1, 2);
            } else if (trdepth == 3) {
                if (cu.cbfFlags[1] != 0) writeResidualBlock(bw, cu, block, log2Size, 1);
                if (cu.cbfFlags[2] != 0) writeResidualBlock(bw, cu, block, log2Size, 2);
            }
        }
    }

    private int chooseSplitMode(final int x, final int y, final int log2Size) {
        // Returns 2 when the block lies wholly inside the picture and exceeds sps.log2MinTb (a
        // split bin is coded), 1 when it crosses the right or bottom edge and exceeds the minimum
        // (split implied), else 0. Example: width 100, 32-pixel block at x 96 gives 128 > 100, so
        // 1.
        int split = 0;
        if ((x + (1 << log2Size) <= sps.picWidth) && (y + (1 << log2Size) <= sps.picHeight) && log2Size > sps.log2MinTb) {
            split = 2;
        } else {
            split = log2Size > sps.log2MinTb ? 1 : 0;
        }
        return split;
    }

    // -------------------------------------------------------------------------
    // CU recursion
    // -------------------------------------------------------------------------

    private void writeCodingQuadtree(final CabacEncoder bw, final BlockNode block,
                                     final int x0, final int y0, final int log2Size,
                                     final int depth, final boolean decode) {
        // Only mode 2 codes a split bin, valued by the node's isSplit; mode 1 keeps qtSplit at 1,
        // a split with no bin, and 0 means a leaf.
        int qtSplit = chooseSplitMode(x0, y0, log2Size);
        if (qtSplit == 2) {
            qtSplit = block.isSplit ? 1 : 0;
            boolean am = sourceImage.isSameSegment(x0, y0, x0 - 1, y0);
            boolean bm = sourceImage.isSameSegment(x0, y0, x0, y0 - 1);
            // The increment counts left and above neighbours in the same segment whose grid node
            // has flags (quadtree depth) greater than this depth, so contexts 2 to 4 are used.
            int c1 = 0;
            int c2 = 0;
            if (am) {
                BlockNode e1 = blockGrid.getNode(x0 - 1, y0);
                if ((e1.flags) > depth) c1 = 1;
            }
            if (bm) {
                BlockNode e1 = blockGrid.getNode(x0, y0 - 1);
                if ((e1.flags) > depth) c2 = 1;
            }
            int ctxInc = c1 + c2;
            bw.encodeContextBin(ctxInc + 2, qtSplit);
        }
        if (qtSplit != 0) {
            final int halfSize = 1 << (log2Size - 1);
            final int x1 = x0 + halfSize;
            final int y1 = y0 + halfSize;
            // Children starting outside the picture are skipped, matching splitBlock, which does
            // not create them.
            writeCodingQuadtree(bw, block.children[0], x0, y0, log2Size - 1, depth + 1, decode);
            if (x1 < sps.picWidth) {
                writeCodingQuadtree(bw, block.children[1], x1, y0, log2Size - 1, depth + 1, decode);
            }
            if (y1 < sps.picHeight) {
                writeCodingQuadtree(bw, block.children[2], x0, y1, log2Size - 1, depth + 1, decode);
            }
            if (x1 < sps.picWidth && y1 < sps.picHeight) {
                writeCodingQuadtree(bw, block.children[3], x1, y1, log2Size - 1, depth + 1, decode);
            }
        } else {
            // Slice types other than 2 get a 0 flag on context 5 and a 1 flag on context 149
            // before the intra syntax; slice type 2 writes neither.
            if (pps.sliceType != 2) {
                int ctxInc = 0;
                short lx = block.x;
                short ly = block.y;
                boolean amf = sourceImage.isSameSegment(lx, ly, lx - 1, ly);
                boolean bmf = sourceImage.isSameSegment(lx, ly, lx, ly - 1);
                if (amf) {
                    BlockNode e1 = blockGrid.getNode(lx - 1, ly);
                }
                if (bmf) {
                    BlockNode e1 = blockGrid.getNode(lx, ly - 1);
                }
                bw.encodeContextBin(5, (ctxInc != 0 ? 1 : 0));
            }

            if ((pps.sliceType != 2)) {
                bw.encodeContextBin(149, (0 == 0 ? 1 : 0));
            }
            // At the minimum size, bin 1 on context 8 is written, the value for intraPartSize 0.
            if (log2Size == sps.log2MinTb) {
                int intraPartSize = 0;
                int interPartSize = 0;
                if (interPartSize == 0) {// Intra
                    if (log2Size == sps.log2MinTb) bw.encodeContextBin(8, (intraPartSize == 0 ? 1 : 0));
                } else {
                    System.out.println("######interpart mode should not be called");
                }
            }
            // INTRA:
            final boolean ctxLeft = sourceImage.isSameSegment(x0, y0, x0 - 1, y0);
            final boolean ctxAbove = sourceImage.isSameSegment(x0, y0, x0, y0 - 1);
            final byte candidateCount = 3;
            int[] available = new int[candidateCount];
            // Three most-probable luma modes come from the left and above neighbours; preds
            // becomes the index of the block's luma mode (tree's scaleX) among them, or −1.
            IntraPredictor.deriveMostProbableModes(available, x0, y0, ctxLeft, ctxAbove, blockGrid, sps);
            int preds = -1;

            byte lumaMode = block.tree.scaleX;
            int k = 0;
            while (k < 3) {
                if (available[k] == lumaMode) {
                    preds = k;
                    break;
                }
                k++;
            }

            // sort candidate intra prediction directions
            if (available[0] > available[1]) {
                final int tmp = available[0];
                available[0] = available[1];
                available[1] = tmp;
            }
            if (available[0] > available[2]) {
                final int tmp = available[0];
                available[0] = available[2];
                available[2] = tmp;
            }
            if (available[1] > available[2]) {
                final int tmp = available[1];
                available[1] = available[2];
                available[2] = tmp;
            }
            // For a mode outside the list, subtracts one per candidate not above it, checking
            // largest first. Example candidates 0, 1, 26 and mode 10: 26 skipped, then 9, then 8,
            // so 8 is sent in 5 bypass bits.
            int j = 0;
            int n = candidateCount;
            int m = lumaMode;
            while (j < n) {
                if (m >= available[n - j - 1]) m--;
                j++;
            }
            // A negative code marks a remaining mode: residual is −m−1, turned back into m by
            // −mpmCode−1 when written.
            int residual = -m - 1;
            int mpmCode = preds >= 0 ? preds : residual;

            int mpmFlag = mpmCode >= 0 ? 1 : 0;
            // The MPM flag uses context 12; an MPM index is truncated unary with a maximum of 2.
            bw.encodeContextBin(12, mpmFlag);
            if (mpmCode >= 0) {// MPM list
                if (mpmCode > 2) System.out.println("######Error intra mpm or rem");
                bw.encodeTruncatedUnary(mpmCode, 2);
            } else {
                bw.writeBypassBits(-mpmCode - 1, 5);
            }

            final byte candidateMode = 4;

            final int chromaMode = block.tree.scaleY;
            final byte lumaPredMode = block.tree.scaleX;
            int chromaIdx;

            // A chroma mode equal to luma is sent as index 4, one 0 bin on context 13. Otherwise
            // mode 34 is replaced by the luma mode and mapped 0→0, 26→1, 10→2, 1 or anything
            // else→3, sent as bin 1 then 2 bypass bits. Example luma 10, chroma 26: index 1.
            if (lumaPredMode == chromaMode) {
                chromaIdx = candidateMode;
            } else {
                int predMode = chromaMode;
                if (chromaMode == 34) {
                    predMode = lumaPredMode;
                }
                switch (predMode) {
                    case 0:
                        chromaIdx = 0;
                        break;
                    case 1:
                        chromaIdx = 3;
                        break;
                    case 10:
                        chromaIdx = 2;
                        break;
                    case 26:
                        chromaIdx = 1;
                        break;
                    default:
                        chromaIdx = 3;
                        break;
                }
            }
            if (chromaIdx == candidateMode) {// DM_CHROMA_IDX
                bw.encodeContextBin(13, 0);
            } else {
                if (chromaIdx > candidateMode) System.err.println("Error intra chroma pred mode");
                bw.encodeContextBin(13, 1);
                bw.writeBypassBits(chromaIdx, 2);
            }
            // sps.saoEnabled, set to 3 in encodeImage, serves as the maximum transform depth; the
            // tree starts at depth 0 with no intra split.
            int maxTrDepth = sps.saoEnabled;
            writeTransformTree(bw, block.tree, block, x0, y0, x0, y0, log2Size, 0, 0, maxTrDepth, 0, true);
        }
    }

    private void writeCodingUnit(final CabacEncoder bw, final BlockNode qnt, int x, int y) {
        // Converts CTB indices to pixels: with log2TbRange 5, index (2,1) starts at (64,32).
        final int log2Size = sps.log2TbRange;
        int x0 = x << log2Size, y0 = y << log2Size;
        writeCodingQuadtree(bw, qnt, x0, y0, log2Size, 0, true);
    }

    /**
     * Determine scan mode based on log2Size, intra mode, and colour index.
     *
     * @param log2Size   Transform/block size to be used for encoding/decoding
     * @param intraMode  Intra prediction mode
     * @param colorIndex Colour index (0 for luma, otherwise chroma)
     * @param chromaId   chroma format
     * @return Scan mode index (0, 1 or 2)
     */
    private static int chromaScanMode(final int log2Size, final int intraMode, final int colorIndex,
                                      final int chromaId) {
        // Non-diagonal scans apply only to 4×4 blocks, or 8×8 blocks of luma or chromaId 3; modes
        // 6–14 give 2, 22–30 give 1, others 0. Example mode 10 gives 2 at 4×4 but 0 at 16×16.
        int scanIdx = 0;
        if (log2Size == 2 || (log2Size == 3 && (colorIndex == 0 || chromaId == 3))) {
            if (intraMode >= 6 && intraMode <= 14) scanIdx = 2;// HOR
            else if (intraMode >= 22 && intraMode <= 30) scanIdx = 1;// VER
        }
        return scanIdx;
    }

    private void encodePicture(final FrameEncoder src) {
        // Set before any block is created; createBlock copies it into each CTB root node's count.
        qp = 0;
        // Contexts come from the init type chosen in encodeImage and are attached to the writer
        // before any slice-data bin.
        tables.initAllContexts(pps.initType, pps.saoMode);
        bitWriter.setContexts(tables);
        final int log2Size = sps.log2TbRange;
        // For each CTB in raster order the whole block tree is built and its residuals computed
        // first, then its syntax written; the terminate bin is 1 only after the last CTB.
        for (int block_y = 0; block_y < sps.heightInCtb; block_y++) {
            for (int block_x = 0; block_x < sps.widthInCtb; block_x++) {
                src.setBlockValue(block_x, block_y, pps.blockValue);
                BlockNode qnt = createBlock(block_x << log2Size, block_y << log2Size);
                writeCodingUnit(bitWriter, qnt, block_x, block_y);
                boolean last = (block_y == sps.heightInCtb - 1) && (block_x == sps.widthInCtb - 1);
                bitWriter.encodeTerminate(last ? 1 : 0);
            }
        }
        bitWriter.flush();
    }

    /**
     * The root's depth holds the log2 CTB size and flags the quadtree depth 0; it is registered in
     * the grid at its pixel origin before its subtree is built.
     */
    private BlockNode createBlock(final int x, final int y) {
        BlockNode block = new BlockNode();
        block.depth = (byte) sps.log2TbRange;
        block.flags = 0;
        block.x = (short) x;
        block.y = (short) y;
        blockGrid.setNode(x, y, block);
        block.count = qp;
        buildBlockTree(block);
        return block;
    }

    private BlockNode buildBlockTree(final BlockNode block) {
        // Any non-zero mode splits, so every node larger than sps.log2MinTb is split whether or
        // not it fits, and leaves stop at that size; mode 0 goes to leaf encoding.
        int q = chooseSplitMode(block.x, block.y, block.depth);
        boolean _l = q != 0;
        boolean _g = q != 1;
        if (_l) return splitBlock(block);
        else if (_g) return processBlock(block);
        return null;
    }

    /**
     * Children are made in z-order at half size with flags one above the parent; those whose
     * origin lies outside the source picture stay null.
     */
    private BlockNode splitBlock(final BlockNode block) {
        final int picWidth = sourceImage.width;
        final int picHeight = sourceImage.height;

        block.isSplit = true;
        block.children = new BlockNode[4];
        for (int i = 0; i < 4; i++) {
            int childX = block.x + ((i & 1) << (block.depth - 1));
            int childY = block.y + ((i >> 1) << (block.depth - 1));
            if (childX < picWidth && childY < picHeight) {
                final BlockNode child = block.children[i] = new BlockNode();
                child.depth = (byte) (block.depth - 1);
                child.flags = (byte) (block.flags + 1);
                child.x = (short) childX;
                child.y = (short) childY;
                buildBlockTree(child);
            }
        }
        return block;
    }

    private BlockNode processBlock(final BlockNode block) {
        return encodeLeafBlock(block);
    }

    /**
     * Builds a coding tree for the leaf and stores it in block.tree, which the quadtree writer
     * reads for modes, cbfs and coefficient planes.
     */
    private BlockNode encodeLeafBlock(final BlockNode block) {
        final byte log2Size = block.depth;
        final short x = block.x;
        final short y = block.y;
        block.mode = 0;
        sourceImage.lookupCell(x, y, 0);
        int splitFlag = sps.saoEnabled;
        CodingTree cu = new CodingTree(x, y, log2Size, block);
        block.tree = prepareCodingUnit(sourceImage, cu, 0, splitFlag, 0);
        return block;
    }

    private CodingTree prepareCodingUnit(final FrameEncoder srcCtx, CodingTree cu, int dDepth,
                                         int splitFlag, int intraSplit) {
        BlockNode block = cu.treeNode;
        byte log2Size = cu.log2Size;
        // bLeaf holds with no intra split and log2Size not above sps.maxTbDepthTotal; such nodes
        // are predicted and coded directly. Otherwise a node above 4×4 and above sps.maxTbDepth
        // with a positive split argument is divided, and anything else yields null.
        boolean bSubdiv = (log2Size > (2) && (splitFlag > 0)) && log2Size > sps.maxTbDepth;
        boolean bLeaf = true;
        bLeaf = !(intraSplit != 0);
        bLeaf = bLeaf && !(log2Size > sps.maxTbDepthTotal);
        if (bLeaf) {
            encodeChromaPlanes(cu, srcCtx, cu.mode);
            return encodeCodingUnit(srcCtx, cu);
        } else if (bSubdiv) {
            return splitCodingUnit(srcCtx, cu, block);
        }
        return null;
    }

    private CodingTree splitCodingUnit(final FrameEncoder srcCtx, CodingTree cu,
                                       BlockNode block) {
        final byte log2Size = cu.log2Size;
        final short x = cu.x;
        final short y = cu.y;
        // Children inherit both intra modes, add 1 to flags, link to the parent and store their
        // index 0–3 in mode, which decides where 4×4 chroma is coded; mergeCbf combines the
        // children's cbfs after all four are coded.
        cu.split = true;
        for (int i = 0; i < 4; i++) {
            CodingTree childCuTx;
            int xPosC = x + ((i & 1) << (log2Size - 1));
            int yPosC = y + ((i >> 1) << (log2Size - 1));
            childCuTx = new CodingTree(xPosC, yPosC, (byte) (log2Size - 1), block);
            childCuTx.scaleX = cu.scaleX;
            childCuTx.scaleY = cu.scaleY;
            childCuTx.flags = (byte) (cu.flags + 1);
            childCuTx.parent = cu;
            childCuTx.mode = (byte) i;
            cu.children[i] = childCuTx;
            cu.children[i] = encodeCodingUnit(srcCtx, childCuTx);
        }
        cu.mergeCbf();
        return cu;
    }

    /**
     * Sets the node's tree, then transforms and quantizes luma and chroma with the same size cases
     * writeTransformTree uses when writing, so each cbf set here belongs to a plane that is later
     * written.
     */
    private CodingTree encodeCodingUnit(final FrameEncoder srcCtx, CodingTree cu) {
        BlockNode block = cu.treeNode;
        block.tree = cu;
        byte log2Size = cu.log2Size;
        quantizeAndCode(cu, log2Size, block, 0);
        if (sps.chromaIdc == 3) {
            quantizeAndCode(cu, log2Size, block, 1);
            quantizeAndCode(cu, log2Size, block, 2);
        } else if (log2Size > 2) {
            quantizeAndCode(cu, log2Size - 1, block, 1);
            quantizeAndCode(cu, log2Size - 1, block, 2);
        } else if (cu.mode == 3) {
            quantizeAndCode(cu, log2Size, block, 1);
            quantizeAndCode(cu, log2Size, block, 2);
        }
        return cu;
    }

    /**
     * Forms residuals for luma at the block position, then chroma: full size for chromaIdc 3,
     * otherwise half size at positions divided by chromaShiftX and chromaShiftY. Example: 16×16 at
     * (32,16) with both divisors 2 gives 8×8 chroma at (16,8). For 4×4 luma only index 3 builds
     * 4×4 chroma, at the parent's origin.
     */
    private void encodeChromaPlanes(final CodingTree cu, final FrameEncoder srcCtx,
                                    final int index) {
        encodePlaneBlock(cu, srcCtx, 0, cu.x, cu.y, cu.log2Size);//luma
        if (sps.chromaIdc == 3) {
            encodePlaneBlock(cu, srcCtx, 1, cu.x, cu.y, cu.log2Size);// Cb
            encodePlaneBlock(cu, srcCtx, 2, cu.x, cu.y, cu.log2Size);// Cr
        } else if (cu.log2Size > 2) {
            final int xChroma = cu.x / sps.chromaShiftX;
            final int yChroma = cu.y / sps.chromaShiftY;
            final int log2l = cu.log2Size - 1;
            encodePlaneBlock(cu, srcCtx, 1, xChroma, yChroma, log2l);// Cb
            encodePlaneBlock(cu, srcCtx, 2, xChroma, yChroma, log2l);// Cr
        } else {
            if (index == 3) {
                final int xChroma = cu.parent.x / sps.chromaShiftX;
                final int yChroma = cu.parent.y / sps.chromaShiftY;
                final byte log2Size = cu.log2Size;
                encodePlaneBlock(cu, srcCtx, 1, xChroma, yChroma, log2Size);// Cb
                encodePlaneBlock(cu, srcCtx, 2, xChroma, yChroma, log2Size);// Cr
            }
        }
    }

    private void encodePlaneBlock(final CodingTree cu, final FrameEncoder srcCtx,
                                  final int chan, final int x, final int y,
                                  final int log2Size) {
        // Prediction fills the new plane, then subtractPrediction overwrites it in place with
        // source minus prediction; the source offset is row y times the plane stride plus x.
        final int size = 1 << log2Size;
        cu.allocatePlane(chan, size);
        neighbourContext.predictIntra(sourceImage, sps, sliceHeader, cu, cu.planes[chan], blockGrid, chan);
        final int[] coeffs = cu.planes[chan];
        subtractPrediction(coeffs, size, srcCtx.planes[chan], srcCtx.getStride(chan), srcCtx.getStride(chan) * y + x, size, size);
    }

    private static void subtractPrediction(final int[] coeffs, final int coeffStride,
                                           final byte[] src, final int srcStride, final int srcOffset,
                                           final int predStride, final int size) {
        // Works in place: each element is read at row·predStride+col and written at
        // row·coeffStride+col; with equal strides, as from encodePlaneBlock, each value is read
        // before its slot is overwritten.
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                coeffs[row * coeffStride + col] = (src[srcOffset + row * srcStride + col]) - (coeffs[row * predStride + col]);
            }
        }
    }

    private void quantizeAndCode(final CodingTree cu, final int log2Size,
                                 final BlockNode block, final int tuID) {
        // Transforms the residual in place, same array in and out: 4×4 luma through
        // Transform.bypass with its own buffer, other sizes through Transform.forward with a
        // buffer matched to size (4×4 chroma uses buffer4x4), then quantizes in place with the
        // node's count.
        final int size = 1 << log2Size;
        final int[] coeffs = cu.planes[tuID];
        // 4x4 luma blocks take the separate transform path
        final int useBypass = (tuID == 0 && log2Size == 2) ? 1 : 0;
        if (coeffs != null) {
            if (useBypass == 1)
                Transform.bypass(cu.planes[tuID], coeffs, size, losslessBuffer4x4);
            else {
                int[] buff = buffer4x4;
                switch (size) {
                    case 8:
                        buff = buffer8x8;
                        break;
                    case 16:
                        buff = buffer16x16;
                        break;
                    case 32:
                        buff = buffer32x32;
                        break;
                    default:
                        break;
                }
                Transform.forward(cu.planes[tuID], coeffs, size, buff);
            }
        }
        Transform.quantize(cu.planes[tuID], cu.planes[tuID], log2Size, block.count, true);
        // cbf is 1 when any of the size² quantized values is non-zero, stopping at the first;
        // writeTransformTree codes residuals only for planes with cbf 1, which the last-position
        // search relies on.
        boolean notEmpty = false;
        final int total = 1 << (log2Size << 1);
        int i = 0;
        while (i < total && !notEmpty) {
            notEmpty = cu.planes[tuID][i] != 0;
            i++;
        }
        cu.cbfFlags[tuID] = notEmpty ? 1 : 0;
    }
}
