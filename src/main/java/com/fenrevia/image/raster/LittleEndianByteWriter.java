/*
 * Writes numbers least significant byte first into a caller-supplied fixed array through an
 * advancing cursor; size() reports the array length, not the bytes written.
 */
package com.fenrevia.image.raster;

public final class LittleEndianByteWriter implements ByteSink {

    private int position;
    private final byte[] data;

    public LittleEndianByteWriter(final byte[] data){
        this.data=data;
    }

    public final void writeByte(final int val) {
        data[position++] = (byte) val;
    }

    public final void writeMedium(final int val) {
        // Stores the low 24 bits, e.g. 0x123456 becomes 0x56, 0x34, 0x12.
        data[position++] = (byte) (val);
        data[position++] = (byte) (val >> 8);
        data[position++] = (byte) (val >> 16);
    }

    @Override
    public final void writeInt(final int val) {
        data[position++] = (byte) (val);
        data[position++] = (byte) (val >> 8);
        data[position++] = (byte) (val >> 16);
        data[position++] = (byte) (val >>> 24);
    }

    @Override
    public final void writeBytes(final byte[] val) {
        // Copies the array as is, with no byte reordering.
        System.arraycopy(val, 0, data, position, val.length);

        position += val.length;
    }

    @Override
    public final int size() {
        return data.length;
    }
}
