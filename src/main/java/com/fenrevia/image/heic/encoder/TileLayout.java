/*
 * Splits the CTB grid into tile columns and rows and derives several lookup tables from that
 * split. These are the raster-to-tile-scan order and its inverse, the tile id of each CTB, and a
 * z-order index for each sub-CTB unit. The class also holds slice and picture flags, which reset
 * restores and writeTo emits. computeLayout must run after SequenceParams.computeDerived, because
 * it reads the CTB and scaled counts; FrameEncoder.isSameSegment reads tileIdMap afterwards.
 */
package com.fenrevia.image.heic.encoder;

final class TileLayout {
    /**
     * The per-tile arrays are sized for one column and one row, so colCount and rowCount must stay
     * 1 while these arrays are in use.
     */
    private int[] colWidths = new int[1];
    private int[] rowHeights = new int[1];
    private int[] colStarts = new int[2];
    private int[] rowStarts = new int[2];
    private int[] ctbToScan;
    private int[] scanToCtb;
    private int[] ctbToTile;
    int[] blockIndexMap;
    int[] tileIdMap;
    byte tileMode;
    private int colCount = 1;
    private int rowCount = 1;
    private byte uniformSpacing = 1;
    private byte loopFilterAcrossTiles = 1;
    int sliceCount = 0;
    private byte uniformFlag;
    byte sliceMode;
    int sliceAddress;
    private byte dependentFlag;
    byte entryMode;
    byte entryPoints;
    private byte offsetLenFlag;
    private byte offsetLen;
    byte filterFlag;
    private byte sliceDeblock;
    private byte sliceLoopFilter;
    private byte saoLuma;
    private byte saoChroma;
    private byte deblockOverride;
    private int betaOffset;
    private int tcOffset;
    private int numRefIdxL0 = 1;
    private int numRefIdxL1 = 1;
    byte cabacInitFlag;
    private int maxNumMerge;
    private int qpDelta;
    byte cuQpDeltaEnabled;
    private int sliceQp;
    byte chromaQpOffset = 1;
    byte cbQpOffset;
    byte crQpOffset;
    byte transformSkip;
    private int saoOffsetBits;
    private int extensionBits;
    private int log2Parallel = 2;
    private byte signHidden;
    private int maxTransformSkip = 2;

    final void computeLayout(final SequenceParams seq) {
        // Uniform spacing places boundary i at floor(total * i / count). For example, 10 CTB
        // columns split three ways give boundaries 0, 3, 6 and 10, and widths 3, 3 and 4.
        if (uniformSpacing != 0) {
            final int[] colBounds = new int[colCount + 1];
            for (int i = 0; i <= colCount; i++) {
                colBounds[i] = (seq.widthInCtb * i) / colCount;
            }
            for (int i = 0; i < colCount; i++) {
                colWidths[i] = colBounds[i + 1] - colBounds[i];
            }

            final int[] rowBounds = new int[rowCount + 1];
            for (int i = 0; i <= rowCount; i++) {
                rowBounds[i] = (seq.heightInCtb * i) / rowCount;
            }
            for (int i = 0; i < rowCount; i++) {
                rowHeights[i] = rowBounds[i + 1] - rowBounds[i];
            }
        }

        // Prefix sums turn the widths into start columns, so colStarts[colCount] equals the
        // picture width in CTBs.
        colStarts[0] = 0;
        for (int c = 0; c < colCount; c++) {
            colStarts[c + 1] = colStarts[c] + colWidths[c];
        }

        rowStarts[0] = 0;
        for (int r = 0; r < rowCount; r++) {
            rowStarts[r + 1] = rowStarts[r] + rowHeights[r];
        }

        ctbToScan = new int[seq.ctbCount];
        scanToCtb = new int[seq.ctbCount];
        ctbToTile = new int[seq.ctbCount];
        tileIdMap = new int[seq.ctbCount];
        blockIndexMap = new int[seq.scaledCount];

        for (int i = 0; i < seq.ctbCount; i++) {
            final int x = i % seq.widthInCtb;
            final int y = i / seq.widthInCtb;

            int tileCol = -1;
            int tileRow = -1;

            // The tile is the last column or row whose start is at or before the CTB.
            for (int c = 0; c < colCount; c++) {
                if (x >= colStarts[c]) {
                    tileCol = c;
                }
            }
            for (int r = 0; r < rowCount; r++) {
                if (y >= rowStarts[r]) {
                    tileRow = r;
                }
            }

            // The scan position counts all CTBs in tile rows above, then the tiles to the left in
            // the same tile row, then the raster offset inside the tile. With 4 CTB columns split
            // into two tiles of 2 and one row 2 high, CTB (3,1) gives 4 + 1 * 2 + 1 = 7 and CTB
            // (1,1) gives 0 + 2 + 1 = 3.
            ctbToScan[i] = 0;
            for (int c = 0; c < tileCol; c++) {
                ctbToScan[i] += colWidths[c] * rowHeights[tileRow];
            }
            for (int r = 0; r < tileRow; r++) {
                ctbToScan[i] += seq.widthInCtb * rowHeights[r];
            }
            ctbToScan[i] += (y - rowStarts[tileRow]) * colWidths[tileCol];
            ctbToScan[i] += x - colStarts[tileCol];

            scanToCtb[ctbToScan[i]] = i;
        }

        // Tiles are numbered in raster order. ctbToTile is indexed by scan position, while
        // tileIdMap is indexed by raster CTB index.
        int tileIndex = 0;
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < colCount; c++) {
                for (int py = rowStarts[r]; py < rowStarts[r + 1]; py++) {
                    for (int px = colStarts[c]; px < colStarts[c + 1]; px++) {
                        ctbToTile[ctbToScan[py * seq.widthInCtb + px]] = tileIndex;
                        tileIdMap[py * seq.widthInCtb + px] = tileIndex;
                    }
                }
                tileIndex++;
            }
        }

        for (int y = 0; y < seq.scaledRows; y++) {
            for (int x = 0; x < seq.scaledCols; x++) {
                // A unit coordinate shifted left by maxTbDepth gives the sample position, and
                // shifting that right by log2TbRange gives the CTB coordinate. With the defaults,
                // unit 1 maps to sample 8 and then to CTB 0.
                final int ctbX = (x << seq.maxTbDepth) >> seq.log2TbRange;
                final int ctbY = (y << seq.maxTbDepth) >> seq.log2TbRange;

                final int ctbIdx = seq.widthInCtb * ctbY + ctbX;
                // Each CTB owns 4^(log2TbRange - maxTbDepth) consecutive indices, starting at its
                // scan position times that count.
                blockIndexMap[x + y * seq.scaledCols] = ctbToScan[ctbIdx] << ((seq.log2TbRange - seq.maxTbDepth) << 1);

                int depthOffset = 0;
                // Interleaving the coordinate bits gives z-order, where x bit d adds 4^d and y bit
                // d adds 2 * 4^d. In a CTB split 2 x 2, units (0,0), (1,0), (0,1) and (1,1) get
                // offsets 0, 1, 2 and 3.
                for (int d = 0; d < seq.log2TbRange - seq.maxTbDepth; d++) {
                    final int bx = 1 << d;
                    if ((bx & x) != 0) {
                        depthOffset += bx * bx;
                    }
                    if ((bx & y) != 0) {
                        depthOffset += (1 << d) * (1 << d) * 2;
                    }
                }

                blockIndexMap[x + y * seq.scaledCols] += depthOffset;
            }
        }
    }

    /**
     * loopFilterAcrossTiles and chromaQpOffset end at 0 here, although their field initialisers
     * are 1, so a reset instance differs from a new one.
     */
    final void reset() {
        betaOffset = 0;
        tcOffset = 0;
        uniformFlag = 0;
        filterFlag = 0;
        dependentFlag = 0;
        numRefIdxL0 = 1;
        numRefIdxL1 = 1;
        sliceCount = 0;
        cabacInitFlag = 0;
        sliceDeblock = 0;
        sliceLoopFilter = 0;
        sliceQp = 0;
        maxNumMerge = 0;
        qpDelta = 0;
        cuQpDeltaEnabled = 0;
        saoChroma = 0;
        deblockOverride = 0;
        sliceMode = 0;
        saoLuma = 0;
        entryMode = 0;
        tileMode = 0;
        colCount = 1;
        rowCount = 1;
        uniformSpacing = 1;
        loopFilterAcrossTiles = 0;
        chromaQpOffset = 0;
        cbQpOffset = 0;
        crQpOffset = 0;
        transformSkip = 0;
        saoOffsetBits = 0;
        extensionBits = 0;
        offsetLenFlag = 0;
        offsetLen = 0;
        log2Parallel = 2;
        sliceAddress = 0;
        entryPoints = 0;
        signHidden = 0;
    }

    /**
     * Only the reference index counts, chromaQpOffset and log2Parallel come from fields;
     * everything else written here is a constant. Both reference counts must be at least 1 and
     * log2Parallel at least 2 for the unsigned codes to receive non-negative values.
     */
    final void writeTo(CabacEncoder writer) {
        writer.writeUe(0);
        writer.writeUe(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeBits(0, 3);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeUe(numRefIdxL0 - 1);
        writer.writeUe(numRefIdxL1 - 1);
        writer.writeSe(-26);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeSe(0);
        writer.writeSe(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(chromaQpOffset);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeUe(log2Parallel - 2);
        writer.writeFlag(0);
        writer.writeFlag(0);
    }
}
