/*
 * Builds a packed one-, two- or four-bit gray image and sets pixels by bit offset in its backing
 * byte array. The two- and four-bit cases get evenly spaced gray palettes; any other depth leaves
 * the image and pixels null.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/**
 * Writers used to create images in different image formats
 */
public final class IndexedPixelWriter implements PixelWriter {
    final private byte[] pixels;
    private final int bitsPerPixel;
    private final int mult;
    private final int mask;
    private BufferedImage image;

    public IndexedPixelWriter(final int w, final int h, final int bitsPerBand){

        switch(bitsPerBand){
            case 1:
                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
                break;
            case 2:
                final int cmapSize = 1 << bitsPerBand;
                final byte[] map = new byte[cmapSize];

                int j = 0;

                // Steps of 85 give levels 0, 85, 170, 255; the four-bit case below uses steps of
                // 17 for sixteen levels.
                for (int i = 0; i < 256; i += 85) {
                    map[j++] = (byte) i;
                }

                final IndexColorModel cm = new IndexColorModel(bitsPerBand, cmapSize, map, map, map);
                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);

                break;
            case 4:
                final int cmapSizeB = 1 << bitsPerBand;
                final byte[] mapB = new byte[cmapSizeB];

                int jB = 0;

                for (int i = 0; i < 256; i += 17) {
                    mapB[jB++] = (byte) i;
                }

                final IndexColorModel cmB = new IndexColorModel(bitsPerBand, cmapSizeB, mapB, mapB, mapB);
                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cmB);

                break;
        }
        this.bitsPerPixel =bitsPerBand;
        // Each row starts on a byte boundary, so mult is the row length in bits rounded up to a
        // multiple of 8; e.g. width 5 at 2 bits is 10 bits, rounded to 16.
        this.mult = (((w*bitsPerBand+7)>>3)<<3);//actual size rounded up to next byte

        this.mask =(1<<bitsPerBand)-1;


        pixels = image!=null ? ((DataBufferByte) image.getRaster().getDataBuffer()).getData() : null;
    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {
        final int val = color&mask;

        final int i = y * mult + x * bitsPerPixel;
        final int bit = i & 7;
        final int nextByte = i >> 3;

        final int v = pixels[nextByte] & 255;

        // Pixels fill each byte from its high bits down; e.g. a 2-bit pixel at x=1, y=0 has i=2,
        // so shift is 4. Since 1, 2 and 4 divide 8, no pixel spans two bytes.
        final int shift = 8 - bit - bitsPerPixel;
        final int shiftMask = mask << shift;

        pixels[nextByte] = (byte) ((v & ~shiftMask) | (val << shift));
    }

    @Override
    public final BufferedImage getImage() {
        return image;
    }

    @Override
    public final void setData(final byte[] data) {
        System.arraycopy(data, 0, pixels, 0, data.length);
    }
}
