package org.jpedal.fonts.tt.conversion;

/**
 * What is known of a font's glyph to Unicode mapping.
 */
public class GlyphData {

    private final boolean validMapping = true;

    /** True when the font's glyphs map to usable Unicode text. */
    public boolean hasValidMapping() {
        return validMapping;
    }
}
