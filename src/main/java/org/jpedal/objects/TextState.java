package org.jpedal.objects;

import org.jpedal.fonts.PdfFont;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;

/**
 * The text state of a graphics state: text and line matrices, character and word spacing,
 * horizontal scaling, leading, rise, render mode and the current font. Matrices are float[3][3]
 * with the translation in row 2.
 */
public class TextState {

    /** The text matrix (Tm). */
    public float[][] Tm = ImageTypeDetector.createIdentity();

    /** The text line matrix (start of the current line). */
    public float[][] Tlm = ImageTypeDetector.createIdentity();

    /** Character spacing (Tc), in unscaled text space units. */
    public float charSpacing;

    /** Word spacing (Tw), in unscaled text space units. */
    public float wordSpacing;

    /** Horizontal scaling (Tz) as a factor: Tz 100 is 1. */
    public float horizontalScaling = 1;

    /** Leading (TL). */
    public float leading;

    /** Text rise (Ts). */
    public float rise;

    /** Text render mode (Tr) as the PDF gives it, 0 to 7. */
    public int renderMode;

    /** The resource name of the current font (Tf), or null. */
    public String fontName;

    /** The font size (Tf). */
    public float fontSize;

    /** The current font once loaded, or null. */
    public PdfFont font;

    /** A text state with the PDF defaults. */
    public TextState() {
    }

    /** A copy of another text state (matrices copied, the font shared). */
    public TextState(final TextState other) {
        Tm = copy(other.Tm);
        Tlm = copy(other.Tlm);
        charSpacing = other.charSpacing;
        wordSpacing = other.wordSpacing;
        horizontalScaling = other.horizontalScaling;
        leading = other.leading;
        rise = other.rise;
        renderMode = other.renderMode;
        fontName = other.fontName;
        fontSize = other.fontSize;
        font = other.font;
    }

    /** A copy of a 3x3 matrix (null stays null). */
    public static float[][] copy(final float[][] m) {
        if (m == null) {
            return null;
        }
        final float[][] c = new float[3][];
        for (int i = 0; i < 3; i++) {
            c[i] = m[i].clone();
        }
        return c;
    }
}
