/*
 * Collects bytes in an 8192-byte buffer ahead of an output stream, either a file it opens or a
 * stream it is given. size() counts bytes already sent plus those still buffered, and close()
 * sends the rest before closing the stream.
 */
package com.fenrevia.image.raster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BufferedFileWriter implements ByteSink {
    private final OutputStream out;
    private final byte[] buffer;
    private int pointer;
    private int totalSize;

    public BufferedFileWriter(final File f) throws IOException {
        buffer = new byte[8192];
        out = new FileOutputStream(f);
    }

    public BufferedFileWriter(final OutputStream stream) {
        buffer = new byte[8192];
        out = stream;
    }

    @Override
    public final void writeByte(final int b) throws IOException {
        // Flushing once pointer passes 8182 leaves room for a whole int.
        if (pointer > 8192 - 10) {
            flushBuffer();
        }

        buffer[pointer++] = (byte) b;
    }

    @Override
    public final void writeInt(final int val) throws IOException {
        if (pointer > 8192 - 10) {
            flushBuffer();
        }

        buffer[pointer++] = (byte) (val >>> 24);
        buffer[pointer++] = (byte) (val >>> 16);
        buffer[pointer++] = (byte) (val >>> 8);
        buffer[pointer++] = (byte) (val);
    }

    @Override
    public final int size() {
        return totalSize + pointer;
    }

    @Override
    public final void writeBytes(final byte[] val) throws IOException {
        // An array that would not fit goes straight to the stream after the buffered bytes are
        // flushed, so byte order is kept.
        if (val.length + pointer > 8192 - 10) {
            flushBuffer();

            out.write(val);

            totalSize += val.length;
        } else {
            System.arraycopy(val, 0, buffer, pointer, val.length);

            pointer += val.length;
        }
    }

    private void flushBuffer() throws IOException {
        out.write(buffer, 0, pointer);

        // totalSize counts bytes handed to the stream, keeping size() correct across flushes.
        totalSize += pointer;
        pointer = 0;

        out.flush();
    }

    public final void close() throws IOException {
        flushBuffer();

        out.close();
    }
}
