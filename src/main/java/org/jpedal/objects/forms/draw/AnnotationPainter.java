package org.jpedal.objects.forms.draw;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jpedal.color.PdfColor;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfShape;
import org.jpedal.objects.pdf.FormObject;
import org.jpedal.render.GlyphRenderer;

/**
 * Paints the annotations that are drawn without their appearance stream: a Highlight as its
 * quadrilaterals filled with its colour, multiplied onto the page; a Text annotation (a note)
 * as an icon filling its rectangle.
 */
public final class AnnotationPainter {

    private static final int HIGHLIGHT = 1919840408, MULTIPLY = 1451587725;

    private AnnotationPainter() {
    }

    /** Paints the annotation onto the renderer, in page space. */
    public static void paint(final FormObject form, final GlyphRenderer renderer, final int page, final int rotation) {
        final float[] rect = form.getFloatArray(573911876); // Rect
        if (rect == null || rect.length < 4) {
            return;
        }
        final float x1 = Math.min(rect[0], rect[2]), y1 = Math.min(rect[1], rect[3]);
        final float x2 = Math.max(rect[0], rect[2]), y2 = Math.max(rect[1], rect[3]);
        final GraphicsState gs = new GraphicsState();
        final float alpha = form.containsKey(4881) ? form.getFloatNumber(4881) : 1; // CA
        gs.setAlpha(1, alpha);
        gs.setAlpha(2, alpha);

        if (form.getNameConstant(1147962727) == HIGHLIGHT) { // Subtype
            gs.setFillType(2);
            gs.setBlendMode(MULTIPLY);
            gs.nonstrokeColorSpace.setColor(color(form.getFloatArray(19), new PdfColor(255, 255, 0))); // C
            final float[] quads = form.getFloatArray(1785890247); // QuadPoints
            final GeneralPath path = new GeneralPath();
            if (quads == null || quads.length < 8) {
                path.append(new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1), false);
            }
            // each quadrilateral runs top left, top right, bottom left, bottom right
            for (int i = 0; quads != null && i + 7 < quads.length; i += 8) {
                path.moveTo(quads[i], quads[i + 1]);
                path.lineTo(quads[i + 2], quads[i + 3]);
                path.lineTo(quads[i + 6], quads[i + 7]);
                path.lineTo(quads[i + 4], quads[i + 5]);
                path.closePath();
            }
            renderer.drawShape(new PdfShape(path, 0), gs, 0);
        } else {
            // a note: the page of a pad in the annotation's colour, edged in black, with three lines
            gs.setFillType(3);
            gs.setLineWidth(1);
            gs.nonstrokeColorSpace.setColor(color(form.getFloatArray(19), new PdfColor(255, 230, 100))); // C
            gs.strokeColorSpace.setColor(new PdfColor(0, 0, 0));
            final float w = x2 - x1, h = y2 - y1;
            renderer.drawShape(new PdfShape(new Rectangle2D.Float(x1 + 0.5f, y1 + 0.5f, w - 1, h - 1), 0), gs, 0);
            gs.setFillType(1);
            final GeneralPath lines = new GeneralPath();
            for (int i = 1; i <= 3; i++) {
                lines.moveTo(x1 + w * 0.2f, y2 - h * i / 4.5f);
                lines.lineTo(x2 - w * 0.2f, y2 - h * i / 4.5f);
            }
            renderer.drawShape(new PdfShape(lines, 0), gs, 0);
        }
    }

    /** The colour of a /C array (gray, RGB or CMYK), or the fallback when it has none. */
    private static PdfColor color(final float[] c, final PdfColor fallback) {
        if (c == null || c.length == 0) {
            return fallback;
        } else if (c.length < 3) {
            return new PdfColor(channel(c[0]), channel(c[0]), channel(c[0]));
        } else if (c.length < 4) {
            return new PdfColor(channel(c[0]), channel(c[1]), channel(c[2]));
        }
        return new PdfColor(channel((1 - c[0]) * (1 - c[3])), channel((1 - c[1]) * (1 - c[3])), channel((1 - c[2]) * (1 - c[3])));
    }

    private static int channel(final float v) {
        return Math.round(255 * Math.max(0, Math.min(1, v)));
    }
}
