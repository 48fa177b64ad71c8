/*
 * Drives HtmlPageOutput directly through the decoder's calls: init, a clipped red rectangle, a 4x4
 * image placed by its CTM, and two glyphs built from an AWT font. It then checks the files written
 * for two text modes. The output scale is about 1.5277778 pixels a unit, so the 300x200 page
 * becomes 458x305 pixels, and each expected coordinate follows from that scale with y measured
 * down from the top. The last test builds a PDF with PDFBox instead and runs the full converter to
 * check stroked and pattern-filled text, Tc and Tw spacing and right-to-left search text.
 */
package org.jpedal.render.output.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.jpedal.color.PdfColor;
import org.jpedal.examples.html.PDFtoHTML5Converter;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.PdfShape;
import org.jpedal.render.output.ContentOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page output driven as the decoder drives it (a shape, an image and glyphs on a 300x200 page), and stroked text of a PDF. */
class HtmlPageOutputTest {

    @TempDir
    Path dir;

    /**
     * Draws the same page in whichever text mode is passed and returns the output afterwards. The
     * tests then read the written files from the temporary folder.
     */
    private HtmlPageOutput draw(final String textMode) {
        final PdfPageData pages = new PdfPageData(1);
        // The media box and crop box are both 300x200 units, with no rotation.
        pages.setPage(1, new float[]{0, 0, 300, 200}, new float[]{0, 0, 300, 200}, 0);
        final Map<String, String> options = Map.of("--textMode", textMode);
        final HtmlPageOutput out = new HtmlPageOutput(dir + "/", 1, 1, pages, new HTMLConversionOptions(options),
                new ContentOptions(options), new ObjectStore());
        // The page size in units and a white background.
        out.init(300, 200, Color.WHITE);

        final GraphicsState gs = new GraphicsState();
        gs.nonstrokeColorSpace.setColor(new PdfColor(200, 30, 30));
        // The clip covers the left half of the page, x 0 to 150, at full height.
        gs.updateClip(new Area(new Rectangle2D.Float(0, 0, 150, 200)));
        // The clip is set before the shape, so the shape is drawn inside it. In SVG this shows up
        // as clipPath c1_0 and the group wrapped around the path.
        out.drawClip(gs, gs.getClippingShape(), true);
        // The rectangle runs from (20,120) to (120,170) in PDF units, which is 30 to 80 units from
        // the top once y is flipped.
        out.drawShape(new PdfShape(new Rectangle2D.Float(20, 120, 100, 50), 0), gs, 0);

        final GraphicsState imageState = new GraphicsState();
        // An 80-unit square image with its lower left corner at (180,100). In pixels: x 180·1.53 =
        // 275, top (200−180)·1.53 = 31, side 122.
        imageState.CTM = new float[][]{{80, 0, 0}, {0, 80, 0}, {180, 100, 1}};
        out.drawClip(imageState, null, false);
        final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Only the top-left pixel is green and the rest stay black, so both placement and
        // orientation can be checked by colour.
        image.setRGB(0, 0, 0x00ff00);
        out.drawImage(1, image, imageState, false, "Im1", -1);

        // A 1000-point font, so the outline coordinates are thousandths of an em, matching the
        // advance divided by 1000 below.
        final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1000);
        final PdfFont font = new PdfFont();
        final GraphicsState text = new GraphicsState();
        float x = 20;
        for (final char c : "Hi".toCharArray()) {
            final GlyphVector gv = awt.createGlyphVector(new FontRenderContext(null, true, true), String.valueOf(c));
            // AWT outlines have y growing downward, so they are flipped into the PDF's upward
            // glyph space.
            final Area outline = new Area(AffineTransform.getScaleInstance(1, -1).createTransformedShape(gv.getOutline()));
            final float advance = gv.getGlyphMetrics(0).getAdvance() / 1000;
            // The text matrix scales glyphs by 24 and puts each one at x on baseline 60.
            out.drawText(new float[][]{{24, 0, 0}, {0, 24, 0}, {x, 60, 1}}, 0, new GlyphDrawable(outline, gv.getGlyphCode(0), false),
                    null, 0, text, null, String.valueOf(c), font, advance);
            // Moves the pen by the advance at size 24, so the i follows the H.
            x += advance * 24;
        }
        out.setObjectValue(19, 1);
        return out;
    }

    private String read(final String name) throws Exception {
        return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
    }

    @Test
    void svgPageHoldsPathImageAndTextWithTheirSpan() throws Exception {
        draw("svg_realtext");
        final String svg = read("1/1.svg");
        // The clip of 150 by 200 units becomes 229.2 by 305.6 pixels.
        assertTrue(svg.contains("<clipPath id=\"c1_0\"><path d=\"M0,305.6V0H229.2V305.6Z\"/></clipPath>"), svg);
        assertTrue(svg.contains("<g clip-path=\"url(#c1_0)\">\n<path d=\"M30.6,122.2H183.3V45.8H30.6v76.4Z\" class=\"g0\"/>\n</g>"), svg);
        assertTrue(svg.contains(".g0{\nfill: #C81E1E;\n}"), svg);
        // The image is written as a JPEG in the page's img folder and the SVG links to it.
        assertTrue(svg.contains("<image preserveAspectRatio=\"none\" x=\"275\" y=\"31\" width=\"122\" height=\"122\" xlink:href=\"img/1.jpg\"/>"), svg);
        // Baseline 60 lies 140 units below the top, which is 213.9 pixels. The text is written
        // with a trailing space.
        assertTrue(svg.contains("<text x=\"30.6\" y=\"213.9\" class=\"s1\">Hi </text>"), svg);
        assertTrue(Files.exists(dir.resolve("1/img/1.jpg")));

        final String html = read("1.html");
        // The HTML keeps a positioned span with the same text. Its font size is 24·1.53 = 37
        // pixels and its colour is fully transparent.
        assertTrue(html.contains("<span id=\"t1_1\" class=\"t s1\">Hi </span>"), html);
        assertTrue(html.contains("#t1_1{left:31px;bottom:75px;"), html);
        assertTrue(html.contains(".s1{font-size:37px;font-family:f0,sans-serif;color:rgba(0,0,0,0);}"), html);
    }

    @Test
    void imageModeDrawsShapeImageAndGlyphsIntoTheBackground() throws Exception {
        // In this mode the shape, the image and the glyphs are all drawn into one background JPEG,
        // which an img tag shows at 458x305.
        draw("image_shapetext_selectable");
        assertTrue(read("1.html").contains("<img src=\"1/1.jpg\" id=\"pdf1\" style=\"width:458px; height:305px;\"/>"));
        final BufferedImage bg = ImageIO.read(dir.resolve("1/1.jpg").toFile());
        assertEquals(458, bg.getWidth());
        // (100,80) lies inside the rectangle's pixel area of x 30.6 to 183.3 and y 45.8 to 122.2.
        assertRgb(0xC81E1E, bg.getRGB(100, 80));
        // the clip at x = 150 cuts the shape's right end
        assertRgb(0xFFFFFF, bg.getRGB(200, 80));
        // the image's top left pixel is green, its others black
        assertRgb(0x00FF00, bg.getRGB(280, 36));
        assertRgb(0x000000, bg.getRGB(390, 140));
        // the stem of the H at x 22 on the baseline 60 (pixels 34, 205)
        assertRgb(0x000000, bg.getRGB(35, 200));
    }

    @Test
    void strokedTextKeepsItsPageSpaceLineWidth() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // A scale of 2 doubles everything drawn after it, so a line width of 2 is 4 units
                // in page space.
                cs.transform(Matrix.getScaleInstance(2, 2));
                cs.setLineWidth(2);
                cs.setStrokingColor(1f, 0f, 0f);
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // Fill and stroke together: the glyphs are filled black and outlined in red.
                cs.setRenderingMode(RenderingMode.FILL_STROKE);
                cs.newLineAtOffset(36, 300);
                cs.showText("Outline");
                // the same outline around glyphs filled with a pattern (drawn as shade images)
                final COSDictionary function = new COSDictionary();
                // A Type 2 function with N 1 uses the default C0 of 0 and C1 of 1, so the shading
                // runs from black to white.
                function.setInt(COSName.FUNCTION_TYPE, 2);
                function.setItem(COSName.DOMAIN, COSArray.ofCOSIntegers(List.of(0, 1)));
                function.setInt(COSName.N, 1);
                final PDShadingType2 shading = new PDShadingType2(new COSDictionary());
                shading.setShadingType(2);
                shading.setColorSpace(PDDeviceGray.INSTANCE);
                // An axial shading along x from 0 to 600.
                shading.setCoords(COSArray.ofCOSIntegers(List.of(0, 0, 600, 0)));
                shading.setFunction(new PDFunctionType2(function));
                final PDShadingPattern pattern = new PDShadingPattern();
                pattern.setShading(shading);
                // Filling with this pattern causes the O to be drawn as a shade image, which still
                // has to carry the red outline.
                cs.setNonStrokingColor(new PDColor(page.getResources().add(pattern), new PDPattern(null)));
                cs.newLineAtOffset(0, -40);
                cs.showText("O");
                cs.endText();
                // letters spaced by Tc 1 and spaces widened by Tw 2; a right-to-left word drawn in visual order
                cs.beginText();
                cs.setNonStrokingColor(0f);
                cs.setRenderingMode(RenderingMode.FILL);
                // Tc 1 adds to every glyph's advance, while Tw 2 applies to the space character of
                // this single-byte font.
                cs.setCharacterSpacing(1);
                cs.setWordSpacing(2);
                cs.newLineAtOffset(36, 200);
                cs.showText("a b c");
                cs.setCharacterSpacing(0);
                cs.setFont(PDType0Font.load(doc, HtmlPageOutputTest.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")), 12);
                cs.newLineAtOffset(0, -40);
                // Four right-to-left characters given in visual order, so the string holds the
                // last letter first.
                cs.showText("\u05dd\u05d5\u05dc\u05e9");
                cs.endText();
            }
            doc.save(dir.resolve("s.pdf").toFile());
        }
        new PDFtoHTML5Converter(dir.resolve("s.pdf").toFile(), dir.toFile(), new HTMLConversionOptions(null),
                new ContentOptions(Map.of("--generateSearchFile", "true"))).convert();
        // line width 2 under a scale of 2 is 4 points, 6.1 pixels
        final String svg = read("s/1/1.svg");
        assertTrue(svg.contains("fill: #000;\nstroke: #F00;\nstroke-width: 6.1;"), svg);
        // Tc 1 and Tw 2 under the scale of 2 are about 3.06 and 6.11 pixels
        assertTrue(svg.contains(" letter-spacing=\"3.05\" word-spacing=\"6.12\" class="), svg);
        // the right-to-left word searched in reading order
        assertTrue(read("s/search.json").contains("\u05e9\u05dc\u05d5\u05dd"), read("s/search.json"));
        // The pattern-filled O is written as page 1's first shade image.
        final BufferedImage shade = ImageIO.read(dir.resolve("s/1/shade/1.png").toFile());
        int red = 0;
        for (int y = 0; y < shade.getHeight(); y++) {
            for (int x = 0; x < shade.getWidth(); x++) {
                // Masking each channel with 0xc0 keeps its top two bits. A pixel counts as red
                // when it is opaque, its red is 0xc0 or more, and its green and blue are below
                // 0x40.
                red += (shade.getRGB(x, y) & 0xffc0c0c0) == 0xffc00000 ? 1 : 0;
            }
        }
        // The gradient holds only greys, so more than 100 red pixels shows that the outline stroke
        // was drawn into the shade image.
        assertTrue(red > 100, "red outline pixels: " + red);
    }

    /**
     * Compares the three 8-bit colour channels, each within a tolerance of 40 to allow for JPEG
     * loss, and ignores the alpha byte. For example, 0xC81E1E against 0xC02525 passes, with
     * differences of 8, 7 and 7.
     */
    private static void assertRgb(final int expected, final int argb) {
        for (int shift = 0; shift < 24; shift += 8) {
            final int d = Math.abs(((expected >> shift) & 0xff) - ((argb >> shift) & 0xff));
            assertTrue(d < 40, String.format("expected %06x, got %06x", expected, argb & 0xffffff));
        }
    }
}
