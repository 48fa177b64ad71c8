/*
 * Reads three-byte pixels stored blue, green, red from a byte raster whose rows are packed back to
 * back. Because the layout carries no alpha, getRgb leaves the top byte zero while getArgb sets it
 * to 0xFF.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * 3-byte BGR in a DataBufferByte.
 */
public final class Bgr24PixelReader implements PixelReader {

    private final byte[] pixels;
    private final int stride;

    private int red, green, blue, offset;
    public Bgr24PixelReader(final BufferedImage image) {
        pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        stride = image.getWidth() * 3;
    }
    @Override
    public final int getRgb(final int x, final int y) {
        offset = y * stride + x * 3;
        blue = pixels[offset] & 0xFF;
        green = pixels[offset + 1] & 0xFF;
        red = pixels[offset + 2] & 0xFF;
        // Bytes 0x10, 0x20, 0x30 give 0x302010 here and 0xFF302010 from getArgb.
        return (red << 16) | (green << 8) | blue;
    }
    @Override
    public final int getArgb(final int x, final int y) {
        offset = y * stride + x * 3;
        blue = pixels[offset] & 0xFF;
        green = pixels[offset + 1] & 0xFF;
        red = pixels[offset + 2] & 0xFF;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
