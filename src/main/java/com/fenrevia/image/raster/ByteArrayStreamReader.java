/*
 * Reads values from an in-memory array through one cursor that every read advances, building
 * multi-byte values lowest byte first. Beyond Java's own array checks there are no bounds checks,
 * so reading past the end throws ArrayIndexOutOfBoundsException.
 */
package com.fenrevia.image.raster;

/**
 * ByteSource backed by an in-memory byte[]. Multi-byte values are read
 * little-endian.
 */
public final class ByteArrayStreamReader implements ByteSource {

    private final byte[] data;
    private int position;

    public ByteArrayStreamReader(final byte[] data) {
        this.data = data;
        this.position = 0;
    }

    @Override
    public final int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    @Override
    public final int readUnsignedShort() {
        // Operands are evaluated left to right, so bytes 0x34, 0x12 give 0x1234.
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8);
    }

    @Override
    public final int readUnsignedInt24() {
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8) | ((data[position++] & 0xFF) << 16);
    }

    @Override
    public final int readInt() {
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8)
                | ((data[position++] & 0xFF) << 16) | ((data[position++] & 0xFF) << 24);
    }

    @Override
    public final void readFully(final byte[] buffer) {
        // Copies exactly buffer.length bytes; if fewer remain, arraycopy throws before the
        // position moves.
        System.arraycopy(data, position, buffer, 0, buffer.length);
        position += buffer.length;
    }

    @Override
    public final void skip(final int bytes) {
        // There is no range check here; an out-of-range position fails on the next read.
        position += bytes;
    }

    @Override
    public final void seek(final int pos) {
        position = pos;
    }

    @Override
    public final int length() {
        return data.length;
    }

    @Override
    public final void close() {
        //no-op
    }

    @Override
    public final int position() {
        return position;
    }
}
