package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;

/**
 * Generic fallback that works for any BufferedImage by reading through
 * {@link BufferedImage#getRGB(int, int)}.
 */
public final class BufferedImagePixelReader implements PixelReader {

    private final BufferedImage image;

    public BufferedImagePixelReader(final BufferedImage image) {
        this.image = image;
    }
    @Override
    public final int getRgb(final int x, final int y) {
        // getRGB converts through the image's colour model to default ARGB, so getRgb also carries
        // the alpha byte.
        return image.getRGB(x, y);
    }
    @Override
    public final int getArgb(final int x, final int y) {
        return image.getRGB(x, y);
    }
}
