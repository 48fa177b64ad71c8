/*
 * Both methods return each int-packed pixel untouched, including whatever the top byte holds.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * 32-bit int-packed pixels, returned unchanged.
 */
public final class IntRawPixelReader implements PixelReader {

    private final int[] pixels;
    private final int width;

    public IntRawPixelReader(final BufferedImage image) {
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }

    @Override
    public final int getRgb(final int x, final int y) {
        // Pixels are indexed row-major at width ints per row, with no padding between rows.
        return pixels[y * width + x];
    }

    @Override
    public final int getArgb(final int x, final int y) {
        return pixels[y * width + x];
    }
}
