/*
 * Expands one-byte gray samples into packed pixels by copying the byte into all three colour
 * channels.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * 8-bit grayscale in a DataBufferByte.
 */
public final class GrayscaleByteReader implements PixelReader {

    private final byte[] pixels;
    private final int width;
    private int gray;
    public GrayscaleByteReader(final BufferedImage image) {
        pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }
    @Override
    public final int getRgb(final int x, final int y) {
        // The raster is read row-major at one byte per pixel with no row padding.
        gray = pixels[y * width + x] & 0xFF;
        // 0x80 gives 0x808080 here, with no alpha; getArgb gives 0xFF808080.
        return (gray << 16) | (gray << 8) | gray;
    }
    @Override
    public final int getArgb(final int x, final int y) {
        gray = pixels[y * width + x] & 0xFF;
        return 0xFF000000 | (gray << 16) | (gray << 8) | gray;
    }
}
