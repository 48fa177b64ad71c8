/*
 * Turns 16-bit gray samples into opaque 8-bit gray pixels by keeping each sample's high byte and
 * dropping the low one. Both methods give the same result.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * 16-bit grayscale in a DataBufferUShort: the high byte becomes the 8-bit gray value.
 */
public final class Grayscale16PixelReader implements PixelReader {

    private final short[] pixels;
    private final int width;
    private int gray;
    public Grayscale16PixelReader(final BufferedImage image) {
        pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }
    @Override
    public final int getRgb(final int x, final int y) {
        // The mask stops sign extension; e.g. 0xABCD becomes 0xAB, and the method returns
        // 0xFFABABAB.
        gray = (pixels[y * width + x] & 0xFFFF) >> 8;
        return 0xFF000000 | (gray << 16) | (gray << 8) | gray;
    }
    @Override
    public final int getArgb(final int x, final int y) {
        gray = (pixels[y * width + x] & 0xFFFF) >> 8;
        return 0xFF000000 | (gray << 16) | (gray << 8) | gray;
    }
}
