package org.jpedal.fonts.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jpedal.utils.LogWriter;

/**
 * Reads a font file on disk piece by piece, for files too large to read into memory at once.
 */
public final class FontFileReader {

    /** Files larger than this many bytes are read through a FontFileReader (-1: never). */
    public static int sizeLimit = 16 * 1024 * 1024;

    private final String path;
    private RandomAccessFile file;

    /** A reader over the file at path. */
    public FontFileReader(final String path) {
        this.path = path;
        try {
            file = new RandomAccessFile(path, "r");
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }

    /** The path of the file. */
    public String getPath() {
        return path;
    }

    /** length bytes from start (fewer at the end of the file; none when it cannot be read). */
    public byte[] getBytes(final int start, final int length) {
        try {
            final int n = (int) Math.max(0, Math.min(length, file.length() - start));
            final byte[] data = new byte[n];
            file.seek(start);
            file.readFully(data);
            return data;
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog(e);
            return new byte[0];
        }
    }

    /** The length of the file in bytes (0 when it cannot be read). */
    public int getLength() {
        try {
            return file == null ? 0 : (int) file.length();
        } catch (final IOException e) {
            return 0;
        }
    }

    /** Closes the file. */
    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (final IOException e) {
            LogWriter.writeLog(e);
        }
    }
}
