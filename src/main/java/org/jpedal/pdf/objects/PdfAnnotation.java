package org.jpedal.pdf.objects;

import org.jpedal.objects.pdf.FormObject;

/**
 * An annotation dictionary, with the page it is on and whether it has been drawn; it is drawn as
 * a form object.
 */
public class PdfAnnotation extends FormObject {

    private boolean rendered;

    /** An annotation known by its reference "n g R". */
    public PdfAnnotation(final String ref) {
        super(ref);
        setObjectType(1044266837); // Annot
    }

    /** Records whether the annotation has been drawn. */
    public void markRendered(final boolean rendered) {
        this.rendered = rendered;
    }

    /** The annotation flags (/F), 0 when absent. */
    public int getMode() {
        return Math.max(0, getInt(22)); // F
    }

    /** The matrix placing the unit square on the annotation's rectangle (/Rect). */
    public float[][] getMatrix() {
        final float[] r = getFloatArray(573911876); // Rect
        if (r == null || r.length < 4) {
            return new float[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 1}};
        }
        return new float[][]{{Math.abs(r[2] - r[0]), 0, 0}, {0, Math.abs(r[3] - r[1]), 0}, {Math.min(r[0], r[2]), Math.min(r[1], r[3]), 1}};
    }

    /** True once the annotation has been drawn. */
    public boolean isRendered() {
        return rendered;
    }
}
