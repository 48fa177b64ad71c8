package org.jpedal.utils;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between PDF bytes and text.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** The bytes of PDF syntax text (one byte per character). */
    public static byte[] toBytes(final String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The text of PDF string bytes: UTF-16BE when they start with its byte order mark, else
     * one character per byte; with trim, surrounding white space is removed.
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
}
