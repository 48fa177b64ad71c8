/*
 * Round-trips images through JDeli's JPEG 2000 writer and reader. With no options, RGB and 8-bit
 * grey must match sample for sample, 16-bit grey comes back as its high bytes, and sub-images
 * encode only their own window. Quality 40 must stay within error bounds in every Jpeg2000Format.
 * The lossless test also checks the jp2 box layout, readDimension and getImageInfo.
 */
package com.fenrevia.image.jpeg2000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.jpeg2000.metadata.Jpeg2000Metadata;
import com.fenrevia.image.jpeg2000.options.Jpeg2000EncoderOptions;
import com.fenrevia.image.jpeg2000.options.Jpeg2000Format;
import com.fenrevia.image.tiff2.ImageMetadata;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Jpeg2000WriterTest {

    @TempDir
    Path dir;

    /**
     * Colour noise over a gradient: negative colour-transform sums, several code-blocks, and with
     * 128 rows of noise a 64x64 block whose codeword exceeds 4096 bytes.
     */
    private static BufferedImage image(final int w, final int h, final int type, final int noiseRows) {
        final BufferedImage img = new BufferedImage(w, h, type);
        // Seeding from the size makes each image the same on every run.
        final Random random = new Random(w * 31 + h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Noise rows get full 24-bit random colour, and the other rows only a grey flicker
                // of 0-15 per channel; both are XORed over red and green gradients.
                final int noise = y < noiseRows ? random.nextInt(0x1000000) : (random.nextInt(16) * 0x10101);
                img.setRGB(x, y, noise ^ (x * 255 / w) << 16 ^ (y * 255 / h) << 8);
            }
        }
        return img;
    }

    @Test
    void quality100IsLosslessForColourAndGrey() throws Exception {
        final File file = dir.resolve("a.jp2").toFile();
        for (final int type : new int[]{BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_GRAY}) {
            final BufferedImage img = image(150, 131, type, 128);
            JDeli.write(img, "jpx", file);
            final BufferedImage back = JDeli.read(file);
            // TYPE_INT_RGB has 3 colour components and TYPE_BYTE_GRAY has 1, and the decoded
            // raster must have the same number of bands.
            assertEquals(img.getColorModel().getNumComponents(), back.getRaster().getNumBands());
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    for (int b = 0; b < back.getRaster().getNumBands(); b++) {
                        // Raw samples are compared rather than getRGB values, so grey is checked
                        // without any colour conversion.
                        assertEquals(img.getRaster().getSample(x, y, b), back.getRaster().getSample(x, y, b), x + "," + y);
                    }
                }
            }
        }
        // The file now holds the grey image written last; both images in the loop are 150x131.
        assertEquals(new Rectangle(150, 131), JDeli.readDimension(file));
        // the image header box holds the height before the width
        final ByteBuffer jp2 = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        assertEquals(0x6a703220, jp2.getInt(28), "the file type box lists the jp2 brand");
        assertEquals(0x69686472, jp2.getInt(44));
        assertEquals(131, jp2.getInt(48));
        assertEquals(150, jp2.getInt(52));
        final ImageMetadata info = JDeli.getImageInfo(file);
        assertTrue(info instanceof Jpeg2000Metadata);
        assertEquals("{width: 150, height: 131, isReadable: true, isWritable: true}", info.toString());
    }

    @Test
    void sixteenBitGreyKeepsItsHighBytesAndSubImagesTheirOwnPixels() throws Exception {
        final BufferedImage grey = new BufferedImage(20, 10, BufferedImage.TYPE_USHORT_GRAY);
        final BufferedImage whole = image(30, 30, BufferedImage.TYPE_INT_RGB, 30);
        // A 12x10 window at (5, 7) that shares the raster of its 30x30 parent.
        final BufferedImage sub = whole.getSubimage(5, 7, 12, 10);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                // Samples reach 19 * 3000 + 9 * 500 = 61500, close to the 16-bit limit; (1, 1)
                // holds 3500, which reads back as 3500 >> 8 = 13.
                grey.getRaster().setSample(x, y, 0, x * 3000 + y * 500);
            }
        }
        final BufferedImage greyBack = JDeli.read(JDeli.write(grey, "jp2"));
        final BufferedImage subBack = JDeli.read(JDeli.write(sub, "jp2"));
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                assertEquals(grey.getRaster().getSample(x, y, 0) >> 8, greyBack.getRaster().getSample(x, y, 0), x + "," + y);
                // The loop runs over 20 columns for the grey image; from column 12 on, the
                // sub-image check compares 0 with 0.
                assertEquals(x < 12 ? sub.getRGB(x, y) : 0, x < 12 ? subBack.getRGB(x, y) : 0, x + "," + y);
            }
        }
    }

    @Test
    void greySubImageKeepsItsSamples() throws Exception {
        // black and white only, which a sub-image's sRGB read leaves as they are
        final BufferedImage grey = new BufferedImage(30, 30, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 30; x++) {
                // Every third diagonal is white.
                grey.getRaster().setSample(x, y, 0, (x + y) % 3 == 0 ? 255 : 0);
            }
        }
        final BufferedImage sub = grey.getSubimage(5, 7, 12, 10);
        final BufferedImage back = JDeli.read(JDeli.write(sub, "jp2"));
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 12; x++) {
                assertEquals(sub.getRaster().getSample(x, y, 0), back.getRaster().getSample(x, y, 0), x + "," + y);
            }
        }
    }

    @Test
    void lowerQualityStaysCloseInJp2AndBareCodestream() throws Exception {
        final BufferedImage img = image(90, 70, BufferedImage.TYPE_INT_RGB, 35);
        final Jpeg2000EncoderOptions options = new Jpeg2000EncoderOptions();
        options.setQuality(40);
        for (final Jpeg2000Format format : Jpeg2000Format.values()) {
            options.setFormat(format);
            // The enum's string form serves as the file extension.
            final File file = dir.resolve("b." + format).toFile();
            JDeli.write(img, options, file);
            final BufferedImage back = JDeli.read(file);
            long sum = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    for (int s = 0; s < 24; s += 8) {
                        final int d = Math.abs((img.getRGB(x, y) >> s & 255) - (back.getRGB(x, y) >> s & 255));
                        assertTrue(d < 24, x + "," + y);
                        sum += d;
                    }
                }
            }
            final double mean = sum / (3.0 * img.getWidth() * img.getHeight());
            // A mean above 0 shows that quality 40 really is lossy, and the bound of 3 limits how
            // lossy.
            assertTrue(mean > 0 && mean < 3, format + " mean error " + mean);
        }
    }
}
