package org.jpedal.text;

import java.util.List;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.TextState;

/**
 * The text operators of a content stream, handed over by {@link PdfStreamDecoder}: one method per
 * operator group, each given the operator, its operands as the content-stream tokenizer reads them
 * (PDFBox COS values) and the live graphics state, whose {@link TextState} holds the text state.
 */
public class TextDecoder {

    /** The decoder this text decoder belongs to (renderer, resources, reader, page). */
    protected final PdfStreamDecoder decoder;

    /** A text decoder for the given content-stream decoder. */
    public TextDecoder(final PdfStreamDecoder decoder) {
        this.decoder = decoder;
    }

    /** BT (begin text: text and line matrices to identity) and ET (end text). */
    public void textObject(final String operator, final GraphicsState gs) {
        if ("BT".equals(operator)) {
            final TextState ts = gs.getTextState();
            ts.Tm = TextState.identity();
            ts.Tlm = TextState.identity();
        }
    }

    /** Tc, Tw, Tz, TL, Ts, Tr and Tf: the text state parameters. */
    public void textState(final String operator, final List<COSBase> operands, final GraphicsState gs) {
        final TextState ts = gs.getTextState();
        switch (operator) {
            case "Tc":
                ts.charSpacing = number(operands, 0);
                break;
            case "Tw":
                ts.wordSpacing = number(operands, 0);
                break;
            case "Tz":
                ts.horizontalScaling = number(operands, 0) / 100f;
                break;
            case "TL":
                ts.leading = number(operands, 0);
                break;
            case "Ts":
                ts.rise = number(operands, 0);
                break;
            case "Tr":
                ts.renderMode = (int) number(operands, 0);
                gs.setTextRenderType(renderType(ts.renderMode));
                break;
            case "Tf":
                ts.fontName = operands.get(0) instanceof COSName ? ((COSName) operands.get(0)).getName() : null;
                ts.fontSize = number(operands, 1);
                break;
            default:
                break;
        }
    }

    /** Td, TD, Tm and T*: text positioning. */
    public void textPosition(final String operator, final List<COSBase> operands, final GraphicsState gs) {
        final TextState ts = gs.getTextState();
        switch (operator) {
            case "Td":
                moveLine(ts, number(operands, 0), number(operands, 1));
                break;
            case "TD":
                ts.leading = -number(operands, 1);
                moveLine(ts, number(operands, 0), number(operands, 1));
                break;
            case "Tm":
                ts.Tlm = new float[][]{{number(operands, 0), number(operands, 1), 0}, {number(operands, 2), number(operands, 3), 0},
                        {number(operands, 4), number(operands, 5), 1}};
                ts.Tm = TextState.copy(ts.Tlm);
                break;
            case "T*":
                moveLine(ts, 0, -ts.leading);
                break;
            default:
                break;
        }
    }

    /**
     * Tj, TJ, ' and ": text showing. The quote operators first move to the next line (and " sets
     * the word and character spacing); no glyph is drawn here yet.
     */
    public void showText(final String operator, final List<COSBase> operands, final GraphicsState gs) {
        final TextState ts = gs.getTextState();
        if ("\"".equals(operator)) {
            ts.wordSpacing = number(operands, 0);
            ts.charSpacing = number(operands, 1);
        }
        if ("'".equals(operator) || "\"".equals(operator)) {
            moveLine(ts, 0, -ts.leading);
        }
    }

    /**
     * d0 and d1: the metrics of a Type 3 glyph. Returns {wx, wy} (the advance), followed for d1 by
     * the glyph box.
     */
    public float[] glyphMetrics(final String operator, final List<COSBase> operands, final GraphicsState gs) {
        final float[] metrics = new float[operands.size()];
        for (int i = 0; i < metrics.length; i++) {
            metrics[i] = number(operands, i);
        }
        return metrics;
    }

    /** Moves the line matrix by tx, ty and starts the text matrix there. */
    protected static void moveLine(final TextState ts, final float tx, final float ty) {
        final float[][] m = ts.Tlm;
        m[2][0] += tx * m[0][0] + ty * m[1][0];
        m[2][1] += tx * m[0][1] + ty * m[1][1];
        ts.Tm = TextState.copy(m);
    }

    /** The page-output render type flags (1 stroke, 2 fill, 4 invisible, 8 clip) of a PDF render mode 0-7. */
    protected static int renderType(final int mode) {
        switch (mode) {
            case 1: return 1;
            case 2: return 3;
            case 3: return 4;
            case 4: return 2 | 8;
            case 5: return 1 | 8;
            case 6: return 3 | 8;
            case 7: return 8;
            default: return 2;
        }
    }

    /** The number at index of the operands, 0 when it is missing or not a number. */
    protected static float number(final List<COSBase> operands, final int index) {
        return index < operands.size() && operands.get(index) instanceof COSNumber ? ((COSNumber) operands.get(index)).floatValue() : 0;
    }
}
