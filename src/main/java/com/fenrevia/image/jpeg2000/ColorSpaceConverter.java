package com.fenrevia.image.jpeg2000;

/**
 * Converts four-channel CMYK samples (0 = no ink, 255 = full ink) to packed 0xRRGGBB.
 */
public class ColorSpaceConverter {

    /**
     * @return the packed RGB value of a CMYK colour
     */
    public int toRgb(final int c, final int m, final int y, final int k) {
        final int white = 255 - k;
        final int r = (255 - c) * white / 255;
        final int g = (255 - m) * white / 255;
        final int b = (255 - y) * white / 255;
        return r << 16 | g << 8 | b;
    }

    /**
     * Same as {@link #toRgb(int, int, int, int)}.
     */
    public int convert(final int c, final int m, final int y, final int k) {
        return toRgb(c, m, y, k);
    }
}
