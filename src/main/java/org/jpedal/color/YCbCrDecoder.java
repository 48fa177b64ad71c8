/*
 * Converts interleaved 8-bit YCbCr triplets into an opaque ARGB image, using integer fixed-point
 * arithmetic scaled by 256 and clamping each channel to 0–255.
 */
package org.jpedal.color;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public final class YCbCrDecoder extends ColorDecoder {

    public YCbCrDecoder() {
        super();
    }

    @Override
    public BufferedImage decode(final byte[] decoded, final int width, final int height) {
        // Rejects non-positive sizes and input with fewer than three bytes per pixel; the long
        // cast stops width*height*3 from overflowing int.
        if (width <= 0 || height <= 0 || (long) width * height * 3 > decoded.length) {
            throw new IllegalArgumentException("Image data too short for " + width + 'x' + height + " YCbCr image");
        }
        final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] dataAsInt = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        int out = 0;
        for (int p = 0, max = height * width * 3; p < max; p += 3) {

            int y = (0xFF & decoded[p]) << 8;
            int cb = (0xFF & decoded[p + 1]) - 128;
            int cr = (0xFF & decoded[p + 2]) - 128;

            int rnd = 128;
            // Coefficients are conversion factors times 256 (359≈1.402, 454≈1.772), and adding 128
            // before the shift rounds: Y 100 with Cb and Cr 128 gives r = 100.
            int r = (y + rnd + 359 * cr) >> 8;
            int g = (y + rnd - 88 * cb - 183 * cr) >> 8;
            int b = (y + rnd + 454 * cb) >> 8;

            // 0xAARRGGBB
            r = Math.max(0, Math.min(255, r));
            g = Math.max(0, Math.min(255, g));
            b = Math.max(0, Math.min(255, b));
            final int col = (0xFF << 24) | (r << 16) | (g << 8) | b;
            dataAsInt[out++] = col;
        }

        return bi;
    }
}
