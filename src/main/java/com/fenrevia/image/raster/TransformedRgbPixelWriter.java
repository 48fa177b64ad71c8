/*
 * Gathers four 8-bit components per pixel in an int array backing a TYPE_INT_RGB image and, when
 * the image is requested, replaces each packed value with what ColorSpaceConverter.convert returns
 * for those four components.
 */
package com.fenrevia.image.raster;

import com.fenrevia.image.jpeg2000.ColorSpaceConverter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Writers used to create images in different image formats
 */
public final class TransformedRgbPixelWriter implements PixelWriter {

    private final BufferedImage image;
    private final int[] pixels;
    private final int width;

    public TransformedRgbPixelWriter(final int width, final int height){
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
         *  apply correct ColorSpace to PixelData
         */

        final ColorSpaceConverter transform = new ColorSpaceConverter();

        // Conversion runs in place on each getImage call, so fetch the image once, after all
        // pixels are set.
        for (int x = 0; x < pixels.length; x++) {
            final int rgb = pixels[x];
            // The top byte is unpacked with >>> so it stays in 0..255 instead of going negative.
            final int verabc = rgb>>>24;

            final int vera = (rgb>>16)&255;
            final int verb = (rgb>>8)&255;
            final int verc = rgb&255;

            pixels[x] = transform.convert(verabc ,vera, verb, verc);
        }

        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        final int count = data.length / 4;
        int i = 0;

        for (int z = 0; z < count; z++) {
            // The first of each four bytes lands in the top byte; trailing bytes short of four are
            // ignored.
            pixels[z] = (data[i++] & 0xFF) << 24|((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
        }
    }

}
