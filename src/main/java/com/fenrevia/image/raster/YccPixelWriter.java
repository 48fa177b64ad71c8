/*
 * Holds YCbCr samples packed as Y, Cb, Cr in an int array backing a TYPE_INT_RGB image and
 * converts them to RGB in place when the image is requested, so it should be fetched once, after
 * all pixels are set.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Writers used to create images in different image formats
 */
public final class YccPixelWriter implements PixelWriter {

    private final BufferedImage image;
    private final int[] pixels;
    private final int width;

    public YccPixelWriter(final int width, final int height){
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width=width;

    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {
        pixels[y*width+x] = color;
    }


    @Override
    public final BufferedImage getImage() {

        /**
         *  convert YCbCr pixel data to RGB
         */
        for (int x = 0; x < pixels.length; x++) {
            final int rgb = pixels[x];

            final int Y = (rgb >> 16) & 255;
            final int Cb = (rgb >> 8) & 255;
            final int Cr = rgb & 255;

            // Fixed-point math scaled by 256: 359, 88, 183 and 454 are about 1.402, 0.344, 0.714
            // and 1.772 times 256, and the added 128 rounds the final shift.
            final int yy = (Y << 8) + 128;
            final int cb = Cb - 128;
            final int cr = Cr - 128;
            final int red = (yy + 359 * cr) >> 8;
            final int green = (yy - 88 * cb - 183 * cr) >> 8;
            final int blue = (yy + 454 * cb) >> 8;

            // Results can leave 0..255, e.g. Y=255, Cr=255 gives red (65408+359*127)>>8 = 433,
            // clamped to 255.
            final int r = red < 0 ? 0 : Math.min(red, 255);
            final int g = green < 0 ? 0 : Math.min(green, 255);
            final int b = blue < 0 ? 0 : Math.min(blue, 255);

            pixels[x] = (r << 16) | (g << 8) | b;
        }

        return image;
    }

    @Override
    public final void setData(byte[] data) {
        final int count = data.length / 3;
        int i = 0;

        for (int z = 0; z < count; z++) {
            pixels[z] = ((data[i++] & 255) << 16) | ((data[i++] & 255) << 8) | (data[i++] & 255);
        }
    }

}
