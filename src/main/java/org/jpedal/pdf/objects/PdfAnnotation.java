package org.jpedal.pdf.objects;

import org.jpedal.i.f.PdfObject;

/**
 * An annotation dictionary, with the page it is on and whether it has been drawn.
 */
public class PdfAnnotation extends PdfObject {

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

    /** True once the annotation has been drawn. */
    public boolean isRendered() {
        return rendered;
    }
}
