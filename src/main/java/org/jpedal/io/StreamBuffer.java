package org.jpedal.io;

/**
 * The bytes of a content stream being read.
 */
public class StreamBuffer {

    private final byte[] data;

    /** A buffer over the stream's decoded bytes. */
    public StreamBuffer(final byte[] data) {
        this.data = data;
    }

    /** The stream's bytes. */
    public byte[] getData() {
        return data;
    }
}
