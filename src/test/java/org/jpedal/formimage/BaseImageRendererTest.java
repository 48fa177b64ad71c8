/*
 * Renders page 2 of a PDFBox-made document to an image through BaseImageRenderer and checks that
 * the page content and the form field widget both appear at the right pixels. The anonymous
 * subclass overrides createRenderer and createImage so the page content is decoded into an
 * ImageRenderer that is painted onto a new RGB image. The form renderer from the PdfDecoderServer
 * then draws the field's appearance stream on top of that image. The RenderEngine stub does
 * nothing, leaving decoding to createImage.
 */
package org.jpedal.formimage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.jpedal.PdfDecoderServer;
import org.jpedal.engine.display.settings.RenderSettings;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfFileReader;
import org.jpedal.objects.ResourceReader;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.render.ImageRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A page drawn to an image with its form fields, as BaseImageRenderer joins decoder, form data and FormImageRenderer. */
class BaseImageRendererTest {

    @TempDir
    Path dir;

    @Test
    void drawsThePageThenItsFieldFromItsAppearance() throws Exception {
        final File file = dir.resolve("form.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            // A blank first page makes the form page number 2, so page numbers passed to render
            // must match.
            doc.addPage(new PDPage(new PDRectangle(200, 100)));
            final PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(0f, 0f, 1f);
                cs.addRect(0, 0, 50, 100);
                cs.fill();
            }
            final PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            final PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            form.setFields(List.of(field));
            final PDAnnotationWidget widget = field.getWidgets().get(0);
            // Lower-left 100, 20, width 60 and height 40 put the field at x 100 to 160 and y 20 to
            // 60 in page units.
            widget.setRectangle(new PDRectangle(100, 20, 60, 40));
            widget.setPage(page);
            final PDAppearanceStream stream = new PDAppearanceStream(doc);
            // A bounding box the size of the widget maps the appearance onto its rectangle without
            // scaling.
            stream.setBBox(new PDRectangle(60, 40));
            try (OutputStream out = stream.getCOSObject().createOutputStream()) {
                out.write("1 0 0 rg 0 0 60 40 re f".getBytes(StandardCharsets.US_ASCII));
            }
            final PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(stream);
            widget.setAppearance(ap);
            // The widget must also be in the page's annotations for the form renderer to find it
            // on page 2.
            page.getAnnotations().add(widget);
            doc.save(file);
        }

        final PdfDecoderServer decoder = new PdfDecoderServer(true);
        decoder.openPdfFile(file.getPath());
        // Page 2's raw content is captured here because createImage needs it and only receives the
        // decoder.
        final byte[] content = decoder.getPageContent(2);
        final BaseImageRenderer pageImage = new BaseImageRenderer(1, new RenderSettings(false, null, false)) {
            @Override
            protected GlyphRenderer createRenderer(final int pageNumber, final ObjectStore objectStore, final boolean isLegacy) {
                return new ImageRenderer(pageNumber, false, 10, objectStore);
            }

            @Override
            protected BufferedImage createImage(final boolean isLegacy, final PdfStreamDecoder current, final float scale, final PdfObject page) {
                // Decoding into the decoder given here fills the renderer with page 2's drawing
                // before it is painted.
                current.decodeStream(content, true, false);
                final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                final Graphics2D g2 = image.createGraphics();
                // The inherited transform maps page points to image pixels, flipping y so the top
                // of the page is row 0.
                g2.setTransform(transform);
                // later calls (the forms) draw straight onto the image
                ((ImageRenderer) renderer).paint(g2);
                return image;
            }
        };
        final BufferedImage image = pageImage.render(new RenderEngine() {
            @Override
            public void attachDecoder(final PdfStreamDecoder d, final boolean reset) {
            }

            @Override
            public void prepareForms() {
            }
        }, new ResourceReader(), d -> { }, 0, decoder.getPdfPageData(), decoder.getFormRenderer(), 2, (PdfFileReader) decoder.getIO(), 2,
                false, decoder.getPageObject(2).getReference());
        decoder.closePdfFile();

        // The page is 200 points wide, so a width of 400 means two pixels per point.
        assertEquals(400, image.getWidth());
        // Pixel 50, 100 is page x 25, y 50, inside the blue strip that spans x 0 to 50 across the
        // full height.
        assertEquals(0x0000ff, image.getRGB(50, 100) & 0xffffff);
        // the field covers x 100-160, y 20-60 of the page: pixels 200-320 across, 80-160 down
        assertEquals(0xff0000, image.getRGB(260, 120) & 0xffffff);
        // Pixel 260, 60 is page x 130, y 70, above the field's top edge at 60, so it keeps the
        // black of the new RGB image.
        assertEquals(0, image.getRGB(260, 60) & 0xffffff);
    }
}
