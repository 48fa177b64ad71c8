/*
 * Declares a write target for single bytes, byte arrays and ints, plus a size query.
 */
package com.fenrevia.image.raster;

import java.io.IOException;

/**
 * Byte-level output sink.
 */
public interface ByteSink {

    void writeByte(int b) throws IOException;

    void writeBytes(byte[] bytes) throws IOException;

    void writeInt(int value) throws IOException;

    int size();
}
