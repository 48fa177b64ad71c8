package org.jpedal.render.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.formimage.FontVariant;
import org.jpedal.objects.fonts.FontFactory;
import org.jpedal.render.output.io.CustomIO;

/**
 * The fonts of the output: for each font of the document whose text is written as real text, a
 * TrueType font built from the glyphs that text uses (written as font files with their
 * {@code @font-face} rules), the families used by the text, the text mapping of glyphs and the
 * fonts whose text is drawn as shapes. What is shared by the pages of a document lives in the
 * document's {@link FontMaps}.
 */
public final class FontHandler {

    private static final int TYPE3 = 1228944679;

    private final ConversionOptions.Font[] includedFonts;
    private final boolean preserveExtractionValues;
    private final Set<String> rasterized = new LinkedHashSet<>();
    private final FontMaps fontMaps;
    private final Set<String> usedFamilies = new LinkedHashSet<>();
    private final Map<String, String> fontNames = new HashMap<>();

    /** Line metrics of the output fonts, in em. */
    private static final float ASCENT = 0.75f, DESCENT = -0.25f;

    /** The glyph key of the space every output font has. */
    private static final String SPACE_KEY = "space";

    /** The font handler of one page. */
    public FontHandler(final int pageNo, final ConversionOptions.Font[] includedFonts, final boolean preserveExtractionValues,
                       final String fontsToRasterize, final FontFactory fontFactory) {
        this.includedFonts = includedFonts == null || includedFonts.length == 0 ? new ConversionOptions.Font[]{ConversionOptions.Font.TTF}
                : includedFonts;
        this.preserveExtractionValues = preserveExtractionValues;
        if (fontsToRasterize != null) {
            for (final String name : fontsToRasterize.split(",")) {
                if (!name.trim().isEmpty()) {
                    rasterized.add(name.trim());
                }
            }
        }
        if (!(fontFactory.getFontMaps() instanceof FontMaps)) {
            fontFactory.setFontMaps(new FontMaps());
        }
        // shared by the pages of the document: embedded fonts by font id
        fontMaps = (FontMaps) fontFactory.getFontMaps();
    }

    /** True when the text's fonts are written as font files (always: in the formats asked for, else TrueType). */
    public boolean hasIncludedFonts() {
        return includedFonts.length > 0;
    }

    /**
     * Takes the name an embedded font program comes with; the output font of that font is named
     * after it. The program itself is not written: the output font is built from the glyphs its
     * text uses, so that its code points match the text written.
     */
    public void addFont(final PdfFont font, final byte[] data, final String name) {
        if (name != null && !name.isEmpty()) {
            fontNames.putIfAbsent(String.valueOf(font.getFontID()), name);
        }
    }

    /** Writes the font files that gained glyphs since they were last written, into the fonts folder of the document. */
    public void writeFonts(final String dir, final CustomIO io) {
        for (final FontEntry entry : fontMaps.getEntriesByName().values()) {
            if (!entry.isWritten()) {
                final byte[] data = entry.getData();
                for (final ConversionOptions.Font format : includedFonts) {
                    io.writeFileFromStream(dir, "fonts/" + entry.getName() + format.getExtension(), new ByteArrayInputStream(data));
                }
                entry.setWritten();
            }
        }
    }

    /** True when the text of this font is drawn as shapes. */
    public boolean isRasterized(final PdfFont font) {
        final String name = String.valueOf(font.getBaseFontName());
        return !rasterized.isEmpty() && (rasterized.contains(String.valueOf(font.getFontID()))
                || rasterized.contains(name) || rasterized.contains(name.substring(name.indexOf('+') + 1))
                || font.getFontVariant() != null && rasterized.contains(font.getFontVariant().getName()));
    }

    /**
     * The text to write for a glyph. As real text (realText) the glyph goes into the output font
     * of its font under a code point: its Unicode character when it is one character not taken by
     * another glyph of that font, else a private-use one; that code point is the text written
     * (the extracted value stays beside it). Text that is not drawn with the output font (a glyph
     * without outline, text shown as shapes, or extraction values preserved) is the extracted
     * value without control characters. Empty when nothing is left.
     */
    public String mapUnicode(final String unicode, final PdfFont font, final GlyphDrawable glyph, final boolean realText, final float width) {
        if (unicode == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(unicode.length());
        for (int i = 0; i < unicode.length(); i++) {
            final char c = unicode.charAt(i);
            if (preserveExtractionValues || !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        final String text = sb.toString();
        if (!realText || preserveExtractionValues || glyph == null || font.getFontType() == TYPE3) {
            return text;
        }
        final FontEntry entry = entryFor(font);
        // ids are 1-based: glyph 0 (id 1), which every character the font lacks shares, is keyed by its text
        final String key = " ".equals(text) ? SPACE_KEY : glyph.getID() > 1 ? "g" + glyph.getID() : "u" + text;
        Integer code = entry.getCode(key);
        if (code != null && SPACE_KEY.equals(key)) {
            // the space advances by the width its gaps are measured from, as every glyph does
            entry.setAdvance(code, width);
        } else if (code == null) {
            final int wanted = text.codePointCount(0, text.length()) == 1 && text.codePointAt(0) <= 0xFFFF
                    && !Character.isISOControl(text.charAt(0)) ? text.charAt(0) : -1;
            Area outline = glyph.getShape();
            if (outline != null) {
                double scale = 1;
                if (glyph.isScaled()) {
                    scale = 0.01;
                }
                final double[] m = font.fontMatrix;
                outline = outline.createTransformedArea(new AffineTransform(m[0] * scale, m[1] * scale, m[2] * scale, m[3] * scale, 0, 0));
            }
            code = entry.addGlyph(key, wanted, outline, width);
            if (code == null) {
                return text;
            }
        }
        return new String(Character.toChars(code));
    }

    /** The output font of a font, made when first asked for. */
    private FontEntry entryFor(final PdfFont font) {
        final String id = String.valueOf(font.getFontID());
        FontEntry entry = fontMaps.getEntriesByName().get(id);
        if (entry == null) {
            final int fontCode = fontMaps.getIntegersByName().computeIfAbsent(id, k -> fontMaps.getIntegersByName().size());
            String name = fontNames.getOrDefault(id, font.getBaseFontName());
            if (name != null && name.length() > 7 && name.charAt(6) == '+') {
                name = name.substring(7);
            }
            name = name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "");
            name = "f" + Integer.toString(fontCode, 36) + (name.isEmpty() ? "" : "_" + name);
            final TextStyle style = createTextStyle(font, false);
            entry = new FontEntry(name, style.getFontWeight(), style.getFontStyle(), ASCENT, DESCENT);
            // the spaces the output puts between words take the font's space width
            entry.addGlyph(SPACE_KEY, ' ', null, font.getLineHeight());
            fontMaps.getEntriesByName().put(id, entry);
        }
        return entry;
    }

    /** The extracted value to keep beside the written text (the substituted value when there is one). */
    public static String getRawValue(final String substituted, final String mapped) {
        return substituted == null ? mapped : substituted;
    }

    /** The style of text in a font: family, weight and style from its substitute font. */
    public static TextStyle createTextStyle(final PdfFont font, final boolean forSvg) {
        String family = "sans-serif";
        String weight = "normal";
        String style = "normal";
        final FontVariant variant = font.getFontVariant();
        if (variant != null) {
            final String[] parts = variant.describe().split("-");
            family = parts[0];
            if (parts.length > 1) {
                weight = parts[1].contains("Bold") ? "bold" : "normal";
                style = parts[1].contains("Italic") ? "italic" : "normal";
            }
        }
        return new TextStyle(font.getFontID(), family, weight, style, font.getFontType() == TYPE3);
    }

    /** The CSS font-family of a style: its embedded font first, then its substitute. */
    String getFamily(final TextStyle style) {
        final FontEntry embedded = fontMaps.getEntriesByName().get(String.valueOf(style.getFontId()));
        return embedded == null ? style.getFamily() : embedded.getName() + ',' + style.getFamily();
    }

    /** Records the glyph range of an output font (start glyph, font key, end glyph). */
    public void addGlyphRange(final int startGlyph, final String key, final int endGlyph) {
        fontMaps.getIntMapsById().computeIfAbsent(startGlyph, k -> new HashMap<>()).put(key, endGlyph);
    }

    /** Records a font family used by the text of the page. */
    public void addUsedFont(final String family) {
        usedFamilies.add(family);
    }

    /**
     * The {@code @font-face} rules of the embedded fonts used on the page; inSubfolder gives URLs
     * for a file one folder below the document (a page's SVG).
     */
    public List<String> getFontFaces(final boolean inSubfolder) {
        final List<String> faces = new ArrayList<>();
        final Set<String> used = new LinkedHashSet<>();
        for (final String family : usedFamilies) {
            used.addAll(Arrays.asList(family.split(",")));
        }
        final Set<String> done = new LinkedHashSet<>();
        for (final FontEntry entry : fontMaps.getEntriesByName().values()) {
            if (used.contains(entry.getName()) && done.add(entry.getName())) {
                final StringBuilder src = new StringBuilder();
                for (final ConversionOptions.Font format : includedFonts) {
                    src.append(src.length() == 0 ? "" : ", ").append("url(\"").append(inSubfolder ? "../" : "")
                            .append("fonts/").append(entry.getName()).append(format.getExtension())
                            .append("\") format(\"").append(format.getFormat()).append("\")");
                }
                faces.add("@font-face { font-family: " + entry.getName() + "; src: " + src + "; font-weight: " + entry.getWeight()
                        + "; font-style: " + entry.getStyle() + "; }");
            }
        }
        return faces;
    }
}
