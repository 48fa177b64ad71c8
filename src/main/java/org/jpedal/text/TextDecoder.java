package org.jpedal.text;

import java.util.List;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.PdfFontFactory;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.formimage.ContentProcessor;
import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.geometry.TextMatrix;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.TextState;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.text.codec.DecodeState;
import org.jpedal.text.codec.NumericCodec;
import org.jpedal.text.codec.StringDecoder;

/**
 * The text operators of a content stream, handed over by {@link PdfStreamDecoder}: one method per
 * operator group, each given the operator, its operands as the content-stream tokenizer reads them
 * (PDFBox COS values) and the live graphics state, whose {@link TextState} holds the text state.
 * Tf loads the font through {@link ContentProcessor#loadFont}; the text-showing operators read
 * each string's codes through the text codecs and draw every glyph with the renderer's
 * {@code drawText}: its outline, Unicode text and width, placed by the text rendering matrix.
 */
public class TextDecoder {

    private static final int TYPE3 = 1228944679;

    /** The decoder this text decoder belongs to (renderer, resources, reader, page). */
    protected final PdfStreamDecoder decoder;

    private PdfFontFactory fontFactory;

    /** A text decoder for the given content-stream decoder. */
    public TextDecoder(final PdfStreamDecoder decoder) {
        this.decoder = decoder;
    }

    /** BT (begin text: text and line matrices to identity) and ET (end text). */
    public void textObject(final String operator, final GraphicsState gs) {
        if ("BT".equals(operator)) {
            final TextState ts = gs.getTextState();
            ts.Tm = ImageTypeDetector.createIdentity();
            ts.Tlm = ImageTypeDetector.createIdentity();
        }
    }

    /** Tc, Tw, Tz, TL, Ts, Tr and Tf: the text state parameters; Tf loads the font. */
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
                ts.fontName = !operands.isEmpty() && operands.get(0) instanceof COSName ? ((COSName) operands.get(0)).getName() : null;
                ts.fontSize = number(operands, 1);
                ts.font = ts.fontName == null ? null : loadFont(ts.fontName, gs);
                break;
            default:
                break;
        }
    }

    /** The font of a resource name, loaded (and cached for the page) by ContentProcessor; null when it cannot be read. */
    protected PdfFont loadFont(final String name, final GraphicsState gs) {
        if (decoder.reader == null) {
            return null;
        }
        if (fontFactory == null) {
            fontFactory = new PdfFontFactory(decoder.reader);
        }
        return ContentProcessor.loadFont(gs, decoder, name, fontFactory, decoder.objectCache);
    }

    /** Td, TD, Tm and T*: text positioning. */
    public void textPosition(final String operator, final List<COSBase> operands, final GraphicsState gs) {
        final TextState ts = gs.getTextState();
        switch (operator) {
            case "Td":
                NumericCodec.applyTranslationMatrix(number(operands, 0), number(operands, 1), new TextMatrix(ts));
                break;
            case "TD":
                NumericCodec.translateTextMatrix(false, number(operands, 0), number(operands, 1), new TextMatrix(ts));
                break;
            case "Tm":
                ts.Tlm = new float[][]{{number(operands, 0), number(operands, 1), 0}, {number(operands, 2), number(operands, 3), 0},
                        {number(operands, 4), number(operands, 5), 1}};
                ts.Tm = TextState.copy(ts.Tlm);
                break;
            case "T*":
                NumericCodec.applyTranslationMatrix(0, -ts.leading, new TextMatrix(ts));
                break;
            default:
                break;
        }
    }

    /**
     * Tj, TJ, ' and ": text showing. The quote operators first move to the next line (and " sets
     * the word and character spacing); then each glyph is drawn and the text matrix moved past it.
     */
    public void showText(final String operator, final List<COSBase> operands, final GraphicsState gs) {
        final TextState ts = gs.getTextState();
        if ("\"".equals(operator)) {
            ts.wordSpacing = number(operands, 0);
            ts.charSpacing = number(operands, 1);
        }
        if ("'".equals(operator) || "\"".equals(operator)) {
            NumericCodec.applyTranslationMatrix(0, -ts.leading, new TextMatrix(ts));
        }
        if (ts.font == null && ts.fontName != null) {
            ts.font = loadFont(ts.fontName, gs);
        }
        final GlyphRenderer renderer = decoder.getRenderer();
        if (ts.font == null || renderer == null || operands.isEmpty()) {
            return;
        }
        final COSBase last = operands.get(operands.size() - 1);
        if ("TJ".equals(operator) && last instanceof COSArray) {
            for (final COSBase item : (COSArray) last) {
                if (item instanceof COSString) {
                    showString((COSString) item, gs, ts, renderer);
                } else if (item instanceof COSNumber) {
                    move(ts, -((COSNumber) item).floatValue() / 1000 * ts.fontSize * ts.horizontalScaling);
                }
            }
        } else if (last instanceof COSString) {
            showString((COSString) last, gs, ts, renderer);
        }
    }

    /** Draws the glyphs of one string and moves the text matrix past each. */
    private void showString(final COSString string, final GraphicsState gs, final TextState ts, final GlyphRenderer renderer) {
        final PdfFont font = ts.font;
        final List<DecodeState> glyphs = StringDecoder.decode(string.getBytes(), string.getForceHexForm(), font, decoder.renderState, renderer);
        final boolean type3 = font.getFontType() == TYPE3;
        for (final DecodeState state : glyphs) {
            final int code = state.getCode();
            final GlyphDrawable glyph = font.getGlyph(code);
            final String unicode;
            float width;
            if (font.isComposite()) {
                unicode = font.mapText(font.getUnicode(code), code);
                width = state.getWidth();
                if (width < 0) {
                    final int cid = code < font.encodingTable.indexes.length ? font.encodingTable.indexes[code] : 0;
                    width = font.getWidth(cid) >= 0 ? font.getWidth(cid) : font.getWidth(-1);
                }
            } else {
                unicode = state.getSourceText();
                width = font.getWidth(code);
                if (width < 0 && glyph != null) {
                    width = glyph.getWidth() * font.getScale();
                }
            }
            if (width < 0) {
                width = Math.max(0, font.getWidth(-1));
            }
            final float[][] trm = renderingMatrix(ts, gs, type3 ? font.fontMatrix : null);
            if (glyph != null || " ".equals(unicode)) {
                renderer.drawText(trm, (int) ts.rise, glyph, type3 ? glyph : null, font.getFontType(), gs, null,
                        unicode == null ? "" : unicode, font, width);
                if (ts.renderMode >= 4 && glyph != null && glyph.getShape() != null) {
                    decoder.addTextClip(glyph.placement(trm, font).createTransformedShape(glyph.getShape()));
                }
            }
            final float spacing = ts.charSpacing + (code == 32 && !font.isComposite() ? ts.wordSpacing : 0);
            move(ts, (width * ts.fontSize + spacing) * ts.horizontalScaling);
        }
    }

    /**
     * The text rendering matrix in page space: font size, horizontal scaling and rise, then the
     * text matrix and the CTM. A Type 3 font's matrix is folded in but for its x scale, which the
     * renderers apply to the glyph (fontMatrix[0]).
     */
    private static float[][] renderingMatrix(final TextState ts, final GraphicsState gs, final double[] type3Matrix) {
        float[][] m = {{ts.fontSize * ts.horizontalScaling, 0, 0}, {0, ts.fontSize, 0}, {0, ts.rise, 1}};
        if (type3Matrix != null && type3Matrix[0] != 0) {
            final float s = (float) type3Matrix[0];
            final float[][] fm = {{1, (float) type3Matrix[1] / s, 0}, {(float) type3Matrix[2] / s, (float) type3Matrix[3] / s, 0},
                    {(float) type3Matrix[4] / s, (float) type3Matrix[5] / s, 1}};
            m = ImageTypeDetector.multiply(fm, m);
        }
        return ImageTypeDetector.multiply(ImageTypeDetector.multiply(m, ts.Tm), gs.CTM);
    }

    /** Moves the text matrix tx along its first axis (unscaled text space). */
    private static void move(final TextState ts, final float tx) {
        final float[][] m = ts.Tm;
        m[2][0] += tx * m[0][0];
        m[2][1] += tx * m[0][1];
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
