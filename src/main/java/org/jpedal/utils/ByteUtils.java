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
}
