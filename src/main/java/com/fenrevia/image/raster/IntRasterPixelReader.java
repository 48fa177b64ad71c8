/*
 * getRgb returns int-packed pixels as stored, while getArgb sets the top byte to 0xFF whatever it
 * held.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * 32-bit int-packed pixels; getArgb forces full opacity.
 */
public final class IntRasterPixelReader implements PixelReader {

    private final int[] pixels;
    private final int width;

    public IntRasterPixelReader(final BufferedImage image) {
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }

    @Override
    public final int getRgb(final int x, final int y) {
        return pixels[y * width + x];
    }

    @Override
    public final int getArgb(final int x, final int y) {
        // E.g. a stored 0x00123456 or 0x80123456 both come back as 0xFF123456.
        return 0xFF000000 | pixels[y * width + x];
    }
}
