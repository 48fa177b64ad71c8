/*
 * Compression choices for PNG output: none, 8-bit quantised, or zlib tuned for smaller output or
 * for speed.
 */
package com.fenrevia.image.png.options;

public enum PngCompressionFormat {
    NONE,
    QUANTISED8BIT,
    ZLIB_BETTER_COMPRESSION,
    ZLIB_BETTER_SPEED
}
