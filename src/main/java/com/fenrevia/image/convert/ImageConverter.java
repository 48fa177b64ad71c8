package com.fenrevia.image.convert;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Utility for image conversions using Java Imaging's rendering hints
 */
public final class ImageConverter {
    private static final RenderingHints renderingHints;

    static {
        renderingHints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        renderingHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /**
     * Converts a BufferedImage to RGB color model
     * @param image The source image to convert
     * @param hints Optional rendering hints for the conversion process (can be null)
     * @return The image in TYPE_INT_RGB format (the source itself if already of that type)
     */
    public static BufferedImage toRgb(BufferedImage image, final RenderingHints hints) {
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB: return image;
            case BufferedImage.TYPE_INT_ARGB: {
                final int[] source = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

                final BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                final int[] destination = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
                System.arraycopy(source, 0, destination, 0, source.length);

                return bufferedImage;
            }
            default:
                final BufferedImage bufferedImage2 = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);

                final RenderingImageOp op = new RenderingImageOp(hints);
                op.filter(image, bufferedImage2);

                return bufferedImage2;
        }
    }

    /**
     * Converts a BufferedImage to ARGB color model
     * @param bi The source image to convert
     * @return The image in TYPE_INT_ARGB format (the source itself if already of that type)
     */
    public static BufferedImage toArgb(BufferedImage bi) {

        if(bi.getType() != BufferedImage.TYPE_INT_ARGB) {

            final BufferedImage newImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);

            final RenderingImageOp op = new RenderingImageOp(null);
            op.filter(bi, newImage);

            bi = newImage;
        }

        return bi;
    }
}
