/*
 * Builds a TYPE_INT_ARGB image by writing packed pixels straight into its backing int array,
 * either one at a time by coordinate or in bulk from bytes.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Writers used to create images in different image formats
 */
public final class ArgbPixelWriter implements PixelWriter {

    private final BufferedImage image;
    private final int[] pixels;
    private final int width;

    public ArgbPixelWriter(final int width, final int height){
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width=width;
    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {
        // Pixels are stored row by row, so (x, y) maps to index y*width+x.
        pixels[y*width+x] = color;
    }

    @Override
    public final BufferedImage getImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        final int count = data.length / 4;
        int i = 0;

        for (int z = 0; z < count; z++) {
            // Input is four bytes per pixel in R, G, B, A order, with the fourth byte moved to the
            // top alpha bits; trailing bytes short of four are ignored.
            pixels[z] = ((data[i++] & 255) << 16) | ((data[i++] & 255) << 8) | (data[i++] & 255) | ((data[i++] & 255) << 24);
        }
    }

}
