package com.fenrevia.image.raster;

/**
 * A growable byte buffer that exposes its array and count for efficiency
 */
public final class ByteArrayOutputBuffer implements ByteSink {

    /**
     * The buffer where data is stored.
     */
    public byte[] buffer;
    
    /**
     * The number of valid bytes in the buffer.
     */
    public int count;

    private int capacity;

    /**
     * Creates a new byte array output buffer.
     */
    public ByteArrayOutputBuffer() {
        this.capacity = 8;
        buffer = new byte[capacity];
    }

    /**
     * Writes a byte to the buffer (0-255)
     * @param c The byte value to write
     */
    public final void writeByte(final int c) {
        writeByte((byte) c);
    }

    /**
     * Writes a short to the buffer
     * @param n The value to write
     */
    public final void writeShort(final int n) {
        final byte[] buf = new byte[2];

        buf[0] = (byte) ((n & 0xFFFF) >> 8);
        buf[1] = (byte) (n & 0xFF);

        writeBytes(buf);
    }

    /**
     * Writes an integer to the buffer
     * @param n The value to write
     */
    @Override
    public final void writeInt(final int n) {
        final byte[] buf = new byte[4];

        buf[0] = (byte) (n >>> 24);
        buf[1] = (byte) (n >> 16);
        buf[2] = (byte) (n >> 8);
        buf[3] = (byte) n;

        writeBytes(buf);
    }

    /**
     * Writes a long to the buffer
     * @param n The value to write
     */
    public final void writeLong(final long n) {
        writeInt((int) (n >> 32));
        writeInt((int) n);
    }

    /**
     * Adds a write-able byte to the buffer
     * @param c The byte to write
     */
    public final void writeByte(final byte c) {
        if (count + 1 >= capacity) {
            capacity = (count + 1) << 1;

            final byte[] buf2 = new byte[capacity];

            System.arraycopy(buffer, 0, buf2, 0, buffer.length);

            buffer = buf2;
        }

        buffer[count++] = c;
    }

    /**
     * Adds an array of bytes to the buffer
     * @param b The array of bytes to write
     */
    @Override
    public final void writeBytes(final byte[] b) {
        if (count + b.length >= capacity) {
            capacity = (count + b.length) << 1;

            final byte[] buf2 = new byte[capacity];

            System.arraycopy(buffer, 0, buf2, 0, buffer.length);

            buffer = buf2;
        }

        System.arraycopy(b, 0, buffer, count, b.length);

        count += b.length;
    }

    /**
     * Writes a string as a null-terminated sequence of bytes
     * @param s The string to write, or null
     */
    public final void writeString(final String s) {
        if(s != null){
            for(int i = 0; i < s.length(); i++) {
                writeByte((byte) s.charAt(i));
            }
        }

        writeByte((byte) 0);
    }

    /**
     * Returns the entire buffer as a byte array.
     * @return A byte array containing the buffer contents
     */
    public final byte[] toByteArray() {
        final byte[] ret = new byte[count];
        System.arraycopy(buffer, 0, ret, 0, count);

        return ret;
    }

    @Override
    public final int size() {
        return count;
    }

}
