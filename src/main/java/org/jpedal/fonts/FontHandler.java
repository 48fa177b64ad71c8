package org.jpedal.fonts;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.jpedal.fonts.glyph.FontSource;
import org.jpedal.fonts.glyph.GlyphDrawable;

/**
 * What the text codecs ask a font while they read the codes of a string: the Unicode text and
 * width of a code, the glyph name its encoding gives it, whether it has a glyph, and for
 * composite fonts the {@link EncodingTable}. Codes go to Unicode through PDFBox's reading of the
 * font dictionary (ToUnicode CMap, encoding and glyph list).
 */
public abstract class FontHandler {

    /** The encoding of a composite font (codespace, CIDs, glyphs); null for a simple font. */
    public EncodingTable encodingTable;

    /** The glyphs of the font (its program, or the glyphs of a Type 3 font). */
    public FontSource glyphSource;

    /** The glyphs of the substitute font, for codes the font has no glyph for; may be null. */
    public FontSource fallbackMapper;

    /** The font type name key (Type1, TrueType, Type3, CIDFontType0...). */
    protected int fontType;

    /** PDFBox's reading of the font dictionary, or null when there is no dictionary. */
    protected PDFont pdFont;

    /** Glyph names by code, from the encoding and its Differences. */
    protected final Map<Integer, String> encodingMap = new HashMap<>();

    /** True when the font dictionary has an Encoding. */
    protected boolean hasEncodingEntry;

    private final Map<Integer, Float> widths = new HashMap<>();
    private float defaultWidth = -1;

    /** The font type name key; Type3 is 1228944679. */
    public int getFontType() {
        return fontType;
    }

    /**
     * The Unicode text of a code (a CID font's code, or a byte of a simple font): the font's
     * ToUnicode map, else its encoding's glyph name; null when neither gives one.
     */
    public String getUnicode(final int code) {
        String text = null;
        if (pdFont != null) {
            try {
                text = pdFont.toUnicode(code);
            } catch (final RuntimeException e) {
                text = null;
            }
        }
        if (text == null && encodingTable == null) {
            text = mapCode(code, true);
        }
        return text;
    }

    /** The text to show for a glyph: its Unicode text, else the text its glyph name gives. */
    public String mapText(final String text, final int code) {
        if (text != null && !text.isEmpty()) {
            return text;
        }
        final String named = mapCode(code, true);
        return named == null ? "" : named;
    }

    /**
     * The text the encoding's glyph name of a code stands for (Adobe glyph list, uniXXXX names);
     * with useDifferences false only the base encoding counts. Null when there is none.
     */
    public String mapCode(final int code, final boolean useDifferences) {
        String name = useDifferences ? encodingMap.get(code) : null;
        if (name == null && pdFont instanceof PDSimpleFont && ((PDSimpleFont) pdFont).getEncoding() != null) {
            name = ((PDSimpleFont) pdFont).getEncoding().getName(code);
        }
        if (name == null || ".notdef".equals(name)) {
            return null;
        }
        return GlyphList.getAdobeGlyphList().toUnicode(name);
    }

    /**
     * The advance width of a code (a CID for a composite font) in text space; code -1 gives the
     * default width. -1 when the font gives no width for the code.
     */
    public float getWidth(final int code) {
        if (code == -1) {
            return defaultWidth;
        }
        final Float w = widths.get(code);
        return w == null ? -1 : w;
    }

    /** Sets the advance width of a code in text space; code -1 sets the default width. */
    public void setWidth(final int code, final float width) {
        if (code == -1) {
            defaultWidth = width;
        } else {
            widths.put(code, width);
        }
    }

    /** The names of the glyphs the font program has. */
    public FontSource getGlyphNames() {
        return glyphSource;
    }

    /** The glyph of a code, or null when the font has none. */
    public abstract GlyphDrawable getGlyph(int code);

    /**
     * Whether a code read as one byte should be read again with the next byte: 1 when the font
     * has a glyph for the low byte of the longer code, 0 otherwise.
     */
    public int resolveCode(final int code, final int lowByte, final boolean checkFallback) {
        if (getGlyph(lowByte) != null) {
            return 1;
        }
        return checkFallback && fallbackMapper != null && fallbackMapper.mapGlyph(null, null, lowByte, "", -1, null) != null ? 1 : 0;
    }

    /** True when the font dictionary gives an Encoding. */
    public boolean hasEncoding() {
        return hasEncodingEntry;
    }

    /** The glyph names of the codes the encoding names, or null when there are none. */
    public Map<Integer, String> getEncodingMap() {
        return encodingMap.isEmpty() ? null : encodingMap;
    }
}
