/*
 * Holds one encoder's mutable state as package-visible fields with no accessors: bit and value
 * counters, picture and layer ids, cursor and block positions, the slice segment header values and
 * the picture-coding settings. Most fields start at zero. The exceptions are threshold, which
 * starts at 2, and enabled, which starts at 1.
 */
package com.fenrevia.image.heic.encoder;

final class EncoderState {
    byte mode;
    byte pictureType;
    int pocValue;
    byte lastMarker;
    int bitCount;
    int threshold = 2;
    byte enabled = 1;
    int prevValue;
    byte sliceFlag;
    byte qpFlag;
    byte dependent;
    int lastValue;
    int baseQp;
    int accum;
    int count;
    byte layerId;
    byte tid;
    int bitsUsed;
    int prevBits;
    byte stateFlag;
    int cursorX;
    int cursorY;
    int blockX;
    int blockY;
    int blockSize;

    // slice segment header
    int firstSliceSegmentInPic;
    int noOutputOfPriorPics;
    int slicePpsId;
    int dependentSliceSegment;
    int sliceSegmentAddress;
    /** 0 B, 1 P, 2 I. */
    int sliceType;
    int picOutput;
    int colourPlaneId;
    int picOrderCntLsb;
    int shortTermRefPicSetSps;
    int shortTermRefPicSetIdx;
    int numLongTermSps;
    int numLongTermPics;
    int temporalMvpEnabled;
    int saoLuma;
    int saoChroma;
    int qpDelta;
    int cbQpOffset;
    int crQpOffset;
    int deblockingOverride;
    int deblockingDisabled;
    int betaOffset;
    int tcOffset;

    // picture coding
    int transformSkipFlag;
    int deblockFlag;
    /** Quantisation parameter that the contexts are initialised for. */
    int saoMode;
    /** Context initialisation type: 0 I, 1 P, 2 B. */
    int initType;
    /** Slice id given to every coding tree block. */
    int blockValue;

    EncoderState() {
        // Creating an AssertSupport instance forces that class to be initialised, so its static
        // block has run before this state is used.
        new AssertSupport();

        byte[][] cbfFlags = new byte[2][16];
        byte[][] sigCoeffFlags = new byte[2][16];
        int[][] coeffValues = new int[2][16];
        int[][] coeffPosX = new int[2][16];
        int[][][] scanPos = new int[2][16][2];
        int[][][] predModes = new int[2][16][2];
        int[][] ctxInc = new int[2][16];
        int[][] rangeSum = new int[2][16];
        int[][] ivlOffset = new int[2][16];
        int[][] ivlCurrRange = new int[2][16];
    }

}
