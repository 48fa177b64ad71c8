package org.jpedal.formimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.jpedal.examples.html.PDFtoHTML5Converter;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pages made with PDFBox, each holding one group of content operators, converted to HTML; the
 * SVG and images of the page show what the decoder drew.
 */
class PdfStreamDecoderTest {

    @TempDir
    Path dir;

    private PDDocument doc;
    private COSDictionary resources;

    /** A one-page 300 x 200 document whose page has the given content and resources. */
    private Path convert(final String content) throws Exception {
        final PDPage page = new PDPage(new PDRectangle(300, 200));
        doc.addPage(page);
        page.getCOSObject().setItem(COSName.RESOURCES, resources);
        final PDStream s = new PDStream(doc);
        try (OutputStream o = s.createOutputStream()) {
            o.write(content.getBytes("ISO-8859-1"));
        }
        page.setContents(s);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        doc.save(bytes);
        new PDFtoHTML5Converter(bytes.toByteArray(), dir.toFile(), new HTMLConversionOptions(null), new ContentOptions(null)).convert();
        return dir.resolve("output");
    }

    private String svg(final String content) throws Exception {
        return Files.readString(convert(content).resolve("1/1.svg"));
    }

    private void newDocument() {
        doc = new PDDocument();
        resources = new COSDictionary();
    }

    private static COSArray arr(final Object... o) {
        final COSArray a = new COSArray();
        for (final Object x : o) {
            a.add(x instanceof Integer ? COSInteger.get((Integer) x) : x instanceof Number ? new COSFloat(((Number) x).floatValue())
                    : x instanceof String ? COSName.getPDFName((String) x) : (COSBase) x);
        }
        return a;
    }

    private COSStream stream(final String data, final Object... entries) throws Exception {
        final COSStream s = doc.getDocument().createCOSStream();
        try (OutputStream o = s.createOutputStream()) {
            o.write(data.getBytes("ISO-8859-1"));
        }
        for (int i = 0; i < entries.length; i += 2) {
            final Object v = entries[i + 1];
            s.setItem((String) entries[i], v instanceof Integer ? COSInteger.get((Integer) v) : v instanceof String
                    ? COSName.getPDFName((String) v) : v instanceof Boolean ? org.apache.pdfbox.cos.COSBoolean.getBoolean((Boolean) v) : (COSBase) v);
        }
        return s;
    }

    private COSStream form(final String data, final Object... entries) throws Exception {
        final COSStream s = stream(data, entries);
        s.setItem(COSName.SUBTYPE, COSName.FORM);
        if (!s.containsKey(COSName.BBOX)) {
            s.setItem(COSName.BBOX, arr(0, 0, 300, 200));
        }
        return s;
    }

    private COSStream image(final String data, final int w, final int h, final Object... entries) throws Exception {
        final COSStream s = stream(data, entries);
        s.setItem(COSName.SUBTYPE, COSName.IMAGE);
        s.setInt(COSName.WIDTH, w);
        s.setInt(COSName.HEIGHT, h);
        return s;
    }

    private void put(final COSName category, final String name, final COSBase value) {
        COSDictionary d = resources.getCOSDictionary(category);
        if (d == null) {
            d = new COSDictionary();
            resources.setItem(category, d);
        }
        d.setItem(name, value);
    }

    private static COSDictionary function(final float[] c0, final float[] c1) {
        final COSDictionary f = new COSDictionary();
        f.setInt(COSName.FUNCTION_TYPE, 2);
        f.setItem(COSName.DOMAIN, arr(0, 1));
        final COSArray a = new COSArray(), b = new COSArray();
        for (final float v : c0) {
            a.add(new COSFloat(v));
        }
        for (final float v : c1) {
            b.add(new COSFloat(v));
        }
        f.setItem(COSName.C0, a);
        f.setItem(COSName.C1, b);
        f.setInt(COSName.N, 1);
        return f;
    }

    /** The fill colours of the style classes of the SVG, in the order the classes are defined. */
    private static List<String> fills(final String svg) {
        final List<String> list = new ArrayList<>();
        final Matcher m = Pattern.compile("\\{\\s*fill: (#[0-9A-F]+);").matcher(svg);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }

    private static int count(final String text, final String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static BufferedImage read(final Path file) throws Exception {
        return ImageIO.read(file.toFile());
    }

    private static int[] rgb(final int argb) {
        return new int[]{argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24};
    }

    @Test
    void pathsArePaintedWithTheirFillRuleWidthDashCapsAndJoins() throws Exception {
        newDocument();
        final String svg = svg("1 0 0 RG 4 w 20 20 m 120 20 l 120 80 l S 0 0 1 rg 140 20 100 60 re f "
                + "0 1 0 RG 10 w 1 J 1 j 160 110 m 200 170 l 240 110 l s [6 3] 0 d 2 w 0 G 20 190 m 280 190 l S "
                + "0.8 0.2 0.2 rg 200 20 m 290 20 l 290 90 l 200 90 l h 220 40 m 270 40 l 270 70 l 220 70 l h f* "
                + "1 1 0 rg 0 0 1 RG 10 100 50 50 re B 10 100 m 30 100 l n");
        assertEquals(6, count(svg, "<path "), svg);
        assertTrue(svg.contains("stroke: #F00;\nstroke-width: 6.1"), svg);
        assertTrue(svg.contains("fill: #00F;"), svg);
        assertTrue(svg.contains("stroke-linecap: round;\nstroke-linejoin: round;"), svg);
        assertTrue(svg.contains("stroke-dasharray"), svg);
        assertTrue(svg.contains("fill-rule=\"evenodd\""), svg);
        assertTrue(svg.contains("fill: #FF0;\nstroke: #00F;"), svg);
        // s closes the path: the stroked V comes back to its start
        assertTrue(Pattern.compile("<path d=\"M244.4,137.5L305.6,45.8l61.1,91.7Z\"").matcher(svg).find(), svg);
    }

    @Test
    void cubicWhoseControlPointsCoincideStaysACubic() throws Exception {
        newDocument();
        final String svg = svg("20 20 m 100 180 100 180 180 20 c f");
        assertTrue(svg.contains("<path d=\"M30.6,275C152.8,30.6,152.8,30.6,275,275\""), svg);
    }

    @Test
    void coloursOfEveryColourSpaceFamilyBecomeRgb() throws Exception {
        newDocument();
        final COSStream icc = stream("");
        try (OutputStream o = icc.createOutputStream()) {
            o.write(java.awt.color.ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_sRGB).getData());
        }
        icc.setInt(COSName.N, 3);
        put(COSName.COLORSPACE, "ICC", arr("ICCBased", icc));
        put(COSName.COLORSPACE, "Idx", arr("Indexed", "DeviceRGB", 2, new COSString(new byte[]{(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255})));
        put(COSName.COLORSPACE, "Sep", arr("Separation", "Spot", "DeviceRGB", function(new float[]{1, 1, 1}, new float[]{0, 0, 1})));
        put(COSName.COLORSPACE, "DN", arr("DeviceN", arr("Spot"), "DeviceRGB", function(new float[]{1, 1, 1}, new float[]{1, 0, 1})));
        final COSDictionary lab = new COSDictionary();
        lab.setItem(COSName.WHITE_POINT, arr(0.9642f, 1, 0.8249f));
        put(COSName.COLORSPACE, "Lab", arr("Lab", lab));
        final List<String> fills = fills(svg("0.5 g 0 0 10 10 re f 1 0.5 0 rg 20 0 10 10 re f 1 0 0 0 k 40 0 10 10 re f "
                + "/ICC cs 0 0 1 sc 60 0 10 10 re f /Idx cs 1 sc 80 0 10 10 re f /Sep cs 1 sc 100 0 10 10 re f "
                + "/DN cs 0.5 sc 120 0 10 10 re f /Lab cs 50 0 0 sc 140 0 10 10 re f"));
        // ICC blue and the spot colour at full tint share one style
        assertEquals(7, fills.size(), fills.toString());
        assertEquals(List.of("#808080", "#FF8000"), fills.subList(0, 2));
        final int cyan = Integer.parseInt(fills.get(2).replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3").substring(1), 16);
        assertTrue((cyan & 255) > (cyan >> 16) + 100, fills.get(2)); // cyan ink: far more blue than red
        assertEquals(List.of("#00F", "#0F0", "#FF80FF"), fills.subList(3, 6));
        final int[] grey = rgb(Integer.parseInt(fills.get(6).replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3").substring(1), 16));
        assertTrue(Math.abs(grey[0] - grey[1]) < 10 && Math.abs(grey[1] - grey[2]) < 10 && grey[0] > 90 && grey[0] < 150, fills.get(6));
    }

    @Test
    void clipsCutWhatFollowsUntilTheStateIsRestored() throws Exception {
        newDocument();
        final String svg = svg("q 150 20 m 280 20 l 215 150 l h W n 0 0 1 rg 140 10 150 150 re f Q 1 0 0 rg 10 10 20 20 re f "
                + "q 0 0 100 100 re W* n 50 50 100 100 re W n 0 1 0 rg 0 0 300 200 re f Q "
                + "q q Q 250 150 5 5 re W n Q 0 0 1 rg 250 150 40 40 re f");
        final Matcher clips = Pattern.compile("<clipPath id=\"(\\w+)\"><path d=\"([^\"]+)\"").matcher(svg);
        assertTrue(clips.find(), svg);
        assertEquals("M229.2,275L328.5,76.4L427.8,275Z", clips.group(2), svg);
        assertTrue(svg.contains("<g clip-path=\"url(#" + clips.group(1) + ")\">\n<path d=\"M213.9,290.3"), svg);
        // the red square after Q is outside every clip
        assertTrue(svg.contains("</g>\n<path d=\"M15.3,290.3"), svg);
        // two clips intersected: only their common square is left
        assertTrue(clips.find() && clips.find(), svg);
        assertEquals("M76.4,229.2V152.8h76.4v76.4Z", clips.group(2), svg);
        // a clip set after a nested q Q ends with the outer Q: the last square is drawn whole
        assertTrue(svg.contains("</g>\n<path d=\"M381.9"), svg);
    }

    @Test
    void graphicsStateAlphaBlendModeAndTransparencyGroups() throws Exception {
        newDocument();
        final COSDictionary half = new COSDictionary();
        half.setFloat(COSName.CA_NS, 0.5f);
        half.setFloat(COSName.CA, 0.25f);
        put(COSName.EXT_G_STATE, "Half", half);
        final COSDictionary multiply = new COSDictionary();
        multiply.setItem(COSName.BM, arr("Multiply"));
        put(COSName.EXT_G_STATE, "Mul", multiply);
        final COSDictionary group = new COSDictionary();
        group.setItem(COSName.S, COSName.TRANSPARENCY);
        put(COSName.XOBJECT, "Gp", form("0 0 1 rg 200 20 60 60 re f 0 1 0 rg 230 50 60 60 re f", "Group", group));
        final String svg = svg("q /Half gs 1 0 0 rg 10 10 50 50 re f 0 0 1 RG 20 20 m 80 80 l S Q "
                + "q /Mul gs 1 1 0 rg 100 100 50 50 re f Q 0 g 100 10 20 20 re f q /Half gs /Gp Do Q");
        assertTrue(svg.contains("fill-opacity: 0.5;") || svg.contains("fill-opacity=\"0.5\""), svg);
        assertTrue(svg.contains("stroke-opacity: 0.25;") || svg.contains("stroke-opacity=\"0.25\""), svg);
        assertTrue(svg.contains("mix-blend-mode: multiply;"), svg);
        // the group takes the alpha once, its shapes are drawn opaque within it
        final int g = svg.indexOf("<g opacity=\"0.5\">");
        assertTrue(g > 0, svg);
        assertEquals(2, count(svg.substring(g), "\" class=\"g"), svg);
    }

    /** A new document whose ExtGState /SM sets a luminosity soft mask: white left of x 150, black right of it. */
    private void newDocumentWithSoftMask() throws Exception {
        newDocument();
        final COSDictionary group = new COSDictionary();
        group.setItem(COSName.S, COSName.TRANSPARENCY);
        final COSDictionary mask = new COSDictionary();
        mask.setItem(COSName.S, COSName.LUMINOSITY);
        mask.setItem(COSName.G, form("0 g 0 0 300 200 re f 1 g 0 0 150 200 re f", "Group", group));
        final COSDictionary gs = new COSDictionary();
        gs.setItem(COSName.SMASK, mask);
        put(COSName.EXT_G_STATE, "SM", gs);
    }

    @Test
    void softMaskedFormIsDrawnAsAnImageWithTheMaskAsAlpha() throws Exception {
        newDocumentWithSoftMask();
        put(COSName.XOBJECT, "Fm", form("1 0 0 rg 20 20 200 100 re f"));
        final Path out = convert("q /SM gs /Fm Do Q");
        final String svg = Files.readString(out.resolve("1/1.svg"));
        assertEquals(1, count(svg, "<image "), svg);
        final Matcher m = Pattern.compile("x=\"(\\d+)\" y=\"(\\d+)\" width=\"(\\d+)\" height=\"(\\d+)\"[^>]*href=\"([^\"]+)\"").matcher(svg);
        assertTrue(m.find(), svg);
        final BufferedImage img = read(out.resolve("1").resolve(m.group(5)));
        final int w = img.getWidth(), h = img.getHeight();
        // red where the mask is white (left of x 150), transparent where it is black
        final int[] left = rgb(img.getRGB(w * 60 / 200, h / 2)), right = rgb(img.getRGB(w * 190 / 200, h / 2));
        assertTrue(left[0] > 200 && left[1] < 60 && left[3] > 200, java.util.Arrays.toString(left));
        assertTrue(right[3] < 40, java.util.Arrays.toString(right));
    }

    @Test
    void softMaskOfTheGraphicsStateMasksWhatIsDrawnUnderIt() throws Exception {
        newDocumentWithSoftMask();
        put(COSName.XOBJECT, "Im", image("\0\0\u00ff\0\0\u00ff", 2, 1, "BitsPerComponent", 8, "ColorSpace", "DeviceRGB"));
        final Path out = convert("q /SM gs 1 0 0 rg 100 20 100 60 re f q 100 0 0 60 100 120 cm /Im Do Q Q 0 1 0 rg 0 0 10 10 re f");
        final String svg = Files.readString(out.resolve("1/1.svg"));
        // the square and the image become one masked image; the green square after Q is drawn as it is
        assertEquals(List.of("#0F0"), fills(svg), svg);
        assertEquals(1, count(svg, "<image "), svg);
        final Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(svg);
        assertTrue(m.find(), svg);
        final BufferedImage img = read(out.resolve("1").resolve(m.group(1)));
        final int w = img.getWidth(), h = img.getHeight();
        // page x 100..200, y 180 (top row) down to 20; the mask is white left of x 150
        final int[] square = rgb(img.getRGB(w / 4, h * 130 / 160)), squareRight = rgb(img.getRGB(w * 3 / 4, h * 130 / 160));
        final int[] picture = rgb(img.getRGB(w / 4, h * 30 / 160)), pictureRight = rgb(img.getRGB(w * 3 / 4, h * 30 / 160));
        assertTrue(square[0] > 200 && square[3] > 200 && squareRight[3] < 40, java.util.Arrays.toString(square) + java.util.Arrays.toString(squareRight));
        assertTrue(picture[2] > 200 && picture[3] > 200 && pictureRight[3] < 40, java.util.Arrays.toString(picture) + java.util.Arrays.toString(pictureRight));
    }

    @Test
    void imagesWithMasksDecodeArraysAndInlineImages() throws Exception {
        newDocument();
        put(COSName.XOBJECT, "Rgb", image("\u00ff\0\0\0\u00ff\0\0\0\u00ff\u00ff\u00ff\u00ff", 2, 2, "BitsPerComponent", 8, "ColorSpace", "DeviceRGB"));
        put(COSName.XOBJECT, "Key", image("\u0000\u0032\u0064\u00c8", 2, 2, "BitsPerComponent", 8, "ColorSpace", "DeviceGray", "Mask", arr(40, 120)));
        put(COSName.XOBJECT, "Dec", image("\0\u00ff", 2, 1, "BitsPerComponent", 8, "ColorSpace", "DeviceGray", "Decode", arr(1, 0)));
        final COSStream soft = image("\u00ff\0", 2, 1, "BitsPerComponent", 8, "ColorSpace", "DeviceGray");
        put(COSName.XOBJECT, "Sm", image("\0\0\u00ff\0\0\u00ff", 2, 1, "BitsPerComponent", 8, "ColorSpace", "DeviceRGB", "SMask", soft));
        put(COSName.XOBJECT, "St", image("\u0040", 2, 1, "ImageMask", true));
        final Path out = convert("q 40 0 0 40 10 10 cm /Rgb Do Q q 40 0 0 40 60 10 cm /Key Do Q q 40 0 0 20 110 10 cm /Dec Do Q "
                + "q 40 0 0 20 160 10 cm /Sm Do Q q 0 1 0 rg 40 0 0 20 210 10 cm /St Do Q "
                + "q 40 0 0 20 10 100 cm BI /W 2 /H 1 /BPC 8 /CS /RGB /F /AHx ID ff00000000ff> EI Q");
        final String svg = Files.readString(out.resolve("1/1.svg"));
        final Matcher m = Pattern.compile("width=\"(\\d+)\" height=\"(\\d+)\"[^>]*href=\"([^\"]+)\"").matcher(svg);
        final List<BufferedImage> images = new ArrayList<>();
        while (m.find()) {
            images.add(read(out.resolve("1").resolve(m.group(3))));
        }
        assertEquals(6, images.size(), svg);
        final BufferedImage rgb = images.get(0);
        final int q = rgb.getWidth() / 4;
        assertTrue(rgb(rgb.getRGB(q, q))[0] > 200 && rgb(rgb.getRGB(3 * q, 3 * q))[1] > 200, "top row first");
        final BufferedImage key = images.get(1);
        assertTrue(rgb(key.getRGB(key.getWidth() - 2, 1))[3] == 0 && rgb(key.getRGB(1, 1))[3] == 255, "50 is in the key range, 0 is not");
        final BufferedImage dec = images.get(2);
        assertTrue(rgb(dec.getRGB(1, 1))[0] > 200 && rgb(dec.getRGB(dec.getWidth() - 2, 1))[0] < 50, "Decode [1 0] inverts");
        final BufferedImage sm = images.get(3);
        assertTrue(rgb(sm.getRGB(1, 1))[3] > 200 && rgb(sm.getRGB(sm.getWidth() - 2, 1))[3] < 50, "SMask gives alpha");
        final BufferedImage st = images.get(4);
        final int[] painted = rgb(st.getRGB(1, 1)), clear = rgb(st.getRGB(st.getWidth() - 2, 1));
        assertTrue(painted[1] == 255 && painted[0] == 0 && painted[3] == 255 && clear[3] == 0, "stencil: 0 painted in the fill colour");
        final BufferedImage inline = images.get(5);
        assertTrue(rgb(inline.getRGB(1, 1))[0] > 200 && rgb(inline.getRGB(inline.getWidth() - 2, 1))[2] > 200, "inline image");
    }

    @Test
    void indexedImageWithAShortAllBlackPaletteAndAStencilMaskIsDrawn() throws Exception {
        newDocument();
        final COSStream mask = image("\0", 2, 1, "ImageMask", true);
        put(COSName.XOBJECT, "Ix", image("\0\0", 2, 1, "BitsPerComponent", 8, "ColorSpace",
                arr("Indexed", "DeviceRGB", 0, new COSString(new byte[3])), "Mask", mask));
        final String svg = svg("q 40 0 0 20 10 10 cm /Ix Do Q");
        // an all-black palette of one entry (3 bytes), not 256
        assertEquals(1, count(svg, "<image"), svg);
    }

    @Test
    void nestedFormsTakeTheirMatrixBBoxResourcesAndTheClipTheyAreDrawnIn() throws Exception {
        newDocument();
        final COSDictionary innerRes = new COSDictionary();
        final COSDictionary xo = new COSDictionary();
        xo.setItem("In", form("0 1 0 rg 0 0 50 50 re f", "BBox", arr(0, 0, 40, 40)));
        innerRes.setItem(COSName.XOBJECT, xo);
        put(COSName.XOBJECT, "Out", form("1 0 0 rg 0 0 100 100 re f q 1 0 0 1 10 10 cm /In Do Q", "Matrix", arr(2, 0, 0, 2, 20, 20),
                "BBox", arr(0, 0, 80, 80), "Resources", innerRes));
        final String svg = svg("q 0 0 150 150 re W n /Out Do Q 0 0 1 rg 200 10 10 10 re f");
        // the outer form's square: 0..100 scaled by 2 from 20,20; the inner one cut to 40 x 40
        assertTrue(svg.contains("<path d=\"M30.6,275H336.1V-30.6H30.6Z\""), svg);
        assertTrue(svg.contains("<path d=\"M61.1,244.4H213.9V91.7H61.1Z\""), svg);
        final Matcher clips = Pattern.compile("<clipPath id=\"\\w+\"><path d=\"([^\"]+)\"").matcher(svg);
        final List<String> list = new ArrayList<>();
        while (clips.find()) {
            list.add(clips.group(1));
        }
        // BBox 0..80 at scale 2 from 20,20 cut to the 150 x 150 clip; the inner BBox 0..40 from 40,40
        assertTrue(list.contains("M30.6,275V76.4H229.2V275Z"), list.toString());
        assertTrue(list.contains("M61.1,244.4V122.2H183.3V244.4Z"), list.toString());
    }

    @Test
    void tilingPatternsAndShadingsArePaintedAsShades() throws Exception {
        newDocument();
        final COSStream tile = stream("0 0.6 0 rg 0 0 5 5 re f 1 0.5 0 rg 5 5 5 5 re f", "PatternType", 1, "PaintType", 1, "TilingType", 1,
                "BBox", arr(0, 0, 10, 10), "XStep", 10, "YStep", 10, "Resources", new COSDictionary());
        put(COSName.PATTERN, "Tile", tile);
        final COSDictionary axial = new COSDictionary();
        axial.setInt(COSName.SHADING_TYPE, 2);
        axial.setItem(COSName.COLORSPACE, COSName.DEVICERGB);
        axial.setItem(COSName.COORDS, arr(10, 0, 140, 0));
        axial.setItem(COSName.FUNCTION, function(new float[]{1, 0, 0}, new float[]{0, 0, 1}));
        axial.setItem(COSName.EXTEND, arr(COSBoolean.FALSE, COSBoolean.TRUE));
        put(COSName.SHADING, "Ax", axial);
        final COSDictionary shadingPattern = new COSDictionary();
        shadingPattern.setInt(COSName.PATTERN_TYPE, 2);
        shadingPattern.setItem(COSName.SHADING, axial);
        put(COSName.PATTERN, "ShP", shadingPattern);
        final Path out = convert("q 10 110 130 80 re W n /Ax sh Q /Pattern cs /Tile scn 10 10 130 80 re f /Pattern cs /ShP scn 160 10 130 80 re f");
        final File[] shades = out.resolve("1/shade").toFile().listFiles();
        assertEquals(3, shades == null ? 0 : shades.length, Files.readString(out.resolve("1/1.svg")));
        java.util.Arrays.sort(shades);
        final BufferedImage sh = read(shades[0].toPath());
        final int y = sh.getHeight() / 2;
        assertTrue(rgb(sh.getRGB(2, y))[0] > 200 && rgb(sh.getRGB(2, y))[2] < 50, "axial starts red");
        assertTrue(rgb(sh.getRGB(sh.getWidth() - 3, y))[2] > 200 && rgb(sh.getRGB(sh.getWidth() - 3, y))[0] < 50, "and ends blue");
        final BufferedImage t = read(shades[1].toPath());
        boolean green = false, orange = false;
        for (int x = 0; x < t.getWidth(); x++) {
            for (int y2 = 0; y2 < t.getHeight(); y2++) {
                final int[] c = rgb(t.getRGB(x, y2));
                green |= c[1] > 120 && c[0] < 50 && c[3] > 200;
                orange |= c[0] > 200 && c[1] > 100 && c[1] < 160 && c[3] > 200;
            }
        }
        assertTrue(green && orange, "the tile's two colours repeat");
        final BufferedImage p = read(shades[2].toPath());
        assertTrue(rgb(p.getRGB(p.getWidth() - 3, p.getHeight() / 2))[2] > 200, "shading pattern past its end keeps blue");
    }

    @Test
    void hiddenOptionalContentIsNotDrawn() throws Exception {
        newDocument();
        final PDOptionalContentGroup on = new PDOptionalContentGroup("On"), off = new PDOptionalContentGroup("Off");
        final PDOptionalContentProperties props = new PDOptionalContentProperties();
        props.addGroup(on);
        props.addGroup(off);
        props.setGroupEnabled(off, false);
        doc.getDocumentCatalog().setOCProperties(props);
        put(COSName.PROPERTIES, "On", on.getCOSObject());
        put(COSName.PROPERTIES, "Off", off.getCOSObject());
        final String svg = svg("/OC /On BDC 1 0 0 rg 10 10 20 20 re f EMC /OC /Off BDC 0 0 1 rg 50 10 20 20 re f /P BMC 0 1 0 rg 90 10 20 20 re f EMC EMC "
                + "0 1 1 rg 130 10 20 20 re f");
        assertEquals(List.of("#F00", "#0FF"), fills(svg));
    }

    /** Records what the decoder drives. */
    static final class Recorder extends org.jpedal.render.BaseDisplay {
        final List<String> calls = new ArrayList<>();

        @Override
        public void init(final int w, final int h, final java.awt.Color background) {
        }

        @Override
        public void drawClip(final org.jpedal.objects.GraphicsState gs, final java.awt.Shape clip, final boolean hasClip) {
        }

        @Override
        public void drawShape(final org.jpedal.objects.PdfShape shape, final org.jpedal.objects.GraphicsState gs, final int cmd) {
            calls.add("shape " + shape.getShape().getBounds() + " " + Integer.toHexString(gs.nonstrokeColorSpace.getColor().getRGB()));
        }

        @Override
        public int drawImage(final int page, final BufferedImage image, final org.jpedal.objects.GraphicsState gs, final boolean cached,
                             final String name, final int options) {
            return -1;
        }

        @Override
        public void drawText(final float[][] trm, final int rise, final org.jpedal.fonts.glyph.GlyphDrawable glyph, final Object t3, final int type,
                             final org.jpedal.objects.GraphicsState gs, final double[] size, final String unicode, final org.jpedal.fonts.PdfFont font,
                             final float width) {
        }

        @Override
        public void startGroup(final org.jpedal.objects.GraphicsState gs) {
        }

        @Override
        public void endGroup(final org.jpedal.objects.GraphicsState gs) {
        }

        @Override
        public void writeCommand(final int code, final Object value) {
            calls.add(code + " " + value);
        }

        @Override
        public void addGlyphRange(final int start, final String key, final int end) {
        }
    }

    @Test
    void type3GlyphProcedureGivesItsAdvanceAndDrawsInTheTextColour() throws Exception {
        final PdfStreamDecoder decoder = new PdfStreamDecoder(null);
        final Recorder recorder = new Recorder();
        decoder.setRenderer(recorder);
        decoder.setDefaultColors(new org.jpedal.color.PdfColor(0, 0, 255), new org.jpedal.color.PdfColor(0, 0, 255));
        final org.jpedal.i.f.PdfObject proc = new org.jpedal.i.f.PdfObject();
        proc.setDecodedStream("750 0 0 0 500 700 d1 1 0 0 rg 0 0 m 500 0 l 250 700 l f".getBytes());
        final org.jpedal.objects.GraphicsState gs = new org.jpedal.objects.GraphicsState();
        gs.CTM = new float[][]{{0.01f, 0, 0}, {0, 0.01f, 0}, {100, 100, 1}};
        final org.jpedal.fonts.glyph.OffsetPair advance = decoder.decode(proc, gs);
        assertEquals(750, advance.offsetX);
        assertEquals(0, advance.offsetY);
        assertFalse(decoder.isGlyphColoured());
        // d1: the colour operators are ignored, the glyph is in the text colour, placed by the matrix
        assertEquals(List.of("shape java.awt.Rectangle[x=100,y=100,width=5,height=7] ff0000ff"), recorder.calls);
        decoder.decodeStream("/P BMC /Span <</MCID 0>> BDC EMC EMC /Artifact BMC EMC".getBytes(), false, false);
        assertEquals(List.of("40 P", "40 Span", "42 Span", "42 P"), recorder.calls.subList(1, 5));
        assertEquals(5, recorder.calls.size());
        assertFalse(decoder.isHidden());
    }
}
