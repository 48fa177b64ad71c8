/*
 * Converts a PDF written by AnnotationPdf.write with PDFtoHTML5Converter and checks the
 * annotations.json it produces, along with the attachment, media, appearance and SVG files written
 * beside it. Each test writes its PDF into the temporary folder and reads results from a folder
 * named after that PDF, so "a.pdf" is read back under "a/". The second test first edits the PDF
 * with PDFBox and then converts it under a logical page range. The third test subclasses the
 * converter to capture every page output handed to the JavaScript handler, and reads each output's
 * script buffer by reflection.
 */
package org.jpedal.render.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.jpedal.examples.html.PDFtoHTML5Converter;
import org.jpedal.interactive.forms.actions.JavaScriptHandler;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HtmlPageOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Annotations of a converted PDF in annotations.json and the files written for them. */
class AnnotationRendererTest {

    /**
     * A fresh folder for each test, holding both the input PDFs and the converter's output.
     */
    @TempDir
    Path dir;

    /**
     * Reads an output file relative to the temporary folder as UTF-8 text.
     */
    private String read(final String name) throws Exception {
        return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
    }

    @Test
    void convertsLinksWidgetsAttachmentSoundRichMediaAndTextUrl() throws Exception {
        final File pdf = AnnotationPdf.write(dir.resolve("a.pdf").toFile());
        // Both option objects get null maps, so this checks the default output layout.
        new PDFtoHTML5Converter(pdf, dir.toFile(), new HTMLConversionOptions(null), new ContentOptions(null)).convert();
        final String json = read("a/annotations.json");
        // page 2 is 400 units high at 1.53 pixels a unit: XYZ 50 300 is at (76, 153)
        assertTrue(json.startsWith("{\"pages\":[{\"page\":1,\"annotations\":[{\"type\":\"Link\",\"bounds\":[15,565,153,31],\"objref\":\"12_0\""), json);
        // Each fragment only has to appear somewhere in the JSON, so only the first Link's place
        // is fixed, by the prefix check above. Destination coordinates are output pixels with y
        // measured from the top, as the XYZ example shows.
        for (final String action : new String[]{"{\"type\":\"GoTo\",\"page\":2,\"zoom\":[\"XYZ\",76,153,2.0]}",
                "{\"type\":\"URI\",\"uri\":\"https://example.com/a\"}",
                "{\"type\":\"GoTo\",\"page\":2,\"zoom\":[\"FitH\",null,306,null]}",
                "{\"type\":\"GoTo\",\"page\":1,\"zoom\":[\"FitV\",46,null,null]}",
                "{\"type\":\"GoToR\",\"file\":\"other.pdf\",\"page\":4}",
                "{\"type\":\"Launch\",\"target\":\"app.exe\"}",
                "{\"type\":\"Named\",\"name\":\"NextPage\"}",
                "{\"type\":\"Widget\",\"bounds\":[229,565,92,31],\"objref\":\"19_0\",\"contents\":null,\"action\":{\"type\":\"URI\",\"uri\":\"https://example.com/button\"}",
                "\"contents\":\"a note\",\"title\":null,\"attachment\":\"1/attachments/35_0\",\"filename\":\"hello.txt\"",
                "\"richmedia\":[{\"src\":\"media/clip_49_0.mp4\",\"type\":\"video/mp4\"}]",
                "{\"type\":\"Sound\",\"bounds\":[229,458,31,31],\"objref\":\"21_0\",\"contents\":null,\"title\":null,\"sound\":\"media/36_0.wav\"}"}) {
            assertTrue(json.contains(action), action + " in " + json);
        }
        // The embedded file is written under page 1's attachments folder and named by its object
        // reference. The movie keeps its clip_ name and .mp4 extension, as the JSON's src says.
        assertEquals("hello", read("a/1/attachments/35_0"));
        assertEquals("MOVIE", read("a/media/clip_49_0.mp4"));
        // the URL in page 2's text, found by the link detector, after "See " at x 20
        assertTrue(json.endsWith("{\"page\":2,\"annotations\":[{\"type\":\"TextLink\",\"bounds\":[67,134,199,18],"
                + "\"action\":{\"type\":\"URI\",\"uri\":\"http://www.example.com/docs\"}}]}]}"), json);
        // the widget without an action is left to the decoder, which draws it onto the page
        assertEquals(1, json.split("\"Widget\"").length - 1, json);
        // The widget with no action appears as a path in page 1's SVG, 61.1 by 61.1 pixels (40 by
        // 40 units), with the page-specific class g0_1.
        assertTrue(read("a/1/1.svg").contains("<path d=\"M366.7,76.4h61.1V15.3H366.7Z\" class=\"g0_1\"/>"));
        // the widget's appearance stream fills it red; the note and the free text have appearances made for them
        for (final String ref : new String[]{"19_0", "22_0", "23_0"}) {
            // Each of the three references must appear as an objref and have an appearance PNG of
            // the same name in the page's annots folder.
            assertTrue(json.contains("\"objref\":\"" + ref + "\"") && json.contains("\"appearance\":\"1/annots/" + ref + ".png\""), json);
        }
        // The PNG is 92 pixels wide, the same as the widget's bounds width in the JSON, so (46,
        // 15) lies near its centre.
        final BufferedImage button = ImageIO.read(dir.resolve("a/1/annots/19_0.png").toFile());
        assertEquals(92, button.getWidth());
        assertEquals(0xffff0000, button.getRGB(46, 15));
        // a note's pad in yellow, a free text's border in the colour of its text
        assertEquals(0xffffe664, ImageIO.read(dir.resolve("a/1/annots/22_0.png").toFile()).getRGB(10, 18));
        // OR-ing in full alpha ignores how transparent the border pixel is, so only its colour is
        // compared with blue.
        assertEquals(0xff0000ff, ImageIO.read(dir.resolve("a/1/annots/23_0.png").toFile()).getRGB(40, 0) | 0xff000000);
        // 800 frames at 8000 Hz is a tenth of a second of sound.
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(dir.resolve("a/media/36_0.wav").toFile())) {
            assertEquals(8000, audio.getFormat().getSampleRate());
            assertEquals(800, audio.getFrameLength());
        }
    }

    @Test
    void logicalPageRangeCountsPagesByTheirPlaceInTheRange() throws Exception {
        // the annotation PDF after a 200x200 page: its pages are pages 2 and 3, and the range 2-3 makes them 1 and 2
        try (PDDocument doc = Loader.loadPDF(AnnotationPdf.write(dir.resolve("a.pdf").toFile()))) {
            // Inserting this page before the first one shifts every page of the PDF up one index,
            // so doc.getPage(2) below is the PDF's original second page.
            final PDPage front = new PDPage(new PDRectangle(200, 200));
            doc.getPages().insertBefore(front, doc.getPage(0));
            // The 90 degree rotation swaps that page's width and height in the output, which gives
            // the [611,458] bounds checked later.
            doc.getPage(2).setRotation(90);
            final PDPageFitDestination toFront = new PDPageFitDestination();
            toFront.setPage(front);
            // A Fit link on the original first page that points at the inserted page, which falls
            // outside the converted range.
            final PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(10, 250, 100, 20));
            link.setDestination(toFront);
            doc.getPage(1).getAnnotations().add(link);
            // Roman labels start at index 0 and "A-" decimals at index 2, so the three pages are
            // labelled i, ii and A-1. The range 2-3 keeps ii and A-1.
            final PDPageLabels labels = new PDPageLabels(doc);
            final PDPageLabelRange roman = new PDPageLabelRange(), appendix = new PDPageLabelRange();
            roman.setStyle(PDPageLabelRange.STYLE_ROMAN_LOWER);
            appendix.setStyle(PDPageLabelRange.STYLE_DECIMAL);
            appendix.setPrefix("A-");
            labels.setLabelItem(0, roman);
            labels.setLabelItem(2, appendix);
            doc.getDocumentCatalog().setPageLabels(labels);
            final PDDocumentOutline outline = new PDDocumentOutline();
            // Two bookmarks: "Front" points at the page outside the range, "Last" at the rotated
            // page.
            for (final PDPage page : new PDPage[]{front, doc.getPage(2)}) {
                final PDOutlineItem item = new PDOutlineItem();
                item.setTitle(page == front ? "Front" : "Last");
                item.setDestination(page);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            doc.save(dir.resolve("r.pdf").toFile());
        }
        // Under the range 2-3, document page 2 becomes output page 1, and every output page number
        // counts from the start of the range.
        new PDFtoHTML5Converter(dir.resolve("r.pdf").toFile(), dir.toFile(), new HTMLConversionOptions(Map.of("--logicalPageRange", "2-3")),
                new ContentOptions(null)).convert();
        final String properties = read("r/properties.json");
        // 458 by 611 pixels is 300 by 400 units at the 1.53 scale. The "Front" bookmark, whose
        // page is outside the range, is written without a page key.
        assertTrue(properties.contains("\"bounds\":[[458,611],[611,458]],\"bookmarks\":[{\"title\":\"Front\",\"children\":[]},"
                + "{\"title\":\"Last\",\"page\":2,\"children\":[]}]"), properties);
        assertTrue(properties.contains("\"pageLabels\":[\"ii\",\"A-1\"]"), properties);
        final String json = read("r/annotations.json");
        // The original destinations keep their range-relative page numbers. The link to the front
        // page keeps its Fit zoom but has no page.
        for (final String action : new String[]{"{\"type\":\"GoTo\",\"page\":2,\"zoom\":[\"XYZ\",76,153,2.0]}",
                "{\"type\":\"GoTo\",\"page\":1,\"zoom\":[\"FitV\",46,null,null]}", "{\"type\":\"GoTo\",\"zoom\":[\"Fit\",null,null,null]}"}) {
            assertTrue(json.contains(action), action + " in " + json);
        }
    }

    @Test
    void documentJavaScriptReachesTheFirstPageOutput() throws Exception {
        final File pdf = AnnotationPdf.write(dir.resolve("j.pdf").toFile());
        final List<AbstractPageOutput> outputs = new ArrayList<>();
        // An anonymous subclass whose handler records, in order, every page output it is given.
        new PDFtoHTML5Converter(pdf, dir.toFile(), new HTMLConversionOptions(null), new ContentOptions(null)) {
            @Override
            protected JavaScriptHandler createHandler() {
                return new JavaScriptHandler() {
                    @Override
                    public void setPageOutput(final AbstractPageOutput pageOutput) {
                        super.setPageOutput(pageOutput);
                        outputs.add(pageOutput);
                    }
                };
            }
        }.convert();
        // scriptContent is private, so reflection reads its text from the first and the last
        // captured output.
        final Field scripts = HtmlPageOutput.class.getDeclaredField("scriptContent");
        scripts.setAccessible(true);
        // Only the first output holds the document-level script and the last one is empty. The
        // test can therefore pass only if more than one output was captured.
        assertEquals("var opened = true;\n", scripts.get(outputs.get(0)).toString());
        assertEquals("", scripts.get(outputs.get(outputs.size() - 1)).toString());
    }
}
