package org.jpedal.io;

import java.io.IOException;

/**
 * Reads a file (or bytes) at any position.
 */
public interface RandomAccessInput {

    /** Moves to position. */
    void seek(int position) throws IOException;

    /** Reads into buffer from the current position; returns the number of bytes read. */
    int read(byte[] buffer) throws IOException;
}
