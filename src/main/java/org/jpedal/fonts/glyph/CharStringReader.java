package org.jpedal.fonts.glyph;

/**
 * The bytes of one charstring while it is interpreted, with the reader state the interpreter
 * shares between its operators: subroutines are spliced in place of their call, flex points are
 * collected, the width is kept.
 */
public final class CharStringReader {

    private static final int MAX_LENGTH = 1 << 20;

    /** The charstring bytes, subroutines spliced in. */
    public byte[] bytes;

    /** The number of bytes in {@link #bytes}. */
    public int length;

    /** How many drawing operators have been run (0 until the first). */
    public int position;

    /** The last number read, as an int (the subroutine number of a call). */
    public int operand;

    /** True while the points of a Type 1 flex are collected. */
    public boolean inFlex;

    /** The width of the glyph when its charstring gives none (Type 2 defaultWidthX). */
    public int width;

    /** The y of the left side bearing point (Type 1 sbw). */
    public double sidebearing;

    /** The lowest and highest y the outline has reached. */
    public double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    /** A reader over a charstring. */
    public CharStringReader(final byte[] data) {
        this.bytes = data;
        this.length = data.length;
    }

    /** Records the y the current point has after an operator. */
    public void update(final double y) {
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /**
     * Ends the glyph: closes the outline and gives the sink the glyph width (the width operand,
     * or the default width when the charstring gave none, 100000 marking none).
     */
    public void finish(final PathSink sink, final double glyphWidth) {
        sink.closePath();
        sink.setWidth((float) (glyphWidth < 100000 ? glyphWidth : width));
    }

    /**
     * Replaces the call that runs from start to end (its number and the operator) by the
     * subroutine's bytes, which run next.
     */
    public void enterSubroutine(final int end, final int start, byte[] subroutine) {
        if (length + subroutine.length > MAX_LENGTH) {
            subroutine = new byte[0]; // a subroutine calling itself without end: the call is dropped
        }
        final int tail = Math.max(0, length - end);
        final byte[] spliced = new byte[start + subroutine.length + tail];
        System.arraycopy(bytes, 0, spliced, 0, start);
        System.arraycopy(subroutine, 0, spliced, start, subroutine.length);
        System.arraycopy(bytes, end, spliced, start + subroutine.length, tail);
        bytes = spliced;
        length = spliced.length;
    }

    /** Sets the width used when the charstring gives none. */
    public void setDefaultWidth(final int width) {
        this.width = width;
    }
}
