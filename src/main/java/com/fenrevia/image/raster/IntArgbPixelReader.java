/*
 * Returns each int-packed pixel exactly as stored, so both methods pass any alpha in the top byte
 * through.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * 32-bit int-packed pixels, returned unchanged.
 */
public final class IntArgbPixelReader implements PixelReader {

    private final int[] pixels;
    private final int width;
    public IntArgbPixelReader(final BufferedImage image) {
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }
    @Override
    public final int getRgb(final int x, final int y) {
        // The index is row-major at width ints per row, with no row padding.
        return pixels[y * width + x];
    }
    @Override
    public final int getArgb(final int x, final int y) {
        return pixels[y * width + x];
    }
}
