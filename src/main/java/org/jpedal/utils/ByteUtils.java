package org.jpedal.utils;

import java.nio.charset.StandardCharsets;

/**
 * Text to and from the bytes of PDF strings.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * The text of PDF string bytes: UTF-16BE when they start with its byte order mark, else
     * PDFDocEncoding read as Latin-1; with trim, surrounding white space is removed.
     */
    public static String decode(final byte[] bytes, final boolean trim) {
        if (bytes == null) {
            return "";
        }
        final String text = bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff
                ? new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE)
                : new String(bytes, StandardCharsets.ISO_8859_1);
        return trim ? text.trim() : text;
    }

    /** The bytes of a text as Latin-1. */
    public static byte[] encode(final String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
