/*
 * Runs the HTML converter as a library on PDFs built in the JUnit temp folder, feeding them as a
 * File, a byte array or an InputStream, with and without a password. RecordingIO stands in for the
 * writer so that a conversion without an output folder records the paths it would write, and it
 * notes when the document completes. Tracker records the per-page decoding callbacks in order and
 * answers every exit check on page 2 with a stop request, so the tests can assert the exact
 * callback sequence.
 */
package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.jpedal.examples.BuildVuConverter;
import org.jpedal.external.ErrorTracker;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.io.DefaultIO;
import org.jpedal.render.output.io.ImageType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The converter as a library: File, byte[] and InputStream input, password, custom IO, error tracker. */
class PdfConverterLibraryTest {

    /**
     * JUnit makes a new folder for each test, so the PDFs and the output of one test never meet
     * those of another.
     */
    @TempDir
    Path dir;

    /**
     * Both sizes are A6 and the password is passed straight on; the tests use null for a plain
     * file and "pw" for the encrypted one.
     */
    private File pdf(final String name, final String password) throws Exception {
        return BuildVuHtmlTest.pdf(dir, name, password, PDRectangle.A6, PDRectangle.A6);
    }

    /** Records what is written, writing nothing. */
    static final class RecordingIO extends DefaultIO {
        final List<String> written = new ArrayList<>();
        boolean completed;

        RecordingIO() {
            super(false, true);
        }

        @Override
        public void writePlainTextAppendedFile(final String dir, final String name, final StringBuilder content, final boolean append) {
            // Entries are "dir|name"; with no output folder the dir argument is null, which is why
            // the expected entries start with "null|".
            written.add(dir + "|" + name);
        }

        @Override
        public void writeImage(final String dir, final String path, final BufferedImage image, final ImageType type) {
            // The extension comes from the image type actually used, so a thumbnail request is
            // recorded as "thumbnails/1.png".
            written.add(dir + "|" + path + getImageTypeUsed(type).getFileExtension());
        }

        @Override
        public void writeFileFromStream(final String dir, final String name, final InputStream stream) {
            written.add(dir + "|" + name);
        }

        @Override
        public void completeDocument() {
            completed = true;
        }
    }

    @Test
    void bytesToCustomIOWithoutOutputFolder() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Page 1's content is replaced by a stream that paints an XObject missing from its
        // resources and then fills a rectangle, which makes the decoder report a failure message.
        try (PDDocument doc = Loader.loadPDF(pdf("a.pdf", null))) { // page 1 draws an XObject it does not have
            doc.getPage(0).setContents(new PDStream(doc, new ByteArrayInputStream("/Missing Do 0 0 9 9 re f".getBytes())));
            doc.save(bytes);
        }
        // A null output folder means every file must go through the custom IO, so setCustomIO has
        // to be called before convert.
        final PDFtoHTML5Converter converter = new PDFtoHTML5Converter(bytes.toByteArray(), null, new HTMLConversionOptions(null), new IDRViewerOptions(null));
        final RecordingIO io = new RecordingIO();
        converter.setCustomIO(io);
        final Tracker tracker = new Tracker();
        converter.setCustomErrorTracker(tracker);
        converter.setEncryptTempFiles();
        converter.convert();
        assertTrue(io.completed);
        assertTrue(io.written.containsAll(List.of("null|/config.js", "null|/index.html", "null|1.html", "null|2.html",
                "null|thumbnails/1.png", "null|/annotations.json")), io.written.toString());
        // Page 1 gives three exit checks with the missing-XObject message after the first; page 2
        // gets one check, Tracker answers true because page is 2, and decoding still reports
        // "finished 2".
        assertEquals(List.of("started 1", "?", "XObject Missing not found in Do", "?", "?", "finished 1", "started 2", "?", "finished 2"),
                tracker.calls);
    }

    @Test
    void withoutOutputFolderNeedsCustomIO() throws Exception {
        final byte[] bytes = Files.readAllBytes(pdf("a.pdf", null).toPath());
        final PDFtoHTML5Converter converter = new PDFtoHTML5Converter(bytes, null, new HTMLConversionOptions(null), new ContentOptions(null));
        // Without an output folder and without a custom IO there is nowhere to write, and convert
        // throws.
        assertThrows(RuntimeException.class, converter::convert);
    }

    @Test
    void streamWithPasswordAndFileWithMap() throws Exception {
        final File secret = pdf("secret.pdf", "pw");
        final PDFtoHTML5Converter fromStream = new PDFtoHTML5Converter(new ByteArrayInputStream(Files.readAllBytes(secret.toPath())),
                dir.resolve("s").toFile(), new HTMLConversionOptions(null), new ContentOptions(null));
        // The password must be set before convert; stream input has no file name, so pages land
        // under "output" in the given folder.
        fromStream.setPassword("pw");
        fromStream.convert();
        assertTrue(Files.exists(dir.resolve("s/output/2.html")));

        // With omitNameDir set, properties.json goes straight into m and no folder named after the
        // file is made, so list() on that path returns null.
        new BuildVuConverter(pdf("plain.pdf", null), dir.resolve("m").toFile(), Map.of("omitNameDir", "true"), new ContentOptions(null)).convert();
        assertTrue(Files.exists(dir.resolve("m/properties.json")));
        assertNull(dir.resolve("m/plain").toFile().list());
    }

    @Test
    void fileWithoutPdfExtensionGetsItsFolderInTheOutputFolder() throws Exception {
        // Even a name ending in .bin gets a folder named after the file without its extension.
        new PDFtoHTML5Converter(pdf("plain.bin", null), dir.resolve("o").toFile(), new HTMLConversionOptions(null), new ContentOptions(null)).convert();
        assertTrue(Files.exists(dir.resolve("o/plain/2.html")));
    }

    /** Records its calls ("?" for each exit check); asks to stop page 2 at its first operator. */
    private static final class Tracker implements ErrorTracker {
        final List<String> calls = new ArrayList<>();
        /**
         * Page number from the last startedPageDecoding call, read by checkForExitRequest.
         */
        private int page;

        public boolean ispageSuccessful() {
            return true;
        }

        public void addPageFailureMessage(final String message) {
            calls.add(message);
        }

        public String getPageFailureMessage() {
            return "";
        }

        public void finishedPageDecoding(final int pageNum) {
            calls.add("finished " + pageNum);
        }

        public void startedPageDecoding(final int pageNum) {
            page = pageNum;
            calls.add("started " + pageNum);
        }

        public boolean checkForExitRequest(final int currentCommand, final int pdfImageCount) {
            calls.add("?");
            // True only while page 2 is being decoded, so the first check on that page stops it.
            return page == 2;
        }
    }
}
