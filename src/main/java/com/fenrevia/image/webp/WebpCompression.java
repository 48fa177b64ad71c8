package com.fenrevia.image.webp;

/**
 * WebP compression types
 *
 */
public enum WebpCompression {
    LOSSLESS,
    LOSSY
}
