/*
 * Reads four-byte pixels from a byte raster whose rows are packed back to back, putting the first
 * byte in the top eight bits. Both methods return the same value and write shared scratch fields,
 * so one instance should serve one thread at a time.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * 4-byte pixels in a DataBufferByte, alpha byte first.
 */
public final class Argb32PixelReader implements PixelReader {

    private final byte[] pixels;
    private final int stride;
    private int alpha, red, blue, green, offset;
    public Argb32PixelReader(final BufferedImage image) {
        this.pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        this.stride = image.getWidth() * 4;
    }
    @Override
    public final int getRgb(final int x, final int y) {
        // The offset is row-major at four bytes per pixel; e.g. x = 2, y = 1 in a 10-pixel-wide
        // image starts at byte 48.
        offset = y * stride + x * 4;
        alpha = pixels[offset] & 0xFF;
        red = pixels[offset + 1] & 0xFF;
        green = pixels[offset + 2] & 0xFF;
        blue = pixels[offset + 3] & 0xFF;
        // The bytes keep their order; e.g. 0xFF, 0x11, 0x22, 0x33 give 0xFF112233. getRgb keeps
        // alpha too.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
    @Override
    public final int getArgb(final int x, final int y) {
        offset = y * stride + x * 4;
        alpha = pixels[offset] & 0xFF;
        red = pixels[offset + 1] & 0xFF;
        green = pixels[offset + 2] & 0xFF;
        blue = pixels[offset + 3] & 0xFF;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
