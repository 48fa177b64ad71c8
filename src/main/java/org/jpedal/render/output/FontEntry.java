package org.jpedal.render.output;

import java.awt.geom.Area;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jpedal.fonts.tt.TrueTypeWriter;

/**
 * A font of the document as the output writes it: its family name and style, and the glyphs its
 * text uses, each under the code point the written text gives it.
 */
final class FontEntry {

    private static final int FIRST_PRIVATE = 0xE000, LAST_PRIVATE = 0xF8FF;

    private final String name;
    private final String weight;
    private final String style;
    private final TrueTypeWriter writer;
    private final Map<String, Integer> codeByGlyph = new HashMap<>();
    private final Set<Integer> codes = new HashSet<>();
    private int nextPrivate = FIRST_PRIVATE;
    private boolean written = true;

    FontEntry(final String name, final String weight, final String style, final float ascent, final float descent) {
        this.name = name;
        this.weight = weight;
        this.style = style;
        this.writer = new TrueTypeWriter(name, ascent, descent);
    }

    String getName() {
        return name;
    }

    String getWeight() {
        return weight;
    }

    String getStyle() {
        return style;
    }

    /** The code point of a glyph (by its key), or null when it has none yet. */
    Integer getCode(final String glyphKey) {
        return codeByGlyph.get(glyphKey);
    }

    /**
     * Gives a glyph a code point: wanted when it is free, else the next private-use one (null when
     * those are used up); outline in em units (may be null), advance in em.
     */
    Integer addGlyph(final String glyphKey, final int wanted, final Area outline, final float advance) {
        int code = wanted;
        if (code < 0 || codes.contains(code)) {
            while (nextPrivate <= LAST_PRIVATE && codes.contains(nextPrivate)) {
                nextPrivate++;
            }
            if (nextPrivate > LAST_PRIVATE) {
                return null;
            }
            code = nextPrivate++;
        }
        codes.add(code);
        codeByGlyph.put(glyphKey, code);
        writer.addGlyph(code, outline, advance);
        written = false;
        return code;
    }

    /** Gives the glyph of a code point another advance, in em. */
    void setAdvance(final int code, final float advance) {
        if (writer.setAdvance(code, advance)) {
            written = false;
        }
    }

    /** The font file with every glyph added so far. */
    byte[] getData() {
        return writer.toBytes();
    }

    /** True once the font files hold every glyph added. */
    boolean isWritten() {
        return written;
    }

    void setWritten() {
        written = true;
    }
}
