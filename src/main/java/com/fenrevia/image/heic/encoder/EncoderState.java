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

    EncoderState() {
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
