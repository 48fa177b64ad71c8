/*
 * Holds one reference set's flags and a combined offset. init fills in defaults, and writeTo emits
 * an 88-bit block while used is set, followed by 8 offset bits while present is set.
 */
package com.fenrevia.image.heic.encoder;

final class RefPicSet {
    byte used;
    private int deltaPoc;
    private byte sign;
    private int numNegative;
    private final byte[] deltaFlags = new byte[32];
    private byte prevDelta;
    private byte prevFlag;
    private byte prevSign;
    private byte prevUsed;
    byte present;
    private int bitOffset;

    final void init(int numNegative, int maxPocLsb, int currentPocLsb) {
        used = 1;
        deltaPoc = 0;
        sign = 0;
        this.numNegative = numNegative;
        for (int i = 0; i < 32; i++) {
            deltaFlags[i] = 0;
        }
        // Case 0 falls through, so numNegative 0 sets flags 0 and 1, numNegative 1 sets only flag
        // 1, and any other value leaves all 32 flags clear.
        switch (numNegative) {
            case 0:
                deltaFlags[0] = 1;
            case 1:
                deltaFlags[1] = 1;
                break;
        }
        prevDelta = 0;
        prevFlag = 0;
        prevSign = 0;
        prevUsed = 0;
        present = 1;
        // For example, init(0, 6, 2) gives 6 * 30 + 2 * 3 = 186. The result has to fit in the 8
        // bits that writeTo spends on it.
        bitOffset = maxPocLsb * 30 + currentPocLsb * 3;
    }

    final void writeTo(CabacEncoder writer) {
        // The block is 2 + 1 + 5 bits, then 32 flags, 4 flags and 44 zero bits, for 88 bits in
        // all.
        if (used != 0) {
            writer.writeBits(0, 2);
            writer.writeFlag(0);
            writer.writeBits(numNegative, 5);
            for (int i = 0; i < 32; i++) {
                writer.writeFlag(deltaFlags[i]);
            }
            writer.writeFlag(0);
            writer.writeFlag(0);
            writer.writeFlag(0);
            writer.writeFlag(0);
            writer.writeZeroBits(44);
        }
        if (present != 0) {
            writer.writeBits(bitOffset, 8);
        }
    }
}
