/*
 * Copies pixels from one BufferedImage into another, picking a method by the two image types: a
 * raw raster copy when the types match, a brightness threshold into a one-bit image, a direct
 * gray-to-ARGB fill from a gray source, or a ColorConvertOp with the stored hints otherwise. A
 * null destination is built from the source's color model and a compatible raster.
 */
package com.fenrevia.image.convert;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;

final class RenderingImageOp implements BufferedImageOp {

    private final RenderingHints hints;

    public RenderingImageOp(final RenderingHints hints){
        this.hints=hints;
    }


    @Override
    public final BufferedImage filter(final BufferedImage src, BufferedImage dest) {
        if (dest == null) {
            dest = createCompatibleDestImage(src, null);
        }

        // Equal types mean the same raster layout, so samples are copied directly with no color
        // math.
        if (src.getType() == dest.getType()) {
            dest.getRaster().setRect(src.getRaster());
        } else if(dest.getType()==BufferedImage.TYPE_BYTE_BINARY){
            //make black and white
            final int width = src.getWidth();
            final int height = src.getHeight();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    final int	rgb = src.getRGB(x, y);
                    final int  	red = (rgb >> 16) & 0xff,
                            green = (rgb >> 8) & 0xff,
                            blue = (rgb) & 0xff,
                            l = red + green + blue;

                    // The channel sum ranges 0..765, and 383 lies just above half; e.g.
                    // 128,128,128 sums to 384 and becomes white, while 127,127,127 sums to 381 and
                    // becomes black.
                    if(l>=383) {
                        dest.setRGB(x, y, Color.WHITE.getRGB());
                    }else {
                        dest.setRGB(x, y, 0);
                    }
                }
            }
        } else if(src.getType() == BufferedImage.TYPE_BYTE_GRAY){
            final int width = src.getWidth();

            // Walks the gray backing bytes in order; with width 100, index 250 maps to column 50
            // of row 2.
            final byte[] pixels = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
            for (int x = 0; x < pixels.length; x++) {
                final int	rgb = pixels[x] & 0xff;

                // The gray value is repeated into red, green and blue with alpha forced to 255, so
                // 0x80 becomes 0xFF808080.
                dest.setRGB(x % width,x / width, (255<<24)|(rgb << 16)|(rgb << 8)|rgb);
            }
        } else {
            try{
                new ColorConvertOp(hints).filter(src, dest);

            }catch(final Exception e){

                // Any conversion failure is rethrown unchecked, with the cause kept only as
                // message text.
                throw new RuntimeException("Exception "+e+" creating argb image");
            }
        }
        
        return dest;
    }


    @Override
    public final Rectangle2D getBounds2D(final BufferedImage src) {
        return new Rectangle2D.Float(0, 0, src.getWidth(), src.getHeight());
    }

    @Override
    public final BufferedImage createCompatibleDestImage(final BufferedImage src, ColorModel destCM) {
        if (destCM == null) {
            destCM = src.getColorModel();
        }
        return new BufferedImage(destCM, src.getRaster().createCompatibleWritableRaster(),
                src.isAlphaPremultiplied(), null);
    }

    @Override
    public final Point2D getPoint2D(final Point2D srcPt, final Point2D dstPt) {
        return srcPt;
    }

    @Override
    public final RenderingHints getRenderingHints()
    {
        return hints;
    }
}
