/*
 * Writes a one-paragraph flat OpenDocument text file and checks which file names count as
 * convertible. It then runs BuildVuHtml on the folder, with the office converter command set
 * through a system property. The office file must first become a PDF beside the source and then a
 * one-page viewer in the output folder. A direct second conversion then fails because the PDF
 * already exists, unless overwriting is requested.
 */
package org.jpedal.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jpedal.examples.html.BuildVuHtml;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Office documents through LibreOffice (soffice on the PATH; .ci/run installs it). */
class DocumentToPDFConverterTest {

    @TempDir
    Path dir;

    private File odt(final String name) throws IOException {
        final Path file = dir.resolve(name);
        // A .fodt holds the whole document as one XML file, so no zip packaging is needed.
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\""
                + " office:mimetype=\"application/vnd.oasis.opendocument.text\">"
                + "<office:body><office:text><text:p>Hello from an office document</text:p></office:text></office:body></office:document>",
                StandardCharsets.UTF_8);
        return file.toFile();
    }

    @Test
    void convertsOfficeDocumentsFromTheCommandLine() throws Exception {
        final File letter = odt("letter.fodt");
        assertTrue(DocumentToPDFConverter.hasConvertibleFileType(letter));
        // The upper-case extension and the extra dot in the name still count as convertible.
        assertTrue(DocumentToPDFConverter.hasConvertibleFileType(new File("deck.tst.PPTX")));
        assertFalse(DocumentToPDFConverter.hasConvertibleFileType(new File("notes.txt")));

        System.setProperty("org.jpedal.pdf2html.libreOfficeExecutablePath", "soffice");
        try {
            BuildVuHtml.main(new String[]{dir.toString(), dir.resolve("out").toString()});
            assertTrue(Files.exists(dir.resolve("letter.pdf")));
            assertTrue(Files.readString(dir.resolve("out/letter/config.js")).contains("\"pagecount\":1"));
            // an existing PDF is kept unless overwriting is allowed
            assertThrows(IOException.class, () -> DocumentToPDFConverter.convert(letter, "soffice"));
            assertEquals(0, DocumentToPDFConverter.convert(letter, "soffice", true));
        } finally {
            // Cleared in finally so later tests in the same JVM do not see the converter path.
            System.clearProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
        }
    }
}
