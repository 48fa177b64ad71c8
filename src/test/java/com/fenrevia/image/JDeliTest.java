/*
 * Checks JDeli's public read, write, readDimension, getImageInfo, readEmbeddedThumbnail, process
 * and format-support methods across PNG, BMP, TIFF, GIF, JPEG (baseline, lossless and
 * four-component) and PDF. Fixtures are built in memory: with TestImages, with the JDK ImageIO
 * writers through writeJpeg, or byte by byte, as with the Exif segment spliced into a JPEG.
 * Lossless paths are compared pixel by pixel, and lossy ones against bounds on mean or per-channel
 * error. inTwoParts gives readers a stream whose available() understates its length.
 */
package com.fenrevia.image;

import static com.fenrevia.image.TestImages.assertSamePixels;
import static com.fenrevia.image.TestImages.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevia.image.encoder.OutputFormat;
import com.fenrevia.image.jpeg2000.ColorSpaceConverter;
import com.fenrevia.image.png.options.PngEncoderOptions;
import com.fenrevia.image.tiff.options.CompressionType;
import com.fenrevia.image.tiff.options.TiffEncoderOptions;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JDeliTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"png", "bmp", "tiff"})
    void losslessFormatsRoundTripThroughBytesStreamsAndFiles(final String format) throws Exception {
        // Covers a BGR int layout and a byte layout with alpha; the top byte of the seed gives
        // full alpha.
        for (final int type : new int[]{BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_4BYTE_ABGR}) {
            final BufferedImage img = TestImages.image(10, 7, 0xFF203040, type);
            final byte[] data = JDeli.write(img, format);
            // encoders may draw the trial mark into the image they are given; it is then part of both
            assertSamePixels(img, JDeli.read(data));
        }
        // A plain RGB image then goes through every kind of input: bytes, a stream, a file, and
        // readDimension on both a file and a split stream.
        final BufferedImage img = rgb(10, 7, 0x203040);
        final byte[] data = JDeli.write(img, format);
        assertSamePixels(img, JDeli.read(data));
        assertSamePixels(img, JDeli.read(new ByteArrayInputStream(data)));
        final File file = dir.resolve("a." + format).toFile();
        JDeli.write(img, format, file);
        assertSamePixels(img, JDeli.read(file));
        assertEquals(new Rectangle(10, 7), JDeli.readDimension(file));
        // The split stream's available() first reports only 10 bytes, so the size has to be read
        // without relying on it.
        assertEquals(new Rectangle(10, 7), JDeli.readDimension(inTwoParts(data)));
    }

    @Test
    void interlacedGifWithASmallColourTableIsReadAndWrittenOn() throws Exception {
        final BufferedImage img = new BufferedImage(5, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 5; x++) {
            // A black 5x10 image with row 1 white, so two colours.
            img.setRGB(x, 1, 0xFFFFFF);
        }
        final File file = dir.resolve("jdk.gif").toFile();
        // the JDK writer interlaces, with a colour table of two entries here
        ImageIO.write(img, "gif", file);
        final BufferedImage gif = JDeli.read(file);
        assertSamePixels(img, gif);
        final File tif = dir.resolve("gif.tif").toFile();
        JDeli.convert(file, tif);
        // the TIFF writer marks the decoded image as it marks this one
        assertSamePixels(copyOf(ConverterBase.optimiseImage(gif)), JDeli.read(tif));

        // LZW data going on with its full code table, without a clear code
        final byte[] px = new byte[18000];
        // Seed 1 makes the 18000 = 180 x 100 samples the same on every run.
        new Random(1).nextBytes(px);
        final BufferedImage full = JDeli.read(TestImages.gifWithoutClearCode(180, 100, px));
        for (int i = 0; i < px.length; i++) {
            // The helper's colour table maps byte v to grey (v, v, v). Sample i lands at x = i %
            // 180 and y = i / 180, so byte -1 must read back as 0xFFFFFFFF.
            assertEquals(0xFF000000 | (px[i] & 255) * 0x010101, full.getRGB(i % 180, i / 180), "pixel " + i);
        }
    }

    @Test
    void gifDitherKeepsTheLocalColourOfAWideImage() throws Exception {
        final int w = 200;
        final int h = 20;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red rises along x, green down y, and blue follows the low byte of x*y. This
                // gives thousands of colours, so the GIF writer has to reduce them.
                img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | (x * y & 255));
            }
        }
        final File file = dir.resolve("wide.gif").toFile();
        JDeli.write(img, OutputFormat.GIF, file);
        final BufferedImage back = JDeli.read(file);
        assertEquals(new Rectangle(w, h), JDeli.readDimension(Files.readAllBytes(file.toPath())));
        // error diffusion keeps the mean colour of each 4x4 block close to the source's
        double error = 0;
        for (int by = 0; by < h; by += 4) {
            for (int bx = 0; bx < w; bx += 4) {
                for (int s = 0; s < 24; s += 8) {
                    int diff = 0;
                    for (int y = by; y < by + 4; y++) {
                        for (int x = bx; x < bx + 4; x++) {
                            // Signed differences are summed before the absolute value is taken, so
                            // dither noise that cancels within a block costs nothing.
                            diff += (img.getRGB(x, y) >> s & 255) - (back.getRGB(x, y) >> s & 255);
                        }
                    }
                    error += Math.abs(diff) / 16.0;
                }
            }
        }
        // The divisor counts block-channel pairs: 200 * 20 / 16 * 3 = 750. Both w and h are
        // multiples of 4, so every block is complete.
        assertTrue(error / (w * h / 16 * 3) < 2.3, "mean block error " + error / (w * h / 16 * 3));
    }

    @Test
    void jpegIsWrittenAndReadWithinLossyError() throws Exception {
        final BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, x * 3 << 16 | y * 3 << 8 | 0x80);
            }
        }
        final BufferedImage back = JDeli.read(JDeli.write(img, "jpg"));
        assertEquals(64, back.getWidth());
        // JPEG is lossy here, so only the mean channel difference over all 64 x 64 pixels is
        // bounded, at 15.
        assertTrue(TestImages.meanError(img, back) < 15, "mean error");
    }

    @Test
    void providersCarryTheirOptionsToTheEncoders() throws Exception {
        final BufferedImage img = rgb(12, 5, 0x112233);
        final TiffEncoderOptions options = new TiffEncoderOptions();
        options.setCompression(CompressionType.DEFLATE);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A byte stream has no name, so the TIFF options alone choose the format; reading the
        // bytes back then detects TIFF from their content.
        JDeli.write(img, options, out);
        assertSamePixels(img, JDeli.read(out.toByteArray()));

        final BufferedImage bgr = TestImages.image(12, 5, 0x112233, BufferedImage.TYPE_INT_BGR);
        final PngEncoderOptions png = new PngEncoderOptions();
        png.setOptimizeBasedOnColors(true);
        final File file = dir.resolve("palette.png").toFile();
        // The BGR image has at most 24 distinct colours, and with the colour-based option on, its
        // pixels must still come back unchanged.
        JDeli.write(bgr, png, file);
        assertSamePixels(bgr, JDeli.read(file));
    }

    @Test
    void pngKeepsTheColourOfTranslucentPremultipliedPixels() throws Exception {
        for (final int type : new int[]{BufferedImage.TYPE_INT_ARGB_PRE, BufferedImage.TYPE_4BYTE_ABGR_PRE}) {
            final BufferedImage img = new BufferedImage(4, 4, type);
            // Alpha 0x80 leaves the colour stored at about half strength in a premultiplied
            // raster; every other pixel stays zero.
            img.setRGB(2, 1, 0x80FF4020);
            final int rgb = JDeli.read(JDeli.write(img, "png")).getRGB(2, 1);
            for (int s = 0; s < 32; s += 8) {
                // Each of the four bytes, alpha included, may differ by 1 to allow for rounding
                // through premultiplication.
                assertEquals(0x80FF4020 >>> s & 255, rgb >>> s & 255, 1, "type " + type + " shift " + s);
            }
        }
    }

    @Test
    void pngPaletteTakesTwoHundredAndFiftyFiveColoursAndZero() throws Exception {
        final BufferedImage img = new BufferedImage(256, 1, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 255; x++) {
            // Columns 0-254 get colours 1 to 255 and column 255 stays 0, so there are exactly 256
            // distinct colours, the most an 8-bit palette holds.
            img.setRGB(x, 0, x + 1);
        }
        final PngEncoderOptions png = new PngEncoderOptions();
        png.setOptimizeBasedOnColors(true);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        JDeli.write(img, png, out);
        assertSamePixels(img, JDeli.read(out.toByteArray()));
    }

    @Test
    void pdfHoldsTheImageOnAPageOfItsSize() throws Exception {
        final BufferedImage img = rgb(8, 5, 0x304050);
        try (PDDocument doc = Loader.loadPDF(JDeli.write(img, "pdf"))) {
            assertEquals(1, doc.getNumberOfPages());
            final PDPage page = doc.getPage(0);
            assertEquals(8, page.getMediaBox().getWidth(), 0);
            final PDImageXObject x = (PDImageXObject) page.getResources().getXObject(COSName.getPDFName("Im0"));
            assertSamePixels(img, x.getImage());
        }
    }

    @Test
    void losslessJpegIsDecodedExactly() throws Exception {
        final int[][] px = new int[5][7];
        final BufferedImage expected = new BufferedImage(7, 5, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 7; x++) {
                // Samples follow (x * 37 + y * 11) % 256, so the wrap-around gives negative as
                // well as positive differences from the predictions.
                px[y][x] = (x * 37 + y * 11) % 256;
                expected.getRaster().setSample(x, y, 0, px[y][x]);
            }
        }
        final byte[] jpeg = TestImages.losslessJpeg(px);
        assertSamePixels(ConverterBase.optimiseImage(expected), JDeli.read(jpeg));
        assertEquals(new Rectangle(7, 5), JDeli.readDimension(jpeg));
        final HashMap<String, String> argb = new HashMap<>();
        argb.put("decode_4_components_as_argb", "true");
        final BufferedImage img = JDeli.read(jpeg, argb);
        assertEquals(BufferedImage.TYPE_INT_ARGB, img.getType());
        // Even for this one-component JPEG, the option gives an ARGB image with the grey sample in
        // each channel: px[4][6] = (222 + 44) % 256 = 10, so the pixel reads 0xFF0A0A0A.
        assertEquals(0xFF000000 | px[4][6] * 0x010101, img.getRGB(6, 4));
    }

    @Test
    void fourComponentJpegIsReadAsArgbUnderBothOptionSpellings() throws Exception {
        final WritableRaster cmyk = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 8, 8, 4, null);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                cmyk.setPixel(x, y, new int[]{200, 50, 0, 30});
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A bare four-band raster, written without a colour model, gives a JPEG with four
        // components.
        writeJpeg(new IIOImage(cmyk, null, null), out);
        final File file = dir.resolve("cmyk.jpg").toFile();
        Files.write(file.toPath(), out.toByteArray());

        final HashMap<String, String> forBytes = new HashMap<>();
        forBytes.put("decode_4_components_as_argb", "true");
        final HashMap<String, String> forFile = new HashMap<>();
        forFile.put("DECODE_4_COMPONENTS_AS_ARGB", "true");
        final int expected = new ColorSpaceConverter().toRgb(200, 50, 0, 30);
        // The key is lower case for the byte read and upper case for the file read, and both must
        // give the same ARGB result.
        for (final BufferedImage img : new BufferedImage[]{JDeli.read(out.toByteArray(), forBytes), JDeli.read(file, forFile)}) {
            assertEquals(BufferedImage.TYPE_INT_ARGB, img.getType());
            final int rgb = img.getRGB(4, 4);
            assertEquals(0xFF, rgb >>> 24);
            for (int s = 0; s < 24; s += 8) {
                // Colour channels may differ from the converter's result by 3 because the encoding
                // is lossy; alpha must be exactly 0xFF.
                assertEquals(expected >> s & 255, rgb >> s & 255, 3);
            }
        }
    }

    @Test
    void embeddedThumbnailsComeFromJfifAndExifData() throws Exception {
        final BufferedImage img = rgb(40, 30, 0x405060);
        final ByteArrayOutputStream jfif = new ByteArrayOutputStream();
        // The 8x6 image in the thumbnail list is stored inside the JPEG, and both the byte read
        // and the split-stream read must find it.
        writeJpeg(new IIOImage(img, List.of(rgb(8, 6, 0)), null), jfif);
        assertEquals(8, JDeli.readEmbeddedThumbnail(jfif.toByteArray()).getWidth());
        assertEquals(8, JDeli.readEmbeddedThumbnail(inTwoParts(jfif.toByteArray())).getWidth());

        // Exif: IFD0 without entries, then IFD1 with Compression 6 and the thumbnail's offset and length
        final byte[] thumb = JDeli.write(rgb(12, 9, 0x102030), "jpg");
        // The 8-byte header points to IFD0 at 8. IFD0 has a count of 0 and a next offset of 14.
        // IFD1 at 14 holds 3 entries of 12 bytes and ends with a next offset of 0 at 52, so the
        // thumbnail starts at 56, the value that tag 513 carries.
        final ByteBuffer tiff = ByteBuffer.allocate(56 + thumb.length);
        tiff.put(new byte[]{'M', 'M', 0, 42}).putInt(8).putShort((short) 0).putInt(14).putShort((short) 3);
        tiff.putShort((short) 259).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0);
        tiff.putShort((short) 513).putShort((short) 4).putInt(1).putInt(56);
        tiff.putShort((short) 514).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0).put(thumb);
        final byte[] main = JDeli.write(img, "jpg");
        final ByteArrayOutputStream exif = new ByteArrayOutputStream();
        // Bytes 4-5 hold the length of the segment after SOI. That length counts its own two bytes
        // but not the marker, so the segment ends at 4 + length; a length of 16 gives 20.
        final int app0End = 4 + ((main[4] & 0xFF) << 8 | main[5] & 0xFF);
        exif.write(main, 0, app0End);
        // The APP1 marker is followed by a big-endian length that covers the two length bytes, the
        // six-byte Exif header and the TIFF data, hence capacity + 8.
        exif.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((tiff.capacity() + 8) >> 8), (byte) (tiff.capacity() + 8), 'E', 'x', 'i', 'f', 0, 0});
        exif.write(tiff.array());
        // The Exif segment goes right after the first segment, and the rest of the JPEG follows
        // unchanged.
        exif.write(main, app0End, main.length - app0End);
        final File file = dir.resolve("exif.jpg").toFile();
        Files.write(file.toPath(), exif.toByteArray());
        assertEquals(new Rectangle(12, 9), new Rectangle(JDeli.readEmbeddedThumbnail(file).getWidth(), JDeli.readEmbeddedThumbnail(file).getHeight()));
        // A JPEG written by JDeli, which has no thumbnail, gives null rather than an exception.
        assertNull(JDeli.readEmbeddedThumbnail(main));
    }

    @Test
    void imageInfoGivesSizeAndSupportForFilesBytesAndStreams() throws Exception {
        final byte[] png = JDeli.write(rgb(6, 4, 0), "png");
        final File file = dir.resolve("i.png").toFile();
        Files.write(file.toPath(), png);
        final String expected = "{width: 6, height: 4, isReadable: true, isWritable: true}";
        assertEquals(expected, JDeli.getImageInfo(file).toString());
        assertEquals(expected, JDeli.getImageInfo(png).toString());
        assertEquals(expected, JDeli.getImageInfo(new ByteArrayInputStream(png)).toString());
        assertNull(JDeli.getImageInfo(new byte[]{1, 2, 3, 4}));
    }

    @Test
    void supportedFormatsAndProcessing() {
        // Format names match regardless of case, and pdf can be written but not read.
        assertTrue(JDeli.isImageSupportedForInput("JPG"));
        assertFalse(JDeli.isImageSupportedForInput("pdf"));
        assertTrue(JDeli.isImageSupportedForOutput("pdf"));
        assertFalse(JDeli.isImageSupportedForOutput("xyz"));
        final BufferedImage img = rgb(3, 3, 0);
        assertEquals(1, JDeli.process(in -> in.getSubimage(0, 0, 1, in.getHeight()), img).getWidth());
        // With a null processor, the very same image object comes back, since BufferedImage keeps
        // Object's identity equals.
        assertEquals(img, JDeli.process(null, img));
    }

    @Test
    void errorsForAnUnknownFormatAnEmptyFileAndAPathWithoutExtension() throws Exception {
        final BufferedImage img = rgb(3, 3, 0);
        assertThrows(IOException.class, () -> JDeli.write(img, "xyz"));
        final File empty = dir.resolve("empty.png").toFile();
        assertTrue(empty.createNewFile());
        assertThrows(RuntimeException.class, () -> JDeli.read(empty));
        assertThrows(RuntimeException.class, () -> JDeli.getImageInfo(empty));
        assertThrows(RuntimeException.class, () -> JDeli.readDimension(empty));
        final File png = dir.resolve("a.png").toFile();
        JDeli.write(img, "png", png);
        // A name without an extension gives no output format, and this is an IOException rather
        // than a default.
        assertThrows(IOException.class, () -> JDeli.convert(png, dir.resolve("noextension").toFile()));
        // Unrecognised non-empty bytes give null, whereas the empty file above throws.
        assertNull(JDeli.read(new byte[]{1, 2, 3, 4}));
        assertNotNull(JDeli.read(png));
    }

    /** A stream whose available() counts only its first 10 bytes, as a network stream's may. */
    private static InputStream inTwoParts(final byte[] data) {
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, 10), new ByteArrayInputStream(data, 10, data.length - 10));
    }

    private static BufferedImage copyOf(final BufferedImage img) {
        // Redraws onto an opaque RGB image, so the copy being compared has no alpha channel.
        final BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    private static void writeJpeg(final IIOImage image, final ByteArrayOutputStream out) throws IOException {
        final javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            // Null metadata and null params take the writer's defaults. Closing the stream flushes
            // the encoded bytes into out before the caller reads it, and dispose runs even if
            // write throws.
            writer.setOutput(ios);
            writer.write(null, image, null);
        } finally {
            writer.dispose();
        }
    }
}
