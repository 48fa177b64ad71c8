package com.fenrevia.image.tiff.options;

/**
 * TIFF ResolutionUnit values.
 */
public enum ResolutionUnit {
    NONE(1),
    INCH(2),
    CENTIMETER(3);

    /** The value written to the ResolutionUnit tag. */
    public final int value;

    ResolutionUnit(final int value) {
        this.value = value;
    }
}
