/*
 * Looks up each one-byte pixel in a 256-entry copy of the image's palette, and both methods return
 * that ARGB entry with its alpha.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/**
 * 8-bit indexed pixels in a DataBufferByte - one byte per pixel, no bit-unpacking.
 */
public final class IndexedBytePixelReader implements PixelReader {

    /**
     * The size is fixed at 256 so any byte index fits; entries beyond the colour model's map size
     * stay 0.
     */
    private final int[] palette = new int[256];
    private final IndexColorModel colorModel;
    private final byte[] pixels;
    private final int width;
    public IndexedBytePixelReader(final BufferedImage image) {
        this.colorModel = (IndexColorModel) image.getColorModel();
        this.colorModel.getRGBs(palette);
        this.pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        this.width = image.getWidth();
    }
    @Override
    public final int getRgb(final int x, final int y) {
        // The mask turns bytes above 127 into indices 128 to 255 instead of negative ones.
        return palette[pixels[y * width + x] & 0xFF];
    }
    @Override
    public final int getArgb(final int x, final int y) {
        return palette[pixels[y * width + x] & 0xFF];
    }
}
