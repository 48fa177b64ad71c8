package com.fenrevia.image.raster;

/**
 * A bit reader for extracting variable-length bit fields from a byte array
 */
public final class BitReader {
    private final byte[] data;
    private int position;
    private int bitBuffer;
    private int bitCount;

    /**
     * Creates a new BitReader for the given data array
     * @param data The data byte array to read from
     */
    public BitReader(final byte[] data) {
        this.data = data;
    }

    /**
     * Reads the specified number of bits from the data stream
     * @param bitsNeeded The number of bits to read
     * @return The extracted bits as an integer value
     */
    public final int readBits(final int bitsNeeded) {

        while (bitCount < bitsNeeded) {
            bitBuffer = (bitBuffer << 8) | (data[position++] & 0xFF);
            bitCount += 8;
        }

        bitCount -= bitsNeeded;

        return (bitBuffer >>> bitCount) & ((1 << bitsNeeded) - 1);
    }

    /**
     * Moves the read position to the specified byte offset and resets bit buffer
     * @param offset The byte offset to seek to
     */
    public final void seek(final int offset) {
        position = offset;
        bitCount = 0;
        bitBuffer = 0;
    }
}
