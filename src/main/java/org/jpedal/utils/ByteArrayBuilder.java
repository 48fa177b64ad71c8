package org.jpedal.utils;

import java.util.Arrays;

/**
 * A growing array of bytes.
 */
public final class ByteArrayBuilder {

    private byte[] buffer = new byte[256];
    private int size;

    /** Adds one byte. */
    public void addByte(final byte b) {
        ensure(size + 1);
        buffer[size++] = b;
    }

    /** Adds every byte of bytes. */
    public void addBytes(final byte[] bytes) {
        ensure(size + bytes.length);
        System.arraycopy(bytes, 0, buffer, size, bytes.length);
        size += bytes.length;
    }

    /** The bytes added so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    private void ensure(final int needed) {
        if (needed > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
        }
    }
}
