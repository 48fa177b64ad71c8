/*
 * Builds a 16-bit grayscale image by writing samples into its backing short array, by coordinate
 * or in bulk from big-endian byte pairs.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * Writers used to create images in different image formats
 */
public final class Gray16PixelWriter implements PixelWriter {

    private final BufferedImage image;
    private final short[] pixels;
    private final int width;

    public Gray16PixelWriter(final int width, final int height){
        image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        this.width=width;

        pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();

    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {
        // The cast keeps the low 16 bits of color; rows are laid out so (x, y) maps to y*width+x.
        pixels[y*(width)+x] = (short) color;
    }


    @Override
    public final BufferedImage getImage() {
        return image;
    }


    @Override
    public final void setData(final byte[] data) {
        int index = 0;

        final int count=data.length>>1;

        for (int ii = 0; ii < count; ii++) {
            // Two bytes form one sample, high byte first, e.g. 0x01, 0x02 gives 258; an odd
            // trailing byte is ignored.
            pixels[ii]=(short) (((data[index++] & 255) << 8) | (data[index++] & 255));
        }
    }
}
