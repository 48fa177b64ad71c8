package org.jpedal.render.output;

import java.util.Objects;

/**
 * The font of a text element as CSS needs it. Under the names the output calls them:
 * {@link #getFontWeight()} is the CSS font-weight, {@link #getFontStyle()} the CSS font-style and
 * {@link #classFor} the font-family.
 */
public final class TextStyle {

    private final Object fontId;
    private final String family;
    private final String weight;
    private final String style;
    private final boolean special;

    TextStyle(final Object fontId, final String family, final String weight, final String style, final boolean special) {
        this.fontId = fontId;
        this.family = family;
        this.weight = weight;
        this.style = style;
        this.special = special;
    }

    /** The id of the PDF font. */
    Object getFontId() {
        return fontId;
    }

    /** The substitute font family (CSS). */
    String getFamily() {
        return family;
    }

    /** True for text that never joins other text (Type 3 glyphs). */
    public boolean isSpecial() {
        return special;
    }

    /** True when text of the other style can share a text run with this one. */
    public boolean isCompatible(final TextStyle other) {
        return other != null && Objects.equals(String.valueOf(fontId), String.valueOf(other.fontId))
                && weight.equals(other.weight) && style.equals(other.style);
    }

    /** The CSS font-weight ("normal" or "bold"). */
    public String getFontWeight() {
        return weight;
    }

    /** The CSS font-style ("normal" or "italic"). */
    public String getFontStyle() {
        return style;
    }

    /** The CSS font-family of the block's text: the embedded font if written, then the substitute. */
    public String classFor(final TextBlock block, final FontHandler fontHandler) {
        return fontHandler.getFamily(this);
    }
}
