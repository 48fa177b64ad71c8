package com.fenrevia.image.jpeg2000.codec;

/**
 * Bit-wise writer
 */
public final class BitWriter {

    private int bitBuffer;
    private int bitCount;
    public int length;
    public byte[] buffer = new byte[16];

    /**
     * A zero bit is stuffed after every 0xff byte
     * @param bit to encode
     */
    public final void writeBit(int bit) {
        do {
            bitBuffer = (bitBuffer << 1) | (bit & 1);
            bitCount++;
            if (bitCount == 8) {
                bitCount = 0;
                bitBuffer &= 0xff;
                appendByte(bitBuffer);
                if (bitBuffer == 0xff) {
                    bit = 0;
                } else {
                    break;
                }
            } else {
                break;
            }
        } while (true);
    }

    /**
     * @param value value whose low bits are written, highest first
     * @param length number of bits to write
     */
    public final void writeBits(final int value, final int length) {
        for (int n = length; n > 0; n--) {
            writeBit(value >> (n - 1));
        }
    }

    private void appendByte(final int b){
        if (length >= buffer.length) {
            byte[] newBuf = new byte[buffer.length << 1];
            System.arraycopy(buffer, 0, newBuf, 0, length);
            buffer = newBuf;
        }
        buffer[length++] = (byte) b;
    }

    public final void flush() {
        if (bitCount > 0) {
            bitBuffer = bitBuffer << (8 - bitCount);
            appendByte(bitBuffer);
            bitCount = 0;
        }
    }
}
