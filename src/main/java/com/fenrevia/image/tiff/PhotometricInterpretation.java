/*
 * Lists the supported TIFF photometric interpretation codes and resolves a numeric code to its
 * constant through a lookup map built once when the enum loads.
 */
package com.fenrevia.image.tiff;

import java.util.HashMap;

/**
 * Enum to represent TIFF PhotometricInterpretation type
 *
 */
public enum PhotometricInterpretation {

    WhiteIsZero(0),
    RGB(2),
    RGB_Palette(3),
    CMYK(5),
    YCbCr(6),
    JDELI_UNSUPPORTED(-1);

    final int value;
    private static final HashMap<Integer, PhotometricInterpretation> lookup = new HashMap<>();

    static {
        // copyValues returns a fresh clone of values(), so this loop cannot disturb the enum's own
        // array. Every constant is keyed by its code, including -1.
        for (PhotometricInterpretation piType : PhotometricInterpretation.copyValues()) {
            lookup.put(piType.value, piType);
        }
    }

    public static PhotometricInterpretation[] copyValues() {
        return values().clone();
    }

    PhotometricInterpretation(final int value) {
        this.value = value;
    }

    /**
     * Unknown codes such as 1 or 4 map to the -1 constant instead of null, so this method never
     * returns null.
     */
    public static PhotometricInterpretation fromValue(final int value) {
        final PhotometricInterpretation pi = lookup.get(value);
        return pi == null ? JDELI_UNSUPPORTED : pi;
    }
}
