package com.fenrevia.image.raster;

/**
 * A uniform view of positioned pixel access for internal encoder use.
 * Each encoder picks the reader matching its BufferedImage layout.
 */
public interface PixelReader {

    /**
     * @return packed RGB pixel
     */
    int getRgb(final int x, final int y);

    /**
     * @return packed ARGB pixel
     */
    int getArgb(final int x, final int y);
}
