/*
 * Builds small one-page PDFs with PDFBox, hand-made font dictionaries and raw content streams, and
 * converts each with PDFtoHTML5Converter. It then checks the spans in 1.html, the text and paths
 * in the SVG, search.json, and the TrueType fonts written under fonts/. Every test goes through
 * convert, which puts the given fonts in the page's Font resources, lets an optional Builder add
 * fonts that need the document, saves t.pdf and converts it into a folder named after the text
 * mode. The written fonts are parsed back with FontBox, and their glyph bounds and advances are
 * compared in em, with advances divided by 2048. CffProgram assembles a minimal CFF program byte
 * by byte for the CFF tests.
 */
package org.jpedal.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.jpedal.examples.html.PDFtoHTML5Converter;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text of PDFs made here, converted as a user converts them: the spans, the fonts written for them
 * and search.json, for the standard 14 fonts, TrueType (simple and CID), CFF, Type 3 and an
 * embedded CMap.
 */
class TextOutputTest {

    /**
     * A fresh folder for each test. Each conversion writes to <textMode>/t inside it.
     */
    @TempDir
    Path dir;

    /** The fontsToRasterizeInTextMode option of the next conversion. */
    private String rasterize = "";

    /**
     * Liberation Sans from PDFBox's resources, used both as an embedded font and as the reference
     * for glyph shapes.
     */
    private static final String LIBERATION = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    /** Converts a one-page PDF with the given fonts (resource name to font dictionary) and content. */
    private Path convert(final String textMode, final Map<String, COSDictionary> fonts, final String content, final Builder builder)
            throws Exception {
        // Every call writes the same t.pdf, so the converter's output subfolder is always named t.
        final File pdf = dir.resolve("t.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            final PDPage page = new PDPage(new PDRectangle(400, 300));
            doc.addPage(page);
            final COSDictionary fontDict = new COSDictionary();
            // The map keys become resource names such as F1, which the content selects with Tf.
            fonts.forEach((name, font) -> fontDict.setItem(COSName.getPDFName(name), font));
            // The Builder runs after the plain fonts are in place and adds its own fonts to the
            // same dictionary.
            if (builder != null) {
                builder.add(doc, fontDict);
            }
            final COSDictionary res = new COSDictionary();
            res.setItem(COSName.FONT, fontDict);
            page.setResources(new PDResources(res));
            // ISO-8859-1 turns each char into one byte, so the content can hold raw codes 0 to 255
            // as single characters.
            page.setContents(new PDStream(doc, new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1))));
            doc.save(pdf);
        }
        final Path out = dir.resolve(textMode);
        // The search file is always on, so any test can check search.json.
        new PDFtoHTML5Converter(pdf, out.toFile(), new HTMLConversionOptions(Map.of("textMode", textMode, "fontsToRasterizeInTextMode", rasterize)),
                new ContentOptions(Map.of("generateSearchFile", "true"))).convert();
        return out.resolve("t");
    }

    /** Adds fonts that need the document. */
    private interface Builder {
        void add(PDDocument doc, COSDictionary fonts) throws Exception;
    }

    /**
     * A simple Type 1 font dictionary with only a base font and WinAnsiEncoding: no widths, no
     * descriptor and no embedded program.
     */
    private static COSDictionary standardFont(final String baseFont) {
        final COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE1);
        font.setName(COSName.BASE_FONT, baseFont);
        font.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
        return font;
    }

    private static String read(final Path file) throws Exception {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** The output font of a family written for the page, parsed. */
    private static TrueTypeFont font(final Path out, final String prefix) throws Exception {
        // Takes the first file in fonts/ whose name starts with the prefix, such as f0 or
        // f1_TimesBold, and fails if none matches. Try-with-resources closes the directory stream.
        try (var files = Files.list(out.resolve("fonts"))) {
            final Path file = files.filter(p -> p.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
            return new TTFParser().parse(new RandomAccessReadBuffer(Files.readAllBytes(file)));
        }
    }

    /** The bounds of the glyph a character maps to in a font, in em. */
    private static Rectangle2D glyphBounds(final TrueTypeFont font, final int c) throws Exception {
        // Looks the character up through the Unicode cmap. Glyph 0 would mean the character is
        // missing, hence the assertion.
        final int gid = font.getUnicodeCmapLookup().getGlyphId(c);
        assertTrue(gid > 0, "no glyph for " + (char) c);
        final GlyphData glyph = font.getGlyph().getGlyph(gid);
        final Rectangle2D b = glyph.getPath().getBounds2D();
        final double upem = font.getUnitsPerEm();
        // Dividing by units per em turns, for example, an x of 164 in a 2048-unit font into 0.08
        // em.
        return new Rectangle2D.Double(b.getX() / upem, b.getY() / upem, b.getWidth() / upem, b.getHeight() / upem);
    }

    @Test
    void standardFontsGivePositionedTextWithTheFontsWrittenForIt() throws Exception {
        // re-encoded as a subset font is: code 32 a letter, the space at 3; 1 and 2 are characters the substitute lacks
        final COSDictionary bold = standardFont("Times-Bold");
        final COSDictionary encoding = new COSDictionary();
        // The differences start at code 1: codes 1 and 2 name two glyphs and 3 names the space,
        // then code 32 is set to W. So <0102> draws the two named glyphs.
        encoding.setItem(COSName.DIFFERENCES, new COSArray(List.of(COSInteger.ONE, COSName.getPDFName("uni4E2D"),
                COSName.getPDFName("uni0E01"), COSName.getPDFName("space"), COSInteger.get(32), COSName.getPDFName("W"))));
        bold.setItem(COSName.ENCODING, encoding);
        // Helvetica shows a string with escaped parentheses and the hex string <416263>.
        // Times-Bold then shows a TJ with a gap of 1000 thousandths of an em, followed by codes 1
        // and 2. A second text block shifts the 2 off the baseline with Ts −5.
        final Path out = convert("svg_realtext", Map.of("F1", standardFont("Helvetica"), "F2", bold),
                "BT /F1 20 Tf 30 250 Td (Hello \\(World\\)) Tj 0 -30 Td <416263> Tj /F2 16 Tf 0 -40 Td [(Bold) -1000 (text)] TJ <0102> Tj "
                        // a font the resources lack: its short standard name is drawn with the substitute
                        + "/Helv 12 Tf 0 -40 Td (Form text) Tj ET BT /F1 20 Tf 30 60 Td (H) Tj -5 Ts (2) Tj 0 Ts (O) Tj ET", null);
        final String html = read(out.resolve("1.html"));
        assertTrue(html.contains(">Hello (World) </span>"), html);
        assertTrue(html.contains(">Abc </span>"), html);
        // the 2 raised off the baseline is a text of its own
        assertTrue(html.contains(">2 </span>"), html);
        final String search = read(out.resolve("search.json"));
        // search.json holds the page's text in reading order, so the first three showings run
        // together separated by spaces.
        assertTrue(search.contains("Hello (World) Abc Bold"), search);
        assertTrue(search.contains("Form text"), search);
        // each font's text is drawn with a font written from its glyphs, declared for the page and its SVG
        final Matcher face = Pattern.compile("@font-face \\{ font-family: (f\\d_Helvetica); src: url\\(\"fonts/f\\d_Helvetica.ttf\"\\) "
                + "format\\(\"truetype\"\\); font-weight: normal").matcher(html);
        assertTrue(face.find(), html);
        // The span's font stack falls back to LiberationSans after the written font.
        assertTrue(html.contains("font-family:" + face.group(1) + ",LiberationSans;"), html);
        assertTrue(html.contains("font-weight: bold"), html);
        final String svg = read(out.resolve("1/1.svg"));
        assertTrue(svg.contains("url(\"../fonts/" + face.group(1) + ".ttf\")"), svg);
        assertTrue(svg.contains(">Hello (World) </text>"), svg);
        // two characters drawn with the substitute's glyph 0 keep their own text
        assertTrue(svg.contains("\u4E2D\u0E01"), svg);
        // The written file name drops the hyphen from Times-Bold.
        final TrueTypeFont times = font(out, "f1_TimesBold");
        // The space advance over 2048 units is 0.25 em, a quarter of the font size.
        assertEquals(0.25, times.getAdvanceWidth(times.getUnicodeCmapLookup().getGlyphId(' ')) / 2048.0, 0.01);
        // the glyph of H: the substitute's H at the em size (a stem 0.08 em left, cap height 0.73 em)
        final Rectangle2D h = glyphBounds(font(out, face.group(1)), 'H');
        assertEquals(0.08, h.getX(), 0.02);
        assertEquals(0.0, h.getY(), 0.01);
        assertEquals(0.69, h.getMaxY(), 0.01);
        // The H advances 0.72 em in the written Helvetica font.
        assertEquals(0.72, font(out, face.group(1)).getAdvanceWidth(font(out, face.group(1)).getUnicodeCmapLookup().getGlyphId('H')) / 2048.0, 0.01);
    }

    @Test
    void realTextOfAFontDrawnByASubstituteStepsByThePdfWidths() throws Exception {
        // TrueType Verdana, not embedded, drawn with Liberation Sans: every code 800 wide, the space too
        final COSDictionary verdana = standardFont("Verdana");
        // Subtype TrueType with a width of 800 for every code from 32 to 126, so each character
        // steps 0.8 em in the PDF.
        verdana.setItem(COSName.SUBTYPE, COSName.TRUE_TYPE);
        verdana.setInt(COSName.FIRST_CHAR, 32);
        verdana.setInt(COSName.LAST_CHAR, 126);
        final COSArray widths = new COSArray();
        for (int c = 32; c <= 126; c++) {
            widths.add(COSInteger.get(800));
        }
        verdana.setItem(COSName.WIDTHS, widths);
        final Path out = convert("svg_realtext", Map.of("F1", verdana), "BT /F1 20 Tf 30 200 Td (Hello world) Tj ET", null);
        final String svg = read(out.resolve("1/1.svg"));
        // The letter-spacing and word-spacing on the text make up the difference between the
        // substitute's advances and the PDF widths.
        final Matcher text = Pattern.compile("letter-spacing=\"([^\"]+)\" word-spacing=\"([^\"]+)\" class=\"s1\">Hello world </text>").matcher(svg);
        assertTrue(text.find(), svg);
        // the last glyph starts where the PDF starts it: ten codes of 0.8 em on
        final TrueTypeFont font = font(out, "f0_Verdana");
        // Font size 20 at 1.5277778 pixels a unit is about 30.56 pixels.
        final double size = 20 * 1.5277778;
        double x = 0;
        // Adds each glyph's advance plus the letter-spacing for the ten characters before the
        // final d, and the word-spacing once for the space. The sum is where the d starts.
        for (final char c : "Hello worl".toCharArray()) {
            x += font.getAdvanceWidth(font.getUnicodeCmapLookup().getGlyphId(c)) / 2048.0 * size + Double.parseDouble(text.group(1))
                    + (c == ' ' ? Double.parseDouble(text.group(2)) : 0);
        }
        // Ten codes of 0.8 em at 30.56 pixels is about 244.4 pixels, allowed to be off by one
        // pixel.
        assertEquals(10 * 0.8 * size, x, 1);
    }

    @Test
    void embeddedTrueTypeSimpleAndCidFontsKeepTheirGlyphsAndText() throws Exception {
        // T2 shows five two-byte codes. search.json must read them as the word Plain, even though
        // T2 has no ToUnicode.
        final Path out = convert("svg_realtext", Map.of(), "BT /T1 20 Tf 30 250 Td (Plain TrueType) Tj ET BT /T2 20 Tf 30 200 Td "
                + "<0033004F0044004C0051> Tj ET", (doc, fonts) -> {
                    try (InputStream in = TextOutputTest.class.getResourceAsStream(LIBERATION)) {
                        // A simple TrueType font with WinAnsiEncoding, embedded from the resource.
                        fonts.setItem("T1", PDTrueTypeFont.load(doc, in, WinAnsiEncoding.INSTANCE).getCOSObject());
                    }
                    try (InputStream in = TextOutputTest.class.getResourceAsStream(LIBERATION)) {
                        // A Type 0 font with the whole program embedded, because subsetting is
                        // off.
                        final PDType0Font cid = PDType0Font.load(doc, in, false);
                        // no ToUnicode: the text comes from the program's cmap
                        cid.getCOSObject().removeItem(COSName.TO_UNICODE);
                        fonts.setItem("T2", cid.getCOSObject());
                    }
                });
        final String search = read(out.resolve("search.json"));
        assertTrue(search.contains("Plain TrueType Plain"), search);
        final String html = read(out.resolve("1.html"));
        assertTrue(html.contains(">Plain </span>"), html);
        try (InputStream in = TextOutputTest.class.getResourceAsStream(LIBERATION)) {
            // The unmodified program, so P's outline can be compared with both written fonts.
            final TrueTypeFont source = new TTFParser().parse(new RandomAccessReadBuffer(in));
            final Rectangle2D p = source.getGlyph().getGlyph(source.getUnicodeCmapLookup().getGlyphId('P')).getPath().getBounds2D();
            for (final String prefix : new String[]{"f0", "f1"}) {
                final Rectangle2D written = glyphBounds(font(out, prefix), 'P');
                // The left edge and top of P must match the source within 0.002 em, about 4 units
                // in 2048.
                assertEquals(p.getX() / 2048, written.getX(), 0.002, prefix);
                assertEquals(p.getMaxY() / 2048, written.getMaxY(), 0.002, prefix);
            }
        }
    }

    /** A Type 1 font dictionary with a CFF (Type1C) program of three glyphs: space, A (a box) and B (a triangle). */
    private static COSDictionary cffFont(final PDDocument doc) throws Exception {
        final COSDictionary font = standardFont("Test-CFF");
        // StandardEncoding maps codes 32, 65 and 66 to space, A and B, the three glyphs the
        // program holds.
        font.setItem(COSName.ENCODING, COSName.getPDFName("StandardEncoding"));
        font.setInt(COSName.FIRST_CHAR, 32);
        font.setInt(COSName.LAST_CHAR, 66);
        final COSArray widths = new COSArray();
        for (int c = 32; c <= 66; c++) {
            // 250 for the space and 700 for every other code from 33 to 66.
            widths.add(COSInteger.get(c == 32 ? 250 : 700));
        }
        font.setItem(COSName.WIDTHS, widths);
        final COSStream program = doc.getDocument().createCOSStream();
        try (OutputStream o = program.createOutputStream()) {
            o.write(CffProgram.build());
        }
        // Type1C marks the FontFile3 stream as a bare CFF program.
        program.setItem(COSName.SUBTYPE, COSName.getPDFName("Type1C"));
        final COSDictionary descriptor = new COSDictionary();
        descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
        descriptor.setName(COSName.FONT_NAME, "Test-CFF");
        // Flag 32 marks the font as nonsymbolic.
        descriptor.setInt(COSName.FLAGS, 32);
        descriptor.setItem(COSName.FONT_BBOX, new PDRectangle(0, 0, 700, 700));
        descriptor.setItem(COSName.FONT_FILE3, program);
        font.setItem(COSName.FONT_DESC, descriptor);
        return font;
    }

    @Test
    void cffProgramsAreInterpretedIntoTheWrittenFont() throws Exception {
        // The text AB A at size 50, from the CFF font only.
        final Path out = convert("svg_realtext", Map.of(), "BT /C1 50 Tf 30 200 Td (AB A) Tj ET", (doc, fonts) -> fonts.setItem("C1", cffFont(doc)));
        assertTrue(read(out.resolve("search.json")).contains("AB A"));
        final TrueTypeFont written = font(out, "f0_TestCFF");
        final Rectangle2D a = glyphBounds(written, 'A');
        // Compared as strings after rounding to hundredths. The box spans x 100 to 600 and y 0 to
        // 700 in a 1000-unit em, which gives 0.1, 0, 0.5 and 0.7.
        assertEquals(new Rectangle2D.Double(0.1, 0, 0.5, 0.7).toString(), round(a).toString());
        final Rectangle2D b = glyphBounds(written, 'B');
        // The triangle's base runs from 100 to 600 and its apex is at (350,700), so it has the
        // same bounds as the box. Only the area check tells them apart.
        assertEquals(new Rectangle2D.Double(0.1, 0, 0.5, 0.7).toString(), round(b).toString());
        // An advance of 0.7 em, the 700 width given to A.
        assertEquals(0.7, written.getAdvanceWidth(written.getUnicodeCmapLookup().getGlyphId('A')) / 2048.0, 0.001);
        // the triangle's apex is one point, the box's top two corners
        assertNotEquals(glyphArea(written, 'A'), glyphArea(written, 'B'));
    }

    /**
     * Rounds each field to two decimals so that floating-point noise does not break the string
     * comparison.
     */
    private static Rectangle2D round(final Rectangle2D r) {
        return new Rectangle2D.Double(Math.round(r.getX() * 100) / 100.0, Math.round(r.getY() * 100) / 100.0,
                Math.round(r.getWidth() * 100) / 100.0, Math.round(r.getHeight() * 100) / 100.0);
    }

    /**
     * Fills the glyph's outline scaled from 2048 units to 100 pixels and counts the pixels
     * brighter than mid-grey. The box, 0.5 by 0.7 em, covers about 50×70 = 3500 pixels and the
     * triangle about half of that.
     */
    private static double glyphArea(final TrueTypeFont font, final int c) throws Exception {
        final java.awt.geom.Area area = new java.awt.geom.Area(font.getGlyph().getGlyph(font.getUnicodeCmapLookup().getGlyphId(c)).getPath());
        final BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_GRAY);
        final java.awt.Graphics2D g = img.createGraphics();
        g.scale(100.0 / 2048, 100.0 / 2048);
        g.fill(area);
        g.dispose();
        int n = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                n += img.getRaster().getSample(x, y, 0) > 127 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void shapeTextDrawsGlyphPathsAndKeepsTheTextSelectable() throws Exception {
        // Fills CFF glyphs A and B, then shows a TrueType O with Tr 1 (stroke only) and a line
        // width of 2.
        final Path out = convert("svg_shapetext_selectable", Map.of(), "BT /C1 50 Tf 30 200 Td (AB) Tj ET 2 w BT 1 Tr /T1 50 Tf 30 100 Td (O) Tj ET",
                (doc, fonts) -> {
                    fonts.setItem("C1", cffFont(doc));
                    try (InputStream in = TextOutputTest.class.getResourceAsStream(LIBERATION)) {
                        fonts.setItem("T1", PDTrueTypeFont.load(doc, in, WinAnsiEncoding.INSTANCE).getCOSObject());
                    }
                });
        final String svg = read(out.resolve("1/1.svg"));
        // the TrueType O keeps its quadratic curves, and its stroke is 2 pt (3.06 px) through the glyph path's own scale
        final Matcher o = Pattern.compile("<path d=\"([^\"]+)\"\\s+id=\"f1_\\w+\"\\s+transform=\"scale\\(([^,]+),").matcher(svg);
        assertTrue(o.find() && o.group(1).matches(".*[qQ].*"), svg);
        // The O's use at text size 50, with no fill and a black stroke. The captured width is in
        // the path's own units.
        final Matcher stroke = Pattern.compile("#f1_\\w+\" transform=\"matrix\\(50,[^\"]+\" fill=\"none\" stroke=\"#000\" stroke-width=\"([^\"]+)\"").matcher(svg);
        assertTrue(stroke.find(), svg);
        // Width × path scale × size 50 gives pixels again: 2 × 1.5277778 ≈ 3.06.
        assertEquals(2 * 1.5277778, Float.parseFloat(stroke.group(1)) * Float.parseFloat(o.group(2)) * 50, 0.05);
        // glyph A: a box from x 100 to 600 and y 0 to 700 (glyph units), defined once and placed by the text matrix
        assertTrue(svg.matches("(?s).*<path d=\"M[^\"]+\"\\s+id=\"f0_\\w+\"\\s+transform=\"scale\\(0.001,-0.001\\)\"/>.*"), svg);
        assertTrue(svg.contains("<use xlink:href=\"#f0_"), svg);
        final String html = read(out.resolve("1.html"));
        assertTrue(html.contains(">AB </span>"), html);
        // The glyphs are written as paths, so no fonts folder is created.
        assertFalse(Files.exists(out.resolve("fonts")), "shape text needs no fonts");
    }

    @Test
    void fontsToRasterizeAreNamedByTheirFontNameWithoutSubsetPrefix() throws Exception {
        // Read by convert when it builds the options for this conversion.
        rasterize = "Times-Bold";
        // F2's base font carries a six-letter subset prefix, which has to be dropped before it can
        // match Times-Bold.
        final Path out = convert("svg_realtext", Map.of("F1", standardFont("Helvetica"), "F2", standardFont("ABCDEF+Times-Bold")),
                "BT /F1 20 Tf 30 250 Td (Real) Tj /F2 20 Tf 0 -40 Td (Shape) Tj ET", null);
        final String svg = read(out.resolve("1/1.svg"));
        // Helvetica stays real text, while Times-Bold is drawn as use-referenced glyph paths and
        // its characters are absent from the SVG.
        assertTrue(svg.contains(">Real </text>") && svg.contains("<use") && !svg.contains("Shape"), svg);
    }

    /**
     * Adds a Type 3 font as T3 whose codes from 65 (A) are glyphs drawn by the given procedures,
     * each 1000 units wide.
     */
    private static void addType3(final PDDocument doc, final COSDictionary fonts, final String... procs) throws Exception {
        final COSDictionary t3 = new COSDictionary();
        t3.setItem(COSName.TYPE, COSName.FONT);
        t3.setItem(COSName.SUBTYPE, COSName.TYPE3);
        t3.setItem(COSName.FONT_BBOX, new PDRectangle(0, 0, 1000, 1000));
        final COSArray matrix = new COSArray();
        // A font matrix of 0.001 scales 1000 glyph units to one text-space unit.
        for (final float v : new float[]{0.001f, 0, 0, 0.001f, 0, 0}) {
            matrix.add(new COSFloat(v));
        }
        t3.setItem(COSName.FONT_MATRIX, matrix);
        final COSArray differences = new COSArray();
        // The differences start at 65 and name g0, g1 and so on, so code 65 + i draws procs[i].
        differences.add(COSInteger.get(65));
        final COSArray widths = new COSArray();
        final COSDictionary charProcs = new COSDictionary();
        for (int i = 0; i < procs.length; i++) {
            differences.add(COSName.getPDFName("g" + i));
            widths.add(COSInteger.get(1000));
            final COSStream proc = doc.getDocument().createCOSStream();
            try (OutputStream o = proc.createOutputStream()) {
                o.write(procs[i].getBytes(StandardCharsets.US_ASCII));
            }
            charProcs.setItem(COSName.getPDFName("g" + i), proc);
        }
        final COSDictionary encoding = new COSDictionary();
        encoding.setItem(COSName.DIFFERENCES, differences);
        t3.setItem(COSName.ENCODING, encoding);
        t3.setInt(COSName.FIRST_CHAR, 65);
        // LastChar matches the count of widths; for example, two procedures give codes 65 and 66.
        t3.setInt(COSName.LAST_CHAR, 64 + procs.length);
        t3.setItem(COSName.WIDTHS, widths);
        t3.setItem(COSName.CHAR_PROCS, charProcs);
        fonts.setItem("T3", t3);
    }

    @Test
    void type3GlyphsAreDrawnAndTheOtherTextStaysVisible() throws Exception {
        // Each glyph fills a box from 100 to 800 units on an advance of 1000 at size 100. The two
        // boxes cover x 110 to 180 and 210 to 280, at y 100 to 180. Td 0 150 then moves the
        // Helvetica line up to y 250.
        final Path out = convert("svg_realtext", Map.of("F1", standardFont("Helvetica")),
                "BT /T3 100 Tf 100 100 Td (AA) Tj /F1 20 Tf 0 150 Td (Visible) Tj ET",
                (doc, fonts) -> addType3(doc, fonts, "1000 0 0 0 800 800 d1 100 0 700 800 re f"));
        // Type 3 text is drawn into the page image, the other text written visible over it
        final BufferedImage page = ImageIO.read(out.resolve("1/1.jpg").toFile());
        // Pixels per PDF unit of the page image, whose width covers the 400-unit page.
        final double scale = page.getWidth() / 400.0;
        // The row (300−140)·scale is y 140 from the bottom. x 150 and 250 fall inside the boxes
        // and x 205 in the gap from 180 to 210.
        assertTrue((page.getRGB((int) (150 * scale), (int) ((300 - 140) * scale)) & 0xff) < 80, "first box");
        assertTrue((page.getRGB((int) (250 * scale), (int) ((300 - 140) * scale)) & 0xff) < 80, "second box");
        assertTrue((page.getRGB((int) (205 * scale), (int) ((300 - 140) * scale)) & 0xff) > 180, "gap between the boxes");
        final String html = read(out.resolve("1.html"));
        assertTrue(html.contains(">Visible </span>"), html);
        // The regular text's class has the colour #000, so that text is visible.
        assertTrue(html.matches("(?s).*\\.s1\\{[^}]*color:#000[^}]*}.*"), html);
    }

    @Test
    void type3GlyphsDeclaredWithD0KeepTheirColoursAndD1GlyphsTakeTheTextColour() throws Exception {
        // The text fill is blue. A's procedure declares d0 and sets red; B's declares d1 and sets
        // green.
        final Path out = convert("svg_realtext", Map.of(), "0 0 1 rg BT /T3 100 Tf 100 100 Td (AB) Tj ET",
                (doc, fonts) -> addType3(doc, fonts, "1000 0 d0 1 0 0 rg 100 0 700 800 re f",
                        "1000 0 0 0 800 800 d1 0 1 0 rg 100 0 700 800 re f"));
        final BufferedImage page = ImageIO.read(out.resolve("1/1.jpg").toFile());
        final double scale = page.getWidth() / 400.0;
        // A: red as its procedure set it, not the blue of the text
        final int a = page.getRGB((int) (150 * scale), (int) ((300 - 140) * scale));
        // Red high, green and blue low.
        assertTrue((a >> 16 & 0xff) > 180 && (a >> 8 & 0xff) < 80 && (a & 0xff) < 80, Integer.toHexString(a));
        // B: a d1 glyph's own colour operators are ignored, it is blue
        final int b = page.getRGB((int) (250 * scale), (int) ((300 - 140) * scale));
        // Blue from the text state, not the green that B's procedure sets.
        assertTrue((b >> 16 & 0xff) < 80 && (b >> 8 & 0xff) < 80 && (b & 0xff) > 180, Integer.toHexString(b));
    }

    @Test
    void embeddedCMapReadsOneByteCodesAsCids() throws Exception {
        final Path out = convert("svg_realtext", Map.of(), "BT /T2 20 Tf 30 200 Td (HELLO) Tj ET", (doc, fonts) -> {
            try (InputStream in = TextOutputTest.class.getResourceAsStream(LIBERATION)) {
                final PDType0Font cid = PDType0Font.load(doc, in, false);
                // The glyph id of A in the embedded program becomes the first CID of the range.
                final int a = cid.getCmapLookup().getGlyphId('A');
                final COSStream cmap = doc.getDocument().createCOSStream();
                try (OutputStream o = cmap.createOutputStream()) {
                    // A one-byte codespace from 00 to FF and one cidrange that maps codes 0x41 to
                    // 0x5A (A to Z) onto consecutive CIDs starting at a. (HELLO) is therefore read
                    // one byte per character.
                    o.write(("/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CIDSystemInfo << /Registry (Adobe) "
                            + "/Ordering (Identity) /Supplement 0 >> def /CMapName /Test-H def /CMapType 1 def 1 begincodespacerange "
                            + "<00> <FF> endcodespacerange 1 begincidrange <41> <5A> " + a + " endcidrange endcmap CMapName currentdict "
                            + "/CMap defineresource pop end end").getBytes(StandardCharsets.US_ASCII));
                }
                cmap.setItem(COSName.TYPE, COSName.CMAP);
                cmap.setName(COSName.CMAPNAME, "Test-H");
                cid.getCOSObject().setItem(COSName.ENCODING, cmap);
                // With ToUnicode removed, HELLO in search.json has to come from the codes and the
                // font program.
                cid.getCOSObject().removeItem(COSName.TO_UNICODE);
                fonts.setItem("T2", cid.getCOSObject());
            }
        });
        assertTrue(read(out.resolve("search.json")).contains("HELLO"), read(out.resolve("search.json")));
        // H must get Liberation's H glyph: a stem at 0.08 em and a top at 0.69 em.
        final Rectangle2D h = glyphBounds(font(out, "f0"), 'H');
        assertEquals(0.08, h.getX(), 0.02);
        assertEquals(0.69, h.getMaxY(), 0.02);
    }

    /** Writes a small CFF font program (Type 2 charstrings, standard strings, StandardEncoding). */
    static final class CffProgram {

        private CffProgram() {
        }

        /**
         * Lays the program out in order: header, Name INDEX, Top DICT INDEX, empty String and
         * Global Subr INDEXes, charset, CharStrings INDEX and Private DICT. Each offset is
         * computed in advance because the Top DICT has to hold them.
         */
        static byte[] build() throws Exception {
            // Glyph 0 (.notdef) and glyph 1 (space) are empty. Glyph 2 draws the box with rmoveto
            // to (100,0), hlineto 500, vlineto 700 and hlineto −500. Glyph 3 draws the triangle
            // with rlineto to (600,0) and then to (350,700). Each ends with endchar.
            final byte[][] charStrings = {
                    cs(new int[0], 14),
                    cs(new int[0], 14),
                    cs(new int[]{100, 0}, 21, new int[]{500}, 6, new int[]{700}, 7, new int[]{-500}, 6, new int[0], 14),
                    cs(new int[]{100, 0}, 21, new int[]{500, 0, -250, 700}, 5, new int[0], 14)};
            // Standard string ids for glyphs 1 to 3, the space, A and B named in the class
            // comment.
            final int[] sids = {1, 34, 35};
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The CFF header: version 1.0, header size 4, offset size 1.
            out.write(new byte[]{1, 0, 4, 1});
            index(out, new byte[][]{"Test-CFF".getBytes(StandardCharsets.US_ASCII)});
            // The Top DICT's size: 5 + 1 for charset, 5 + 1 for CharStrings, and 5 + 5 + 1 for
            // Private, which is 23 bytes.
            final int topLength = 23;
            final int topIndex = out.size();
            // Skips the Top DICT INDEX: a 2-byte count, a 1-byte offSize, two 1-byte offsets, then
            // the data.
            final int strings = topIndex + 2 + 1 + 2 + topLength;
            // The String and Global Subr INDEXes take 2 bytes each.
            final int charset = strings + 2 + 2;
            // Charset format 0: one format byte, then a 2-byte SID for each glyph after .notdef.
            final int charStringsAt = charset + 1 + 2 * sids.length;
            // The CharStrings INDEX: a 2-byte count, a 1-byte offSize, then count + 1 offsets of 2
            // bytes each, then the data.
            int csLength = 2 + 1 + 2 * (charStrings.length + 1);
            for (final byte[] c : charStrings) {
                csLength += c.length;
            }
            final int privateAt = charStringsAt + csLength;
            // The Top DICT gives operators 15 (charset) and 17 (CharStrings) one offset each, and
            // operator 18 (Private) its size of 6 and its offset.
            final ByteArrayOutputStream top = new ByteArrayOutputStream();
            top.write(int5(charset));
            top.write(15);
            top.write(int5(charStringsAt));
            top.write(17);
            top.write(int5(6));
            top.write(int5(privateAt));
            top.write(18);
            index(out, new byte[][]{top.toByteArray()});
            // Empty String and Global Subr INDEXes, each a zero count.
            out.write(new byte[]{0, 0, 0, 0});
            // Charset format 0.
            out.write(0);
            for (final int sid : sids) {
                out.write(sid >> 8);
                out.write(sid);
            }
            final ByteArrayOutputStream cs = new ByteArrayOutputStream();
            cs.write(charStrings.length >> 8);
            cs.write(charStrings.length);
            // offSize 2, so each offset is written as two bytes.
            cs.write(2);
            // INDEX offsets start at 1, and the last one points one past the data, hence count + 1
            // offsets.
            int offset = 1;
            for (int i = 0; i <= charStrings.length; i++) {
                cs.write(offset >> 8);
                cs.write(offset);
                offset += i < charStrings.length ? charStrings[i].length : 0;
            }
            for (final byte[] c : charStrings) {
                cs.write(c);
            }
            out.write(cs.toByteArray());
            // The Private DICT: defaultWidthX 700 (operator 20), which is 6 bytes, the size given
            // in the Top DICT.
            out.write(int5(700));
            out.write(20);
            return out.toByteArray();
        }

        /**
         * Writes an INDEX whose count has a high byte of 0 and whose offsets are 1 byte each. It
         * holds at most 255 items with data under 255 bytes; the Name and Top DICT indexes both
         * fit.
         */
        private static void index(final ByteArrayOutputStream out, final byte[][] items) throws Exception {
            out.write(0);
            out.write(items.length);
            out.write(1);
            int offset = 1;
            out.write(offset);
            for (final byte[] item : items) {
                offset += item.length;
                out.write(offset);
            }
            for (final byte[] item : items) {
                out.write(item);
            }
        }

        private static byte[] int5(final int v) {
            // A DICT integer prefixed by 29 with the value as four big-endian bytes. Every number
            // takes 5 bytes whatever its value, which the precomputed offsets rely on.
            return new byte[]{29, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
        }

        /** Numbers (as 16-bit integers) and operators, alternating: int[] then op. */
        private static byte[] cs(final Object... parts) {
            // 28 prefixes a 16-bit integer written as two big-endian bytes, so each value must lie
            // within −32768 to 32767. Operators are written as their single byte.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (final Object part : parts) {
                if (part instanceof int[]) {
                    for (final int n : (int[]) part) {
                        out.write(28);
                        out.write(n >> 8);
                        out.write(n);
                    }
                } else {
                    out.write((Integer) part);
                }
            }
            return out.toByteArray();
        }
    }
}
