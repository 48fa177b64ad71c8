package com.fenrevia.image.png.quantize;

import java.util.BitSet;

/**
 * Reads bits from a byte array, most significant bit first.
 *
 */
public final class BitReader {

    private BitSet bits;
    private int bitPosition;
    private byte[] bytes;

    private final boolean useBitSet = true;

    /**
     * @param b The data
     */
    public BitReader(byte[] b, boolean hasAlpha) {
        // Total number of bits, eight per input byte.
        int len = b.length << 3;
        if (useBitSet) {
            bits = new BitSet(len);
            int i = 0;
            for (byte bb : b) {
                // Bit i of the set is bit 7 - (i % 8) of byte i / 8, so index 0 is the most
                // significant bit of the first byte.
                for (int j = 7; j >= 0; j--, i++) {
                    bits.set(i, ((bb >> j) & 1) == 1);
                }
            }

        } else {
            bytes = b;
        }
    }

    /**
     * Reads a certain number of bits.
     *
     * @param bitCount How many bits to read.
     * @return An int value of the bits.
     */
    public int readBits(int bitCount) {
        int v = 0;
        if (useBitSet) {
            // get returns a new set indexed from 0. Bits past the end of the data read as 0.
            BitSet bs = bits.get(bitPosition, bitPosition + bitCount);
            int i;
            for (i = 0; i < bitCount; i++) {
                if (bs.get(i)) {
                    // Builds the value most significant bit first, so only the last 32 bits read
                    // are kept.
                    v = (v << 1) | 1;

                } else {
                    v <<= 1;
                }
            }
            bitPosition += bitCount;
        } else {
            final int chunks = bitCount / 8;
            for (int i = 0; i < chunks; i++) {
                v = v << 8;
                v |= ((int) bytes[bitPosition / 8]) & 0xFF;
                bitPosition += 8;
            }
        }
        return v;
    }

}
