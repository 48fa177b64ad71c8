/*
 * Expands 16-bit pixels holding five bits each of red, green and blue into 8-bit channels; bit 15
 * is ignored. getRgb leaves the top byte zero and getArgb sets it to 0xFF.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * 16-bit 5-5-5 RGB in a DataBufferUShort.
 */
public final class Rgb555PixelReader implements PixelReader {

    private final short[] pixels;
    private final int width;
    private int packed, red, green, blue;

    public Rgb555PixelReader(final BufferedImage image) {
        pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        width = image.getWidth();
    }
    @Override
    public final int getRgb(final int x, final int y) {
        packed = pixels[y * width + x] & 0xFFFF;
        // Scaling by 255 / 31 maps 0 to 0 and 31 to 255; e.g. 16 gives 4080 / 31 = 131 after
        // integer division.
        red = (packed >> 10) & 0x1F; red = red * 255 / 31;
        green = (packed >> 5) & 0x1F; green = green * 255 / 31;
        blue = packed & 0x1F; blue = blue * 255 / 31;
        return red << 16 | green << 8 | blue;
    }
    @Override
    public final int getArgb(final int x, final int y) {
        packed = pixels[y * width + x] & 0xFFFF;
        red = (packed >> 10) & 0x1F; red = red * 255 / 31;
        green = (packed >> 5) & 0x1F; green = green * 255 / 31;
        blue = packed & 0x1F; blue = blue * 255 / 31;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
