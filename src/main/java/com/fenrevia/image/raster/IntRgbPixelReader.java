/*
 * Reads int-packed pixels whose low byte is red and whose third byte is blue, swapping those two
 * channels so red sits in the high position. The top stored byte is dropped: getRgb returns zero
 * there and getArgb returns 0xFF.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * 32-bit int-packed pixels with red in the low byte. Swaps red and blue
 * at read time.
 */
public final class IntRgbPixelReader implements PixelReader {

    private final int[] pixels;
    private final int width;
    private int red, green, blue, packed;
    public IntRgbPixelReader(final BufferedImage image) {
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }
    @Override
    public final int getRgb(final int x, final int y) {
        packed = pixels[y * width + x];
        red = (packed) & 0xFF;
        green = (packed >> 8) & 0xFF;
        blue = (packed >> 16) & 0xFF;
        // E.g. stored 0x00332211 gives red 0x11, green 0x22 and blue 0x33, so 0x112233.
        return (red << 16) | (green << 8) | blue;
    }
    @Override
    public final int getArgb(final int x, final int y) {
        packed = pixels[y * width + x];
        red = (packed) & 0xFF;
        green = (packed >> 8) & 0xFF;
        blue = (packed >> 16) & 0xFF;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
