/*
 * Builds an 8-bit grayscale image whose backing byte array is filled by coordinate or by a bulk
 * copy of one byte per pixel.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Writers used to create images in different image formats
 */
public final class GrayPixelWriter implements PixelWriter {

    private final BufferedImage image;
    private final byte[] pixels;
    private final int width,height;

    public GrayPixelWriter(final int width, final int height){

        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

        this.height = height;
        this.width=width;
        pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {
        // Only the low 8 bits of color are stored.
        pixels[y*(width)+x] = (byte) color;
    }

    @Override
    public final BufferedImage getImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        // The copy length is capped at width*height, so extra input bytes are dropped and short
        // input leaves the rest of the image unchanged.
        System.arraycopy(data, 0, pixels, 0, Math.min(height * width, data.length));
    }
}
