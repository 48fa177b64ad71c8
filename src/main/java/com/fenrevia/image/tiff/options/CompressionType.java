package com.fenrevia.image.tiff.options;

/**
 * Compression of the pixel data of a TIFF page.
 */
public enum CompressionType {
    NONE,
    JPEG,
    DEFLATE,
    DEFLATE_BETTER_COMPRESSION,
    DEFLATE_BETTER_SPEED
}
