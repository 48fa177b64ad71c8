package com.fenrevia.image.jpeg2000.options;

/**
 * The file layout of the JPEG 2000 writer.
 */
public enum Jpeg2000Format {
    /** The codestream inside a JP2 file. */
    JP2,
    /** The bare codestream. */
    J2K
}
