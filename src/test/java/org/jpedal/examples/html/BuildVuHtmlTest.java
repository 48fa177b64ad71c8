/*
 * Drives BuildVuHtml.main with real arguments on small PDFs made by the pdf helper. Most runs
 * happen in this JVM with System.out captured; the help, version and usage paths run in a child
 * JVM. Each test then checks the files written under the output folder, named after the input
 * without its extension, or the printed message. Two tests set system properties and clear them in
 * finally so they do not leak into later tests.
 */
package org.jpedal.examples.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, as a user runs it, on PDFs made here. */
class BuildVuHtmlTest {

    @TempDir
    Path dir;

    /** A PDF of the given pages (width x height each), titled, optionally with a user password. */
    static File pdf(final Path folder, final String name, final String password, final PDRectangle... pages) throws Exception {
        // Each page gets one filled 50x50 square, and the title holds double quotes so JSON
        // escaping can be checked; a null password leaves the file unencrypted, otherwise it
        // becomes the user password, with owner as the owner password.
        final File file = folder.resolve(name).toFile();
        try (PDDocument doc = new PDDocument()) {
            for (final PDRectangle size : pages) {
                final PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.addRect(10, 10, 50, 50);
                    cs.fill();
                }
            }
            doc.getDocumentInformation().setTitle("A \"test\" file");
            if (password != null) {
                final StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file;
    }

    /** Runs the command line in this JVM and returns what it printed. */
    private static String run(final String... args) {
        // System.out is swapped for an auto-flushing UTF-8 stream and restored in finally even if
        // main throws; the capture is decoded with the same charset.
        final PrintStream old = System.out;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            BuildVuHtml.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the command line in a JVM of its own (for the paths that exit) and returns its output. */
    private static String runJvm(final String... args) throws Exception {
        // Uses the running JVM's java binary and class path, headless so no display is needed.
        final List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), BuildVuHtml.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Output is read to the end before waitFor so the child cannot block on a full pipe; exit
        // code 0 is required even on the usage paths.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private static String read(final Path file) throws Exception {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    @Test
    void convertsToViewerWithConfigAndPages() throws Exception {
        // The space in the file name becomes an underscore in the output folder name, while
        // config.js keeps the original file name.
        final File in = pdf(dir, "my file.pdf", null, PDRectangle.A4, new PDRectangle(400, 200));
        run(in.getPath(), dir.resolve("out").toString());

        final Path doc = dir.resolve("out/my_file");
        assertTrue(Files.exists(doc.resolve("index.html")));
        assertTrue(read(doc.resolve("index.html")).contains("config.js"));
        assertTrue(read(doc.resolve("index.html")).contains("fetch('annotations.json')")); // the viewer reads the links
        final String config = read(doc.resolve("config.js"));
        assertTrue(config.startsWith("IDRViewer.config = {\"pagecount\":2,"), config);
        assertTrue(config.contains("\"title\":\"A \\\"test\\\" file\""), config);
        assertTrue(config.contains("\"fileName\":\"my file.pdf\""), config);
        // Bounds give each page's output size: A4 becomes 909x1286 and 400x200 becomes 611x305,
        // both about 1.53 times the page size in points.
        assertTrue(config.contains("\"bounds\":[[909,1286],[611,305]]"), config);
        assertTrue(config.contains("\"thumbnailType\":\"jpg\""), config);
        assertTrue(config.endsWith("};"), config);
        for (int page = 1; page <= 2; page++) {
            final String html = read(doc.resolve(page + ".html"));
            assertTrue(html.contains("<div id=\"p" + page + "\""), html);
            assertTrue(html.contains("data=\"" + page + "/" + page + ".svg\""), html);
            assertTrue(Files.exists(doc.resolve(page + "/" + page + ".svg")));
            assertTrue(Files.exists(doc.resolve("thumbnails/" + page + ".jpg")));
        }
        // There is one entry per page, and pages holding only a filled square have no text, so
        // both entries are empty.
        assertEquals("[\"\",\"\"]", read(doc.resolve("search.json")));
    }

    @Test
    void contentModeWritesPagesAndProperties() throws Exception {
        final File in = pdf(dir, "doc.pdf", null, PDRectangle.LETTER, PDRectangle.A6);
        // Content mode is chosen by system property, not by option, and writes properties.json in
        // place of config.js.
        System.setProperty("org.jpedal.pdf2html.viewMode", "content");
        try {
            // With page prefix index, page 1 is written as index.html and its image goes under
            // index/.
            run("--input", in.getPath(), "--output", dir.resolve("out").toString(), "--pagePrefix", "index", "--textMode", "image_realtext");
            // a range without page 1 still writes the document's files
            run("--input", in.getPath(), "--output", dir.resolve("range").toString(), "--realPageRange", "2", "--generateSearchFile");
        } finally {
            System.clearProperty("org.jpedal.pdf2html.viewMode");
        }
        final Path doc = dir.resolve("out/doc");
        assertTrue(read(doc.resolve("properties.json")).startsWith("{\"pagecount\":2,\"title\":"));
        final String page = read(doc.resolve("index.html"));
        assertTrue(page.startsWith("\n<div id=\"p1\""), page);
        assertTrue(page.contains("<img src=\"index/1.jpg\""), page);
        assertTrue(Files.exists(doc.resolve("index/1.jpg")));
        assertFalse(Files.exists(doc.resolve("config.js")));

        final Path range = dir.resolve("range/doc");
        final String properties = read(range.resolve("properties.json"));
        // Letter and A6 come out as 935x1210 and 455x641, the same scale of about 1.53.
        assertTrue(properties.contains("\"bounds\":[[935,1210],[455,641]]"), properties);
        assertEquals("[\"\",\"\"]", read(range.resolve("search.json"))); // page 1, left out, keeps its empty entry
        assertTrue(Files.exists(range.resolve("2.html")));
        assertFalse(Files.exists(range.resolve("1.html")));
    }

    @Test
    void passwordsPositionalNamedAndWrong() throws Exception {
        // The encrypted PDF has user password pw.
        final File in = pdf(dir, "secret.pdf", "pw", PDRectangle.A6);
        run(in.getPath(), dir.resolve("a").toString(), "pw");
        assertTrue(Files.exists(dir.resolve("a/secret/1.html")));
        run("--input", in.getPath(), "--output", dir.resolve("b").toString(), "--password", "pw");
        assertTrue(Files.exists(dir.resolve("b/secret/1.html")));
        // A wrong password ends the run with a printed message naming it, and nothing else.
        assertEquals("Wrong password used=>nope<", run(in.getPath(), dir.resolve("c").toString(), "nope").trim());
    }

    @Test
    void fatalErrorPrintsItsMessage() throws Exception {
        // A page of zero size makes the conversion fail with the generic fatal message.
        final File in = pdf(dir, "empty.pdf", null, new PDRectangle(0, 0));
        assertEquals("Fatal exception occurred whilst converting document.", run(in.getPath(), dir.resolve("out").toString()).trim());
    }

    @Test
    void folderInputConvertsItsPdfsOnly() throws Exception {
        final Path folder = Files.createDirectory(dir.resolve("in"));
        pdf(folder, "one.pdf", null, PDRectangle.A6);
        // The upper-case extension is accepted, the dot-file is skipped, and the .docx is left
        // alone because no office converter is configured.
        pdf(folder, "TWO.PDF", null, PDRectangle.A6);
        pdf(folder, ".hidden.pdf", null, PDRectangle.A6);
        Files.writeString(folder.resolve("notes.docx"), "not converted without LibreOffice");
        run(folder.toString(), dir.resolve("out").toString());
        try (var names = Files.list(dir.resolve("out"))) {
            // In String order, upper-case TWO sorts before one.
            assertEquals(Arrays.asList("TWO", "one"), names.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void badOptionValuesStopTheRunWithTheirMessages() throws Exception {
        final File in = pdf(dir, "doc.pdf", null, PDRectangle.A6);
        // Three invalid values are given at once so the test can check that every one is reported,
        // not just the first.
        final String out = run("--input", in.getPath(), "--output", dir.resolve("out").toString(),
                "--scaling", "fitwidthx", "--realPageRange", "z", "--compressImages", "perhaps");
        assertTrue(out.startsWith("One or more errors occurred while converting System Properties to options:"), out);
        assertTrue(out.contains("scaling: \"fitwidthx\""), out);
        assertTrue(out.contains("realPageRange: \"z\""), out);
        assertTrue(out.contains("compressImages: \"perhaps\""), out);
        // No page is written when any option value is invalid.
        assertFalse(Files.exists(dir.resolve("out/doc/1.html")));

        final String modeErrors = run("--input", in.getPath(), "--output", dir.resolve("out").toString(), "--viewerUI", "fancy");
        // An invalid viewer UI value is reported together with the list of accepted values.
        assertTrue(modeErrors.contains("viewerUI: \"fancy\" is not valid, expected one of complete, slideshow, custom"), modeErrors);
    }

    @Test
    void helpVersionAndUsage() throws Exception {
        // These paths run in a child JVM, and the version flag prints only the version.
        assertEquals("1.0.2", runJvm("--version").trim());
        assertTrue(runJvm("--help").contains("--input <file.pdf|folder> --output <outputDir>"));
        final String none = runJvm();
        assertTrue(none.startsWith("Software version is 1.0.2"), none);
        // No arguments print the version line and the usage; a single argument prints the
        // wrong-count message, echoing the arguments one per line.
        assertTrue(none.contains("Example takes 2 or 3 parameters"), none);
        final String wrong = runJvm("a.pdf");
        assertTrue(wrong.contains("wrong number of arguments entered\nyou entered:\na.pdf\nas the arguments"), wrong);
    }
}
