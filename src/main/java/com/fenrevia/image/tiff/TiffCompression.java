/*
 * Lists TIFF compression codes, from 1 for uncompressed up to vendor codes such as 32773, and
 * finds a constant by its code through a map filled once when the enum loads.
 */
package com.fenrevia.image.tiff;

import java.util.HashMap;

/**
 * Enum for TiffCompression values
 *
 */
public enum TiffCompression {

    Uncompressed(1),
    CCITT_ID(2),
    Group_3_Fax(3),
    Group_4_Fax(4),
    LZW(5),
    JPEG(6),
    JPEG_TechNote(7),
    ADOBEDEFLATE(8),
    PackBits(32773),
    Deflate(32946),
    Thunderscan(32809),
    JDELI_UNSUPPORTED(-1);

    final int value;
    private static final HashMap<Integer, TiffCompression> lookup = new HashMap<>();

    static {
        for (TiffCompression compression : TiffCompression.copyValues()) {
            lookup.put(compression.value, compression);
        }
    }

    public static TiffCompression[] copyValues() {
        return values().clone();
    }

    TiffCompression(final int val) {
        value = val;
    }

    /**
     * Any code without a constant, for example 0 or 34712, yields the -1 constant rather than
     * null, so callers need no null check.
     */
    public static TiffCompression fromValue(final int value) {
        final TiffCompression tc = lookup.get(value);
        return tc == null ? JDELI_UNSUPPORTED : tc;
    }
}
