package org.jpedal.fonts;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.fonts.tt.conversion.GlyphData;
import org.jpedal.formimage.FontVariant;

/**
 * A font of the document as the page output sees it: its type key, font matrix, widths,
 * substitute and mapping state. The font loaders extend it.
 */
public class PdfFont {

    /** The font matrix (a b c d e f); [0] scales glyph units to text space, [2] is the shear. */
    public double[] fontMatrix = {0.001, 0, 0, 0.001, 0, 0};

    /** The font type name key (Type1, TrueType, Type3...). */
    protected int fontType;

    private Object fontID = "";
    private final Map<Integer, Float> widths = new HashMap<>();
    private float defaultWidth = 0.5f;
    private float lineHeight = 1f;
    private FontVariant fontVariant;
    private boolean textCompatible = true;
    private final GlyphData glyphData = new GlyphData();

    /** The font type name key; Type3 is 1228944679. */
    public int getFontType() {
        return fontType;
    }

    /** Sets the font type name key. */
    public void setFontType(final int fontType) {
        this.fontType = fontType;
    }

    /** The id of the font in its document. */
    public Object getFontID() {
        return fontID;
    }

    /** Sets the id of the font in its document. */
    public void setFontID(final Object fontID) {
        this.fontID = fontID;
    }

    /** The advance width of a character code in text space; -1 (or an unknown code) gives the default width. */
    public float getWidth(final int code) {
        final Float w = widths.get(code);
        return w == null ? defaultWidth : w;
    }

    /** Sets the advance width of a character code; code -1 sets the default width. */
    public void setWidth(final int code, final float width) {
        if (code == -1) {
            defaultWidth = width;
        } else {
            widths.put(code, width);
        }
    }

    /** The unit, in text space, that the text output measures gaps between glyphs in. */
    public float getLineHeight() {
        return lineHeight;
    }

    /** Sets the unit that gaps between glyphs are measured in. */
    public void setLineHeight(final float lineHeight) {
        this.lineHeight = lineHeight;
    }

    /** The substitute font used for this font, or null. */
    public FontVariant getFontVariant() {
        return fontVariant;
    }

    /** Sets the substitute font. */
    public void setFontVariant(final FontVariant fontVariant) {
        this.fontVariant = fontVariant;
    }

    /** False when the font's text cannot be written as real text. */
    public boolean isTextCompatible() {
        return textCompatible;
    }

    /** Records whether the font's text can be written as real text. */
    public void setTextCompatible(final boolean textCompatible) {
        this.textCompatible = textCompatible;
    }

    /** The glyph to Unicode mapping state. */
    public GlyphData getGlyphData() {
        return glyphData;
    }
}
