/*
 * Builds PDFs in memory with PDFBox and opens them with PdfDecoderServer from a path, a byte array
 * or a stream. The tests then check what the decoder reports: page geometry, document information,
 * the outline as XML, page labels, viewer preferences, forms and document JavaScript, encryption
 * and permissions, page decoding with an external handler, and raw page objects. Several tests
 * reopen one decoder, so each open must replace the state left by the one before. makeDocument and
 * makeEncrypted produce the inputs, and save turns an open PDFBox document into bytes.
 */
package org.jpedal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.jpedal.exception.PdfException;
import org.jpedal.objects.DocumentInfo;
import org.jpedal.objects.PdfPageData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PdfDecoderServerTest {

    @TempDir
    Path dir;

    /** Three pages: the second rotated, the third with a crop box; info, outline, labels. */
    public static byte[] makeDocument() throws IOException {
        // The save happens inside try-with-resources so the bytes are taken before the document is
        // closed on leaving the block.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.LETTER));
            // The first page gets a filled 30x40 rectangle at (10, 20), so it has content to
            // decode.
            try (org.apache.pdfbox.pdmodel.PDPageContentStream content = new org.apache.pdfbox.pdmodel.PDPageContentStream(doc, doc.getPage(0))) {
                content.addRect(10, 20, 30, 40);
                content.fill();
            }
            final PDPage rotated = new PDPage(PDRectangle.LETTER);
            // 450 is more than a full turn; the tests expect page data to report 90 (450 - 360)
            // while the raw Rotate entry keeps 450.
            rotated.setRotation(450);
            doc.addPage(rotated);
            final PDPage cropped = new PDPage(new PDRectangle(600, 800));
            // PDRectangle takes x, y, width and height here, so the crop box spans 50..500 by
            // 60..700 inside the 600x800 media box, and the decoder must report a page size of
            // 450x640.
            cropped.setCropBox(new PDRectangle(50, 60, 450, 640));
            doc.addPage(cropped);

            // The accented letter checks that non-ASCII text in the information dictionary reaches
            // the decoder intact.
            doc.getDocumentInformation().setTitle("Test \u00e9 title");
            doc.getDocumentInformation().setAuthor("Ann");

            final PDDocumentOutline outline = new PDDocumentOutline();
            // Chapter 1 points to the first page and holds Section 1.1, which points to the
            // second; Chapter 2 points to the third, so there are two top-level entries.
            final PDOutlineItem chapter = item("Chapter 1", doc.getPage(0));
            chapter.addLast(item("Section 1.1", doc.getPage(1)));
            outline.addLast(chapter);
            outline.addLast(item("Chapter 2", doc.getPage(2)));
            doc.getDocumentCatalog().setDocumentOutline(outline);

            final PDPageLabels labels = new PDPageLabels(doc);
            final PDPageLabelRange roman = new PDPageLabelRange();
            roman.setStyle(PDPageLabelRange.STYLE_ROMAN_LOWER);
            // A range starts at a zero-based page index and counts from 1 again: pages 1 and 2
            // become i and ii, and page 3, which starts the decimal range, becomes A-1.
            labels.setLabelItem(0, roman);
            final PDPageLabelRange body = new PDPageLabelRange();
            body.setStyle(PDPageLabelRange.STYLE_DECIMAL);
            body.setPrefix("A-");
            labels.setLabelItem(2, body);
            doc.getDocumentCatalog().setPageLabels(labels);

            // A fresh dictionary is wrapped because the catalog has none yet; only the reading
            // direction is set.
            final PDViewerPreferences prefs = new PDViewerPreferences(new org.apache.pdfbox.cos.COSDictionary());
            prefs.setReadingDirection(PDViewerPreferences.READING_DIRECTION.R2L);
            doc.getDocumentCatalog().setViewerPreferences(prefs);
            return save(doc);
        }
    }

    private static PDOutlineItem item(final String title, final PDPage page) {
        final PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(page);
        return item;
    }

    /**
     * Writes to memory only; closing the document stays with the caller.
     */
    static byte[] save(final PDDocument doc) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    /** One page, encrypted with the given passwords; extract says whether extraction is allowed. */
    static byte[] makeEncrypted(final String user, final String owner, final boolean extract) throws IOException {
        // StandardProtectionPolicy takes the owner password first and the user password second;
        // the key is 128 bits and the extract flag is the only permission changed from the
        // default.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            final AccessPermission permission = new AccessPermission();
            permission.setCanExtractContent(extract);
            final StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, user, permission);
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            return save(doc);
        }
    }

    @Test
    void describesPagesInformationOutlineLabelsAndPreferences() throws Exception {
        final Path file = dir.resolve("doc.pdf");
        Files.write(file, makeDocument());
        // Unlike the other tests, this one opens the document by its path in the temporary
        // directory.
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfFile(file.toString());

        assertFalse(decoder.isEncrypted());
        assertTrue(decoder.isExtractionAllowed());
        assertEquals(3, decoder.getPageCount());

        final PdfPageData pages = decoder.getPdfPageData();
        assertEquals(0, pages.getRotation(1));
        assertEquals(90, pages.getRotation(2));
        // The first page has no crop box, so its width is the Letter width of 612 points; the
        // rotated page keeps its unrotated full height of 792.
        assertEquals(612, pages.getPageWidth(1));
        assertEquals(792, pages.getFullPageHeight(2));
        assertEquals(600, pages.getMediaWidth(3));
        assertEquals(800, pages.getMediaHeight(3));
        assertEquals(50f, pages.getCropX(3));
        assertEquals(60f, pages.getCropY(3));
        // For the cropped page, width and height follow the crop box, not the 600x800 media box.
        assertEquals(450, pages.getPageWidth(3));
        assertEquals(640, pages.getPageHeight(3));

        // Values are looked up by the position of the field name, since getFieldValues is indexed
        // in the order of getFieldNames.
        final String[] names = DocumentInfo.getFieldNames();
        final String[] values = decoder.getFileInformationData().getFieldValues();
        assertEquals("Test \u00e9 title", values[List.of(names).indexOf("Title")]);
        assertEquals("Ann", values[List.of(names).indexOf("Author")]);
        // A field the document never set comes back as an empty string, not null.
        assertEquals("", values[List.of(names).indexOf("Keywords")]);

        final Element root = decoder.getOutlineAsXML().getDocumentElement();
        final NodeList top = root.getChildNodes();
        // Only Chapter 1 and Chapter 2 are top-level nodes; the section is a child element of the
        // first, and page attributes are one-based.
        assertEquals(2, top.getLength());
        final Element first = (Element) top.item(0);
        assertEquals("Chapter 1", first.getAttribute("title"));
        assertEquals("1", first.getAttribute("page"));
        assertEquals("Section 1.1", ((Element) first.getFirstChild()).getAttribute("title"));
        assertEquals("2", ((Element) first.getFirstChild()).getAttribute("page"));
        assertEquals("3", ((Element) top.item(1)).getAttribute("page"));

        // Labels are keyed by one-based page number.
        assertEquals("i", decoder.getIO().getDocumentData().get(1));
        assertEquals("ii", decoder.getIO().getDocumentData().get(2));
        assertEquals("A-1", decoder.getIO().getDocumentData().get(3));

        assertEquals("R2L", decoder.getViewerPreferences().getValue(2105242757)); // Direction
        decoder.closePdfFile();
        assertEquals(0, decoder.getPageCount());
    }

    @Test
    void opensFromEachSource() throws Exception {
        final byte[] pdf = makeDocument();
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        // The same decoder is reopened from bytes, then twice from a stream with each value of the
        // flag, and each open must report the full three pages.
        decoder.openPdfArray(pdf);
        assertEquals(3, decoder.getPageCount());
        decoder.openPdfFileFromInputStream(new ByteArrayInputStream(pdf), false);
        assertEquals(3, decoder.getPageCount());
        decoder.openPdfFileFromInputStream(new ByteArrayInputStream(pdf), true);
        assertEquals(3, decoder.getPageCount());
        decoder.closePdfFile();
        // A single byte is not a PDF, so opening it throws.
        assertThrows(PdfException.class, () -> decoder.openPdfArray(new byte[]{'x'}));
        // A file without bookmarks or labels.
        decoder.openPdfArray(makeEncrypted("", "owner", true));
        // The encrypted file has an empty user password, so it opens without one; with no outline
        // the XML is null, and the label map is empty rather than null.
        assertNull(decoder.getOutlineAsXML());
        assertTrue(decoder.getIO().getDocumentData().isEmpty());
    }

    @Test
    void formsAndDocumentJavaScript() throws Exception {
        final byte[] pdf;
        // A form with one text field, and a document-level script named init in the catalog's name
        // dictionary.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            final org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm form = new org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm(doc);
            final org.apache.pdfbox.pdmodel.interactive.form.PDTextField field = new org.apache.pdfbox.pdmodel.interactive.form.PDTextField(form);
            field.setPartialName("name");
            form.getFields().add(field);
            doc.getDocumentCatalog().setAcroForm(form);
            final org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode scripts = new org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode();
            scripts.setNames(java.util.Map.of("init", new org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript("app.alert(1);")));
            final org.apache.pdfbox.pdmodel.PDDocumentNameDictionary names = new org.apache.pdfbox.pdmodel.PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setJavascript(scripts);
            doc.getDocumentCatalog().setNames(names);
            pdf = save(doc);
        }
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfArray(pdf);
        assertTrue(decoder.isForm());
        // Document JavaScript comes back as a map from script name to its source text.
        assertEquals(java.util.Map.of("init", "app.alert(1);"), decoder.getJavaScript());
        // Reopening a document without form or scripts resets both: isForm turns false and the map
        // is empty, not null.
        decoder.openPdfArray(makeDocument());
        assertFalse(decoder.isForm());
        assertTrue(decoder.getJavaScript().isEmpty());
    }

    @Test
    void userAndOwnerPasswords() throws Exception {
        // User password user, owner password owner, and content extraction forbidden.
        final byte[] pdf = makeEncrypted("user", "owner", false);
        final PdfDecoderServer decoder = new PdfDecoderServer(true);

        // The user password opens the file, but the extraction restriction still holds.
        decoder.openPdfArray(pdf, "user");
        assertTrue(decoder.isEncrypted());
        assertTrue(decoder.isFileViewable());
        assertTrue(decoder.isPasswordSupplied());
        assertFalse(decoder.isExtractionAllowed());
        assertEquals(1, decoder.getPageCount());

        // The owner password, given here through the stream path, lifts the restriction.
        decoder.openPdfFileFromInputStream(new ByteArrayInputStream(pdf), false, "owner");
        assertTrue(decoder.isFileViewable());
        assertTrue(decoder.isExtractionAllowed());

        // A wrong password leaves the file known as encrypted but not viewable, so no pages are
        // reported.
        decoder.openPdfArray(pdf, "wrong");
        assertTrue(decoder.isEncrypted());
        assertFalse(decoder.isFileViewable());
        assertEquals(0, decoder.getPageCount());

        // With no password at all, the non-empty user password keeps the file closed.
        decoder.openPdfArray(pdf);
        assertTrue(decoder.isEncrypted());
        assertFalse(decoder.isFileViewable());
    }

    @Test
    void extractionForbiddenWithoutPassword() throws Exception {
        // An empty user password lets the file open without any password.
        final byte[] pdf = makeEncrypted("", "owner", false);
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfArray(pdf);
        // Viewable, but the converter refuses: encrypted, no password, no extraction.
        assertTrue(decoder.isEncrypted() && decoder.isFileViewable());
        assertFalse(decoder.isPasswordSupplied());
        assertFalse(decoder.isExtractionAllowed());
        // The security handler's check for permission key 103 follows the same rule: false without
        // a password, true once the owner password is given.
        assertFalse(decoder.getIO().getSecurityHandler().hasPermission(103));

        decoder.openPdfArray(pdf, "owner");
        assertTrue(decoder.isPasswordSupplied());
        assertTrue(decoder.getIO().getSecurityHandler().hasPermission(103));
    }

    @Test
    void decodePageStartsAndEndsThePageOnHandler20() throws Exception {
        final List<String> calls = new ArrayList<>();
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfArray(makeDocument());
        // Page 1 is decoded before the handler is added, so it records nothing.
        decoder.decodePage(1);
        // The anonymous renderer records only the two methods it overrides and is installed in
        // slot 20.
        decoder.addExternalHandler(new org.jpedal.render.ImageRenderer(0, false, 1, null) {
            @Override
            public void init(final int width, final int height, final Color background) {
                calls.add("init " + width + 'x' + height + ' ' + background.getRGB());
            }

            @Override
            public void setObjectValue(final int key, final Object value) {
                calls.add(key + " " + value);
            }
        }, 20);
        decoder.decodePage(3);
        // Decoding page 3 must produce exactly one init, at the 450x640 cropped size with a white
        // background (getRGB gives -1 for opaque white), then one setObjectValue of key 19 with
        // value 3, and nothing else.
        assertEquals(List.of("init 450x640 " + Color.WHITE.getRGB(), "19 3"), calls);
        assertTrue(decoder.getPageDecodeStatus(2));
        // The document has three pages, so page 4 is rejected with an exception.
        assertThrows(PdfException.class, () -> decoder.decodePage(4));

        // An image whose data no filter decodes marks its page; the next page starts clean.
        try (PDDocument doc = new PDDocument()) {
            final org.apache.pdfbox.cos.COSStream data = doc.getDocument().createCOSStream();
            // The raw stream stores the single byte unencoded; setting the filter afterwards makes
            // a reader try to decode it with a filter name that does not exist.
            try (java.io.OutputStream out = data.createRawOutputStream()) {
                out.write(1);
            }
            data.setItem(org.apache.pdfbox.cos.COSName.FILTER, org.apache.pdfbox.cos.COSName.getPDFName("NoSuchDecode"));
            final org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject image = new org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject(
                    new org.apache.pdfbox.pdmodel.common.PDStream(data), null);
            // Width, height, bit depth and colour space are written into the image dictionary by
            // hand so the image is complete apart from its data.
            image.setWidth(1);
            image.setHeight(1);
            image.setBitsPerComponent(8);
            image.setColorSpace(org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray.INSTANCE);
            doc.addPage(new PDPage());
            try (org.apache.pdfbox.pdmodel.PDPageContentStream content = new org.apache.pdfbox.pdmodel.PDPageContentStream(doc, doc.getPage(0))) {
                content.drawImage(image, 0, 0, 10, 10);
            }
            // The second page is blank, so decoding it shows whether the status from the first
            // page carries over.
            doc.addPage(new PDPage());
            decoder.openPdfArray(save(doc));
        }
        decoder.decodePage(1);
        // The status queried with 2 drops to false after page 1 and is true again after page 2.
        assertFalse(decoder.getPageDecodeStatus(2));
        decoder.decodePage(2);
        assertTrue(decoder.getPageDecodeStatus(2));
    }

    @Test
    void pageObjectsAreReadByNameKeys() throws Exception {
        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfArray(makeDocument());
        // Page 2 is the rotated Letter page; each integer key selects one dictionary entry.
        final org.jpedal.objects.pdf.PageObject page = decoder.getPageObject(2);
        assertEquals(540096309, page.getNameConstant(608780341)); // Type Page
        // The raw page object keeps the stored Rotate of 450, while PdfPageData reports 90.
        assertEquals(450, page.getInt(1144088180)); // Rotate
        assertArrayEquals(new float[]{0, 0, 612, 792}, page.getFloatArray(1313305473)); // MediaBox
        // Asking for the same page twice yields the same reference, and its text ends in R, as an
        // indirect reference does.
        assertEquals(page.getReference(), decoder.getPageObject(2).getReference());
        assertTrue(page.getReference().endsWith(" R"));

        // The same page read again through its reference alone.
        final org.jpedal.i.f.PdfObject byRef = new org.jpedal.objects.pdf.ReferenceObject(page.getReference());
        // readObject fills the object from the file using only its reference, so it sees the same
        // Rotate and the same Parent reference.
        decoder.getIO().readObject(byRef);
        assertEquals(450, byRef.getInt(1144088180));
        assertEquals(page.getDictionary(1110793845).getReference(), byRef.getDictionary(1110793845).getReference()); // Parent

        final org.jpedal.i.f.KeyPairIterator keys = page.getDictionary(1110793845).getKeyIterator(); // Parent
        final List<String> seen = new ArrayList<>();
        // The current pair is read first and only then does next advance the iterator.
        while (keys.hasNext()) {
            seen.add(keys.getKey() + '=' + keys.getValueString());
            keys.next();
        }
        // The Parent is the page tree node: it counts all three pages, and name values are printed
        // with their leading slash.
        assertTrue(seen.contains("Count=3"), seen.toString());
        assertTrue(seen.contains("Type=/Pages"), seen.toString());
    }
}
