/*
 * Checks ImageScaler and ImageConverter on images built in memory. The scaler must reach the
 * requested size and keep a flat colour within two levels per channel, and it must also handle a
 * raster of 16-bit components. The converter must carry pixels from a byte BGR image to integer
 * ARGB and RGB images unchanged.
 */
package com.fenrevia.image.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrevia.image.convert.ImageConverter;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class ScaleAndConvertTest {

    @Test
    void scalerResizesAndKeepsAFlatColour() {
        // Each pair is a target width and height for the 40x20 source: half size, double size, and
        // a tiny 3x2.
        for (final int[] size : new int[][]{{20, 10}, {80, 40}, {3, 2}}) {
            final BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 40; x++) {
                    img.setRGB(x, y, 0x336699);
                }
            }
            final BufferedImage scaled = ImageScaler.scale(img, size[0], size[1]);
            assertEquals(size[0], scaled.getWidth());
            assertEquals(size[1], scaled.getHeight());
            // top centre, away from the diagonals and text of the trial mark
            final int rgb = scaled.getRGB(size[0] / 2, 0);
            // Each channel is shifted down and masked to 0..255, then may differ from the source
            // by at most 2, so resampling round-off passes; for the 3x2 target the sample is pixel
            // (1, 0).
            assertEquals(0x33, rgb >> 16 & 255, 2);
            assertEquals(0x66, rgb >> 8 & 255, 2);
            assertEquals(0x99, rgb & 255, 2);
        }
    }

    @Test
    void scalerShrinksAnImageOfCustomLayoutBelowFourPixels() {
        // Sixteen-bit sRGB components without alpha give an image with no predefined BufferedImage
        // type, so the scaler meets a layout other than the usual integer or byte ones; only the
        // resulting size is checked.
        final ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        final BufferedImage img = new BufferedImage(cm, cm.createCompatibleWritableRaster(8, 8), false, null);
        final BufferedImage scaled = ImageScaler.scale(img, 3, 2);
        assertEquals(3, scaled.getWidth());
        assertEquals(2, scaled.getHeight());
    }

    @Test
    void converterGivesRgbAndArgbImagesOfTheSamePixels() {
        final BufferedImage bgr = new BufferedImage(3, 2, BufferedImage.TYPE_3BYTE_BGR);
        bgr.setRGB(1, 1, 0x123456);
        final BufferedImage argb = ImageConverter.toArgb(bgr);
        assertEquals(BufferedImage.TYPE_INT_ARGB, argb.getType());
        // The BGR source has no alpha, so the ARGB copy reports the pixel fully opaque with alpha
        // 0xFF.
        assertEquals(0xFF123456, argb.getRGB(1, 1));
        final BufferedImage rgb = ImageConverter.toRgb(argb, null);
        assertEquals(BufferedImage.TYPE_INT_RGB, rgb.getType());
        // getRGB on an RGB image reports alpha 0xFF, so the pixel reads back the same as in the
        // ARGB copy.
        assertEquals(0xFF123456, rgb.getRGB(1, 1));
        // Pixel (0, 0) was never set and stays black, which comes back as opaque 0xFF000000.
        assertEquals(0xFF000000, ImageConverter.toRgb(bgr, null).getRGB(0, 0));
    }
}
