/*
 * Reads bits most-significant first from a NAL unit payload and decodes unsigned Exp-Golomb codes.
 * The pair of previous bytes is tracked across refills so that emulation prevention bytes are
 * dropped on the way in. The static helpers clip values and compute an integer floor log2.
 */
package com.fenrevia.image.heic.encoder;

class NalBitReader {
    private byte[] data;
    private int pos;
    private int bitBuffer;
    private int bitCount;
    private int prevByte1 = -1;
    private int prevByte2 = -1;

    NalBitReader(byte[] data) {
        this.data = data;
    }

    byte readBit() {
        return (byte) readBits(1);
    }

    /**
     * Refills one byte at a time until enough bits are buffered. A count of up to 24 keeps every
     * needed bit inside the 32-bit buffer. Reading past the end of data throws an array index
     * exception.
     */
    int readBits(int count) {
        while (bitCount < count) {
            int b = data[pos++] & 0xFF;
            // skip the emulation prevention byte following 00 00
            if (prevByte1 == 0 && prevByte2 == 0 && b == 3) {
                b = data[pos++] & 0xFF;
                prevByte1 = -1;
                prevByte2 = -1;
            }
            prevByte1 = prevByte2;
            prevByte2 = b;
            bitBuffer = (bitBuffer << 8) | b;
            bitCount += 8;
        }
        bitCount -= count;
        int shift = bitCount;
        int mask = (1 << count) - 1;
        return (bitBuffer >>> shift) & mask;
    }

    /**
     * Counts the leading zero bits up to the first 1, then reads that many bits and adds 2^n - 1.
     * For example, 00101 has 2 zeros and suffix 01, which gives 1 + 4 - 1 = 4. A prefix longer
     * than 31 zeros yields 0.
     */
    int readExpGolomb() {
        int zeros = 0;
        while (true) {
            int i = zeros + 1;
            if (readBit() != 0) {
                int bits = zeros;
                if (bits != 0) {
                    return readBits(bits) + (1 << bits) - 1;
                }
                return 0;
            }
            if (i > 31) {
                return 0;
            }
            zeros = i;
        }
    }

    static int clipRange(int min, int max, int x) {
        if (x < min) {
            return min;
        }
        return Math.min(x, max);
    }

    /**
     * Clamps a value to the unsigned range of the given width; for 8 bits, the range is 0 to 255.
     */
    static int clipToBits(int x, int bits) {
        int max = (1 << bits) - 1;
        return Math.max(0, Math.min(x, max));
    }

    /**
     * Narrows the value by 16, 8, 4 and 2 bits in turn and adds the last bit. For 1000, the 8-bit
     * step gives 3 with r = 8, and then r + 1 = 9. An input of 0 returns 0.
     */
    static int floorLog2(int x) {
        int r = 0;
        if ((x & 0xFFFF0000) != 0) {
            x >>>= 16;
            r = 16;
        }
        if (x > 255) {
            x >>>= 8;
            r += 8;
        }
        if (x > 15) {
            x >>>= 4;
            r += 4;
        }
        if (x > 3) {
            x >>>= 2;
            r += 2;
        }
        return r + (x >>> 1);
    }
}
