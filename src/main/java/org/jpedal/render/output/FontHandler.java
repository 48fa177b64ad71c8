package org.jpedal.render.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.io.ByteArrayInputStream;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.formimage.FontVariant;
import org.jpedal.objects.fonts.FontFactory;
import org.jpedal.render.output.io.CustomIO;

/**
 * The fonts of the output: embedded font programs written as font files with their
 * {@code @font-face} rules, the families used by the text, the text mapping of glyphs and the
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

    /** The font handler of one page. */
    public FontHandler(final int pageNo, final ConversionOptions.Font[] includedFonts, final boolean preserveExtractionValues,
                       final String fontsToRasterize, final FontFactory fontFactory) {
        this.includedFonts = includedFonts == null ? new ConversionOptions.Font[0] : includedFonts;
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

    /** True when embedded fonts are written as font files. */
    public boolean hasIncludedFonts() {
        return includedFonts.length > 0;
    }

    /** Keeps the font program of a font in use under a family name, to be written as font files. */
    public void addFont(final PdfFont font, final byte[] data, final String name) {
        if (!hasIncludedFonts() || data == null || name == null) {
            return;
        }
        final String family = name.replaceAll("[^A-Za-z0-9_-]", "_");
        fontMaps.getEntriesByName().putIfAbsent(String.valueOf(font.getFontID()), new FontEntry(family, data));
    }

    /** Writes the font files not written yet, into the fonts folder of the document. */
    public void writeFonts(final String dir, final CustomIO io) {
        final Set<String> done = new LinkedHashSet<>();
        for (final FontEntry entry : fontMaps.getEntriesByName().values()) {
            if (!entry.isWritten() && done.add(entry.getName())) {
                for (final ConversionOptions.Font format : includedFonts) {
                    io.writeFileFromStream(dir, "fonts/" + entry.getName() + format.getExtension(), new ByteArrayInputStream(entry.getData()));
                }
            }
            entry.setWritten();
        }
    }

    /** True when the text of this font is drawn as shapes. */
    public boolean isRasterized(final PdfFont font) {
        return !rasterized.isEmpty() && (rasterized.contains(String.valueOf(font.getFontID()))
                || font.getFontVariant() != null && rasterized.contains(font.getFontVariant().getName()));
    }

    /**
     * The text to write for a glyph: the extracted value as it is when extraction values are
     * preserved, otherwise without control characters (empty when nothing is left).
     */
    public String mapUnicode(final String unicode, final PdfFont font, final GlyphDrawable glyph, final boolean realText, final float width) {
        if (unicode == null) {
            return "";
        }
        if (preserveExtractionValues) {
            return unicode;
        }
        final StringBuilder sb = new StringBuilder(unicode.length());
        for (int i = 0; i < unicode.length(); i++) {
            final char c = unicode.charAt(i);
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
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
                faces.add("@font-face { font-family: " + entry.getName() + "; src: " + src + "; }");
            }
        }
        return faces;
    }
}
