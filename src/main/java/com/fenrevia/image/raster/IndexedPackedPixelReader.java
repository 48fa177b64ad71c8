/*
 * Unpacks palette indices stored several to a byte, with the first pixel in the highest bits, and
 * both methods return the matching ARGB palette entry. Each row starts on a byte boundary.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/**
 * Indexed pixels packed several to a byte, looked up in the colour model's palette.
 */
public final class IndexedPackedPixelReader implements PixelReader {

    private final byte[] pixels;
    private final int stride;
    private final int[] palette = new int[256];
    private final int bitsPerPixel;
    private final int mask, shift, pixelsPerByte;
    private final IndexColorModel colorModel;
    public IndexedPackedPixelReader(final BufferedImage image) {

        this.colorModel = (IndexColorModel) image.getColorModel();
        this.colorModel.getRGBs(palette);
        this.bitsPerPixel = this.colorModel.getPixelSize();
        this.mask = (1 << bitsPerPixel) - 1;

        this.pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // Rows round up to whole bytes; e.g. 10 pixels at 1 bit take (10 + 7) / 8 = 2 bytes.
        this.stride = (image.getWidth() * bitsPerPixel + 7) / 8;
        // These step sizes assume the pixel size divides 8, as with 1, 2, 4 or 8 bits.
        this.pixelsPerByte = 8 / bitsPerPixel;
        this.shift = 8 - bitsPerPixel;
    }
    @Override
    public final int getRgb(final int x, final int y) {
        final int byteIndex = y * stride + ((x * bitsPerPixel) >> 3);
        final int packed = pixels[byteIndex] & 0xFF;
        // For 2 bits and x = 5: byte 1 of the row, 5 % 4 = 1, shift 6 - 2 = 4, so bits 5 and 4
        // hold the index.
        final int shiftValue = shift - (x % pixelsPerByte) * bitsPerPixel;
        return palette[(packed >> shiftValue) & mask];
    }
    @Override
    public final int getArgb(final int x, final int y) {
        final int byteIndex = y * stride + ((x * bitsPerPixel) >> 3);
        final int packed = pixels[byteIndex] & 0xFF;
        final int value = shift - (x % pixelsPerByte) * bitsPerPixel;
        return palette[(packed >> value) & mask];
    }
}
