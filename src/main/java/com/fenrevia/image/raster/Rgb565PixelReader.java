/*
 * Expands 16-bit pixels holding five bits of red, six of green and five of blue into 8-bit
 * channels. getRgb leaves the top byte zero and getArgb sets it to 0xFF.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * 16-bit 5-6-5 RGB in a DataBufferUShort.
 */
public final class Rgb565PixelReader implements PixelReader {

    private final short[] pixels;
    private final int width;
    private int packed, red, green, blue;

    public Rgb565PixelReader(final BufferedImage image) {
        pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }
    @Override
    public final int getRgb(final int x, final int y) {
        packed = pixels[y * width + x] & 0xFFFF;
        red = (packed >> 11) & 0x1F; red = red * 255 / 31;
        // Green has six bits, so it scales by 255 / 63; e.g. 32 gives 8160 / 63 = 129 after
        // integer division, and 0xFFFF becomes 0xFFFFFF.
        green = (packed >> 5) & 0x3F; green = green * 255 / 63;
        blue = packed & 0x1F; blue = blue * 255 / 31;
        return red << 16 | green << 8 | blue;
    }
    @Override
    public final int getArgb(final int x, final int y) {
        packed = pixels[y * width + x] & 0xFFFF;
        red = (packed >> 11) & 0x1F; red = red * 255 / 31;
        green = (packed >> 5) & 0x3F; green = green * 255 / 63;
        blue = packed & 0x1F; blue = blue * 255 / 31;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
