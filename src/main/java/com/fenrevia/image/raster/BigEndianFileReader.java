/*
 * Serves bytes from a file through a sliding window of at most 8192 bytes, reloading the window at
 * the current position whenever a read falls outside it. Multi-byte values are built from
 * single-byte reads, highest byte first. seek and skip only move the position, so the file is read
 * again only when the next read leaves the window. close closes the file, including one handed to
 * the constructor.
 */
package com.fenrevia.image.raster;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Buffered big-endian ByteSource over a RandomAccessFile.
 */
public final class BigEndianFileReader implements ByteSource {

    private final RandomAccessFile file;
    private final int length;
    private int position;

    private final byte[] buffer;
    private final int bufferSize;
    private int bufferStart, bufferEnd;

    public BigEndianFileReader(final File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        // The length is taken once as an int; window sizes and readFully limits all rely on this
        // value.
        this.length = (int) file.length();

        bufferSize = Math.min(8192, this.length);
        buffer = new byte[bufferSize];
        bufferEnd = bufferSize;

        // Fills the first window, bytes 0 up to bufferSize, which matches bufferStart 0 and
        // bufferEnd set above.
        this.file.read(buffer);
    }

    public BigEndianFileReader(final RandomAccessFile file) throws IOException {
        this.file = file;
        this.length = (int) file.length();

        bufferSize = Math.min(8192, this.length);
        buffer = new byte[bufferSize];
        bufferEnd = bufferSize;

        this.file.read(buffer);
    }


    @Override
    public final int readUnsignedByte() throws IOException {
        // The window is half-open; e.g. with an 8192-byte window, reading position 8192 reloads
        // bytes 8192 to 16383 and returns the first of them.
        if(position < bufferStart || position >= bufferEnd) {

            bufferStart = position;
            bufferEnd = bufferStart + bufferSize;

            file.seek(position);

            final int size = Math.min(length - position, bufferSize);

            file.read(buffer, 0, size);
            position++;
            return buffer[0] & 0xFF;

        } else {
            final int pixel = buffer[position - bufferStart] & 0xFF;
            position++;
            return pixel;
        }
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        // Java evaluates the left operand first, so bytes 0x12, 0x34 give 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    @Override
    public final int readUnsignedInt24() throws IOException {
        return (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte(); // 3 bytes only
    }

    @Override
    public final int readInt() throws IOException {
        // A first byte of 0x80 or higher yields a negative int.
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    @Override
    public final void readFully(final byte[] buffer) throws IOException {

        // Stops at the end of the file, leaving the rest of the caller's array unchanged.
        final int size = Math.min(buffer.length, length - position);

        for (int i = 0; i < size; i++) {
            buffer[i] = (byte) readUnsignedByte();
        }
    }

    @Override
    public final int position() {
        return position;
    }

    @Override
    public final void skip(final int bytes) {
        position += bytes;
    }

    @Override
    public final void seek(final int pos) {
        position = pos;
    }

    @Override
    public final int length() {
        return length;
    }

    @Override
    public final void close() throws IOException {
        file.close();
    }
}
