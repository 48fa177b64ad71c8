package com.fenrevia.image.raster;

import java.io.IOException;

/**
 * Abstract byte-level input source for decoders.
 * <p>
 * Implementations back this with either an in-memory byte[] or a
 * RandomAccessFile. Values are returned as unsigned {@code int}s.
 */
public interface ByteSource {

    int readUnsignedByte() throws IOException;

    /**
     * Byte order depends on the implementation. The in-memory and little-endian readers read the
     * low byte first, and the big-endian reader reads the high byte first.
     */
    int readUnsignedShort() throws IOException;

    int readUnsignedInt24() throws IOException;

    int readInt() throws IOException;

    void readFully(byte[] buffer) throws IOException;

    int position();

    void skip(int bytes);

    void seek(int position);

    int length();

    void close() throws IOException;
}
