package org.jpedal.text.codec;

import org.jpedal.fonts.EncodingTable;

/**
 * What the codecs read for one glyph of a string: its code, its text (Unicode), the text shown for
 * it ({@link #getSourceText()}), its width when the codec knows it, and the raw characters the
 * string held for it. Hex strings are read {@link #length()} digits to a code.
 */
public final class DecodeState {

    private final EncodingTable table;
    private final int digits;
    private final StringBuilder raw = new StringBuilder();
    private final StringBuilder text = new StringBuilder();
    private String source;
    private int code = -1;
    private int charCode;
    private float width = -1;
    private int skipped;

    /** The state of one glyph of a string of a font with that encoding table (null for a simple font); hex codes have digits digits. */
    public DecodeState(final EncodingTable table, final int digits) {
        this.table = table;
        this.digits = digits;
    }

    /** The encoding table of the font. */
    public EncodingTable getTable() {
        return table;
    }

    /** Records the code of the glyph. */
    public void appendCode(final int code) {
        this.code = code;
    }

    /** The code of the glyph (-1 before one is read). */
    public int getCode() {
        return code;
    }

    /** Adds a raw character of the string. */
    public void append(final char c) {
        raw.append(c);
    }

    /** Adds to the glyph's text (null adds nothing). */
    public void append(final String s) {
        if (s != null) {
            text.append(s);
        }
    }

    /** The last raw character added, or 0. */
    public char peek() {
        return raw.length() == 0 ? 0 : raw.charAt(raw.length() - 1);
    }

    /** The glyph's text. */
    public String getText() {
        return text.toString();
    }

    /** Replaces the glyph's text. */
    public void replace(final String replacement) {
        text.setLength(0);
        text.append(replacement);
    }

    /** Sets the text shown for the glyph. */
    public void setSource(final String source) {
        this.source = source;
    }

    /** Sets the text shown for the glyph to one character. */
    public void setSource(final char c) {
        this.source = String.valueOf(c);
    }

    /** The text shown for the glyph: as set, else its text. */
    public String getSourceText() {
        return source == null || source.isEmpty() || source.charAt(0) == 0 ? getText() : source;
    }

    /** Sets the glyph's width in text space. */
    public void setWidth(final float width) {
        this.width = width;
    }

    /** The glyph's width in text space, -1 when the codec did not set it. */
    public float getWidth() {
        return width;
    }

    /** The number of hex digits of a code. */
    public int length() {
        return digits;
    }

    /** Notes that the string ended n digits before the code was whole. */
    public void skip(final int n) {
        skipped = n;
    }

    /** The value the last hex digits read gave. */
    public int getCharCode() {
        return charCode;
    }

    /** Sets the value the hex digits read gave. */
    public void setCharCode(final int charCode) {
        this.charCode = charCode;
    }
}
