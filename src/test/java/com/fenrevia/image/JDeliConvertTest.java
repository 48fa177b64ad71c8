/*
 * Checks JDeli.convert in each of its forms: file to file with the format taken from the extension
 * or from a format provider, with a processor between decoding and encoding, stream to stream,
 * bytes to bytes, and a multi-page TIFF written as one PDF, as another TIFF and as one PNG per
 * page. Before each test, writeSource saves a fresh 10x6 PNG in the JUnit temporary directory.
 * Outputs are read back and compared pixel by pixel with TestImages.assertSamePixels. Where a
 * writer processes the image it encodes, the expected image first goes through
 * ConverterBase.optimiseImage as many times.
 */
package com.fenrevia.image;

import static com.fenrevia.image.TestImages.assertSamePixels;
import static com.fenrevia.image.TestImages.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevia.image.bmp.encoder.BmpFormatProvider;
import com.fenrevia.image.scale.ImageScaler;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.tiff.TiffEncoder;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDeliConvertTest {

    @TempDir
    Path dir;

    private File png;
    /**
     * Kept to compare with what lossless outputs decode to, and rebuilt together with png before
     * every test.
     */
    private BufferedImage source;

    @BeforeEach
    void writeSource() throws Exception {
        source = rgb(10, 6, 0x304050);
        png = dir.resolve("in.png").toFile();
        JDeli.write(source, "png", png);
    }

    @Test
    void fileToFileByExtension() throws Exception {
        final File bmp = dir.resolve("out.bmp").toFile();
        // The output format comes from the .bmp extension alone, and BMP is lossless, so every
        // pixel must match the source.
        JDeli.convert(png, bmp);
        assertSamePixels(source, JDeli.read(bmp));
    }

    @Test
    void fileToFileWithAFormatProvider() throws Exception {
        final File out = dir.resolve("out.img").toFile();
        JDeli.convert(png, new BmpFormatProvider(), out);
        assertSamePixels(source, JDeli.read(out));
        // The .img name gives no format, so the provider alone decides; getImageInfo then
        // recognises the file as BMP from its content.
        assertTrue(JDeli.getImageInfo(out) instanceof com.fenrevia.image.bmp.encoder.BmpImageType);
    }

    @Test
    void paletteBmpToPdfKeepsItsColours() throws Exception {
        final BufferedImage img = new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 12; x++) {
                // Columns 0-3 are red, 4-7 green and 8-11 blue, so there are only three colours,
                // and each must reach the PDF through the BMP.
                img.setRGB(x, y, x < 4 ? 0xFF0000 : x < 8 ? 0x00FF00 : 0x0000FF);
            }
        }
        final File bmp = dir.resolve("few.bmp").toFile();
        JDeli.write(img, "bmp", bmp);
        final File pdf = dir.resolve("few.pdf").toFile();
        JDeli.convert(bmp, pdf);
        // the PDF writer marks the decoded image twice on this path
        final BufferedImage expected = ConverterBase.optimiseImage(ConverterBase.optimiseImage(JDeli.read(bmp)));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // Im0 is the name under which the page's image is stored in page 0's resources.
            assertSamePixels(expected, ((PDImageXObject) doc.getPage(0).getResources().getXObject(COSName.getPDFName("Im0"))).getImage());
        }
    }

    @Test
    void theProcessorReceivesTheDecodedImageAndItsResultIsWritten() throws Exception {
        final List<BufferedImage> received = new ArrayList<>();
        final File tif = dir.resolve("out.tif").toFile();
        JDeli.convert(png, tif, img -> {
            // A copy is stored so that the assertion sees the pixels exactly as they were handed
            // to the processor.
            received.add(copyOf(img));
            return ImageScaler.scale(img, 20, 12);
        });
        assertSamePixels(source, received.get(0));
        // The written TIFF is 20x12, twice the size of the source, so it holds the processor's
        // result and not the decoded input.
        assertEquals(new Rectangle(20, 12), JDeli.readDimension(tif));
    }

    @Test
    void streamToStreamAndBytesToBytes() throws Exception {
        final ByteArrayOutputStream gif = new ByteArrayOutputStream();
        JDeli.convert(new ByteArrayInputStream(JDeli.write(source, "bmp")), gif, "gif");
        final byte[] tiff = JDeli.convert(gif.toByteArray(), "tiff", img -> ImageScaler.scale(img, 5, 3));
        assertEquals(new Rectangle(5, 3), JDeli.readDimension(tiff));
        final File gifFile = dir.resolve("s.gif").toFile();
        java.nio.file.Files.write(gifFile.toPath(), gif.toByteArray());
        // An exact match is expected because rgb patterns have at most 4 x 3 x 2 = 24 colours,
        // well within a 256-entry palette.
        assertSamePixels(source, JDeli.read(gifFile));
    }

    @Test
    void multiPageTiffToOnePdfToATiffAndToOneFilePerPage() throws Exception {
        final File tif = dir.resolve("pages.tif").toFile();
        // The pages have different sizes, 5x3, 4x6 and 7x2, so any mix-up of sizes between pages
        // shows up.
        final BufferedImage[] pages = {rgb(5, 3, 0x102030), rgb(4, 6, 0x405060), rgb(7, 2, 0x708090)};
        for (final BufferedImage page : pages) {
            new TiffEncoder().append(page, tif.getPath());
        }

        JDeli.convert(tif, dir.resolve("doc.pdf").toFile());
        try (PDDocument doc = Loader.loadPDF(dir.resolve("doc.pdf").toFile())) {
            assertEquals(3, doc.getNumberOfPages());
            // Page index 1 is the 4x6 page, and its media box is 6 units high, one unit per pixel.
            assertEquals(6, doc.getPage(1).getMediaBox().getHeight(), 0);
        }

        final File copy = dir.resolve("copy.tiff").toFile();
        JDeli.convert(tif, copy);
        // Converting twice to the same path must still give three pages, so the second convert
        // replaces the file and does not append to it.
        JDeli.convert(tif, copy);
        assertEquals(3, new TiffDecoder().getImageCount(copy));

        // With a single-page format, each page goes to its own file, named from the output name
        // plus _page_ and a number that starts at 1: page.png becomes page_page_1.png to
        // page_page_3.png.
        JDeli.convert(tif, dir.resolve("page.png").toFile());
        for (int i = 0; i < 3; i++) {
            final BufferedImage page = new TiffDecoder().readImageAt(i, tif);
            assertSamePixels(pages[i], page);
            // each writer marks the page again, the same way
            ConverterBase.optimiseImage(page);
            assertSamePixels(page, new TiffDecoder().readImageAt(i, copy));
            assertSamePixels(page, JDeli.read(dir.resolve("page_page_" + (i + 1) + ".png").toFile()));
        }
    }

    /**
     * Draws into a new ARGB image, so the copy has a raster of its own.
     */
    private static BufferedImage copyOf(final BufferedImage img) {
        final BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }
}
