package org.jpedal.geometry;

import org.jpedal.objects.TextState;

/**
 * The text line matrix of a text state as the text-positioning codecs move it: {@link #matrix}
 * is worked on, {@link #commit()} makes it the line and text matrix, {@link #translateY(float)}
 * keeps the vertical step that T* repeats (the leading).
 */
public final class TextMatrix {

    /** The matrix being worked on (float[3][3], translation in row 2). */
    public float[][] matrix;

    private final TextState state;

    /** A text matrix over a text state. */
    public TextMatrix(final TextState state) {
        this.state = state;
        this.matrix = TextState.copy(state.Tlm);
    }

    /** A copy of the text line matrix. */
    public float[][] getMatrix() {
        return TextState.copy(state.Tlm);
    }

    /** Keeps ty as the vertical step of the next line (the leading, TL). */
    public void translateY(final float ty) {
        state.leading = ty;
    }

    /** Makes {@link #matrix} the text line matrix and starts the text matrix there. */
    public void commit() {
        state.Tlm = TextState.copy(matrix);
        state.Tm = TextState.copy(matrix);
    }
}
