/*
 * Builds a palette image from caller-given color tables and stores pixel indices one per byte at
 * eight bits or packed by bit offset otherwise; depths up to 4 get a packed binary layout. setData
 * copies already laid-out rows directly.
 */
package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/**
 * Writers used to create images in different image formats
 */
public final class PackedIndexedPixelWriter implements PixelWriter {

    private final BufferedImage image;
    private final byte[] pixels;
    private final int mult,mask,bitsPerBand;

    public PackedIndexedPixelWriter(final int w, final int h, final int bitsPerBand, final byte[] red, final byte[] green, final byte[] blue){
        if(bitsPerBand>4){
            final IndexColorModel cm = new IndexColorModel(bitsPerBand, 1 << bitsPerBand, red, green, blue);
            image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        }else{

            final IndexColorModel cm = new IndexColorModel(bitsPerBand, 1 << bitsPerBand, red, green, blue);
            image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        }

        this.bitsPerBand =bitsPerBand;
        // At 8 bits mult is the row length in bytes, otherwise in bits rounded up to whole bytes;
        // e.g. width 3 at 4 bits gives 12, rounded to 16.
        this.mult= bitsPerBand==8 ? w : ((w*bitsPerBand+7)>>3)<<3;//actual size rounded up to next byte

        this.mask =(1<<bitsPerBand)-1;

        pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

    }

    @Override
    public final void setPixel(final int x, final int y, final int color) {

        if(bitsPerBand==8){
            pixels[y*mult+x]= (byte) color;
            return;
        }

        final int val = color&mask;

        final int i = y * mult + x * bitsPerBand;
        final int bit = i & 7;
        final int nextByte = i >> 3;

        final int v = pixels[nextByte] & 255;

        // When bit plus bitsPerBand exceeds 8 the shift is negative, and the else branch treats
        // this byte and the next as one 16-bit value.
        final int shift= 8-bit-bitsPerBand;

        if(shift>=0){
            final int shiftMask = mask << shift;

            pixels[nextByte] = (byte) ((v & ~shiftMask) | (val << shift));
        }else{
            //value spans two bytes
            final int vv1 = pixels[nextByte+1] & 255;
            final int full= (v<<8)|vv1;

            // E.g. a 3-bit value at bit 6: fullShift is 7, so it fills bits 9 to 7 of the pair,
            // the low two bits of the first byte and the top bit of the second.
            final int fullShift= 16-bit-bitsPerBand;
            final int shiftMask = mask << fullShift;

            final int fullV=((full & ~shiftMask) | (val << fullShift));

            pixels[nextByte] = (byte) (fullV>>8);
            pixels[nextByte+1] = (byte) (fullV);
        }
    }

    @Override
    public final BufferedImage getImage() {
        return image;
    }

    @Override
    public final void setData(byte[] data) {
        System.arraycopy(data, 0, pixels, 0, data.length);
    }

}
