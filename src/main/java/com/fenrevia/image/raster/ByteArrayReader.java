/*
 * Reads big-endian unsigned values from an in-memory byte array through a cursor that reads
 * advance and that seek and skip move freely. Reads past the end throw, except readFully, which
 * copies only what remains.
 */
package com.fenrevia.image.raster;

public final class ByteArrayReader implements ByteSource {

    private final byte[] data;
    private int position;

    public ByteArrayReader(final byte[] data) {
        this.data = data;
        position = 0;
    }

    @Override
    public final int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    @Override
    public final int readUnsignedShort() {
        // Bytes are combined high first, e.g. 0x12 then 0x34 gives 0x1234.
        return ((data[position++] & 0xff) << 8) | (data[position++] & 0xff);
    }

    @Override
    public final int readUnsignedInt24() {
        return ((data[position++] & 0xff) << 16) | ((data[position++] & 0xff) << 8) | (data[position++] & 0xff);
    }

    @Override
    public final int readInt() {
        // The first byte lands in the sign bit, so values of 0x80000000 and above come back
        // negative.
        return ((data[position++] & 0xff) << 24) | ((data[position++] & 0xff) << 16) | ((data[position++] & 0xff) << 8) | (data[position++] & 0xff);
    }

    @Override
    public final void readFully(final byte[] toFill) {
        // Copies only the bytes that remain; any rest of toFill is left as it was.
        int remaining = Math.min(data.length - position, toFill.length);

        System.arraycopy(data, position, toFill, 0, remaining);

        position += remaining;
    }

    @Override
    public final void skip(final int toSkip) {
        position += toSkip;
    }

    @Override
    public final void seek(final int off) {
        position = off;
    }

    @Override
    public final int length() {
        return data.length;
    }

    @Override
    public final void close() {

    }

    @Override
    public final int position() {
        return position;
    }
}
