/*
 * Holds sequence-level settings and turns them into the block counts that FrameEncoder and
 * TileLayout size their grids from. The expected order is resetDefaults, then setting picWidth and
 * picHeight, then computeDerived, and only then building the frame or tile layout. writeTo emits
 * the settings through a CabacEncoder in one fixed order, mixing stored values with constant
 * zeros.
 */
package com.fenrevia.image.heic.encoder;

import java.util.ArrayList;

final class SequenceParams {
    /**
     * These hold a divisor of 2 or 1, not a shift count.
     */
    int chromaShiftX;
    int chromaShiftY;
    int chromaFormat;
    int ctbSize;
    int minCbSize;
    int log2MinTb;
    int log2TbRange;
    int maxTbDepth;
    int maxTbDepthTotal;
    int widthInBlocks;
    int heightInBlocks;
    int widthInCtb;
    int heightInCtb;
    int ctbCount;
    int log2Depth;
    int scaledWidth;
    int scaledHeight;
    int scaledCols;
    int scaledRows;
    int scaledCount;

    SequenceParams() {
        new ArrayList<>();
    }

    int chromaIdc = 1;
    byte separateColour;
    int picWidth;
    int picHeight;
    private int minBlockSize;
    private int maxBlockSize;
    private int[] layerSums = new int[7];
    private int spsId;
    private int numLayers = 1;
    private byte layerFlag = 1;
    private RefPicSetList refPicSetList = new RefPicSetList();
    private int longTermCount;
    private byte confWindow;
    private int confLeft;
    private int confRight;
    private int confTop;
    private int confBottom;
    private int defaultCtbSize = 8;
    private int defaultMinCbSize = 8;
    int pcmBits = 4;
    private byte strongIntra;
    private int[] maxDecPicBuf = {1, 0, 0, 0, 0, 0, 0};
    private final int[] maxNumReorder = new int[7];
    private final int[] maxLatencyIncrease = new int[7];
    private int pcmMinLog2;
    private int pcmLog2Range;
    private int tbDepthMin;
    private int tbDepthRange;
    int ampEnabled = 1;
    int saoEnabled = 1;
    private byte scalingListEnabled;
    private byte tmvpEnabled;
    private byte constrainedIntra;
    private byte ltRefPicsPresent;
    private int picOrderBits = 8;
    private int longTermBits = 8;
    private byte spsTemporalMvp = 1;
    private byte spsExtension;
    private int spsExtensionFlags;
    private byte spsRangeExt;
    byte pcmEnabled;
    private byte transformSkipEnabled;
    private byte implicitRdpcm;

    /**
     * The layer loop runs exactly once, for the last layer.
     */
    final void computeDerived() {
        for (int i = numLayers - 1; i <= numLayers - 1; i++) {
            layerSums[i] = maxNumReorder[i] + maxLatencyIncrease[i];
        }

        // The divisor is 2 horizontally for chroma formats 1 and 2, and 2 vertically only for
        // format 1; every other case gets 1.
        chromaShiftX = chromaIdc == 1 || chromaIdc == 2 ? 2 : 1;
        chromaShiftY = chromaIdc == 1 ? 2 : 1;

        chromaFormat = chromaIdc;
        ctbSize = defaultCtbSize;
        minCbSize = defaultMinCbSize;
        // The block sizes come from the settings made by setPcmSize. After resetDefaults,
        // setPcmSize(4, 4) makes both the minimum and the CTB size 16.
        log2MinTb = pcmMinLog2;
        log2TbRange = log2MinTb + pcmLog2Range;
        minBlockSize = 1 << log2MinTb;
        maxBlockSize = 1 << log2TbRange;
        // These are ceiling divisions, so a 100-sample width with 16-sample blocks gives 7 blocks
        // and 7 CTBs.
        widthInBlocks = (picWidth + minBlockSize - 1) / minBlockSize;
        widthInCtb = (picWidth + maxBlockSize - 1) / maxBlockSize;
        heightInBlocks = (picHeight + minBlockSize - 1) / minBlockSize;
        heightInCtb = (picHeight + maxBlockSize - 1) / maxBlockSize;
        ctbCount = widthInCtb * heightInCtb;
        // After resetDefaults, setLog2Range(3, 4) gives maxTbDepth 3 and maxTbDepthTotal 4.
        maxTbDepth = tbDepthMin;
        maxTbDepthTotal = tbDepthMin + tbDepthRange;
        log2Depth = log2MinTb - 1;
        // Each shift count must not be negative, which requires log2Depth and maxTbDepth to be no
        // larger than log2TbRange. With the defaults, both shifts are 4 - 3 = 1, so 7 CTB columns
        // give 14 columns.
        scaledWidth = widthInCtb << (log2TbRange - log2Depth);
        scaledHeight = heightInCtb << (log2TbRange - log2Depth);
        scaledCols = widthInCtb << (log2TbRange - maxTbDepth);
        scaledRows = heightInCtb << (log2TbRange - maxTbDepth);
        scaledCount = scaledCols * scaledRows;
    }

    /**
     * picWidth and picHeight are reset to 0, so they must be set again before computeDerived.
     * pcmBits becomes 8 here, while its field initialiser is 4.
     */
    final void resetDefaults() {
        spsId = 0;
        numLayers = 1;
        layerFlag = 1;
        refPicSetList.header.init(0, 6, 6 - 4);
        longTermCount = 0;
        chromaIdc = 1;
        separateColour = 0;
        picWidth = 0;
        picHeight = 0;
        confWindow = 0;
        confLeft = 0;
        confRight = 0;
        confTop = 0;
        confBottom = 0;
        defaultCtbSize = 8;
        defaultMinCbSize = 8;
        pcmBits = 8;
        strongIntra = 0;
        // Clears the buffer count and then increments it, which leaves it at 1.
        maxDecPicBuf[0] = 0;
        ++maxDecPicBuf[0];
        maxNumReorder[0] = 0;
        maxLatencyIncrease[0] = 0;
        setPcmSize(4, 4);
        setLog2Range(3, 3 + 1);
        ampEnabled = 1;
        saoEnabled = 1;
        scalingListEnabled = 0;
        tmvpEnabled = 0;
        constrainedIntra = 0;
        ltRefPicsPresent = 0;
        picOrderBits = 8;
        longTermBits = 8;
        spsTemporalMvp = 1;
        spsExtension = 0;
        spsExtensionFlags = 0;
        spsRangeExt = 0;
        pcmEnabled = 0;
        transformSkipEnabled = 0;
        implicitRdpcm = 0;
    }

    /**
     * Values are written offset by a base, for example defaultCtbSize - 8 and pcmMinLog2 - 3. Each
     * of them must therefore be at least its base for the unsigned code to receive a non-negative
     * value.
     */
    final void writeTo(CabacEncoder writer) {
        writer.writeBits(0, 4);
        writer.writeBits(numLayers - 1, 3);
        writer.writeFlag(layerFlag);
        refPicSetList.writeTo(writer, numLayers);
        writer.writeUe(0);
        writer.writeUe(chromaIdc);
        // Only chroma format 3 gets the extra flag.
        if (chromaIdc == 3) {
            writer.writeFlag(0);
        }
        writer.writeUe(picWidth);
        writer.writeUe(picHeight);
        writer.writeFlag(0);
        writer.writeUe(defaultCtbSize - 8);
        writer.writeUe(defaultMinCbSize - 8);
        writer.writeUe(pcmBits - 4);
        writer.writeFlag(0);
        // Runs once, writing the last layer's values.
        for (int i = numLayers - 1; i < numLayers; i++) {
            writer.writeUe(maxDecPicBuf[i] - 1);
            writer.writeUe(maxNumReorder[i]);
            writer.writeUe(maxLatencyIncrease[i] + 1);
        }
        writer.writeUe(pcmMinLog2 - 3);
        writer.writeUe(pcmLog2Range);
        writer.writeUe(tbDepthMin - 2);
        writer.writeUe(tbDepthRange);
        writer.writeUe(ampEnabled);
        writer.writeUe(saoEnabled);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeUe(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
        writer.writeFlag(0);
    }

    final void setPcmSize(int min, int max) {
        pcmMinLog2 = min;
        pcmLog2Range = max - min;
    }

    final void setLog2Range(int min, int max) {
        tbDepthMin = min;
        tbDepthRange = max - min;
    }
}
