package org.jpedal.fonts.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jpedal.utils.LogWriter;

/**
 * Reads font files from disk.
 */
public final class FontLoader {

    private FontLoader() {
    }

    /** The bytes of the font file at path, or null when it cannot be read. */
    public static byte[] getBytes(final String path) {
        if (path == null) {
            return null;
        }
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " reading font " + path);
            return null;
        }
    }
}
