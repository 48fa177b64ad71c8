package org.jpedal.objects.pdf;

import org.jpedal.i.f.PdfObject;

/**
 * An object known only by its reference "n g R" until a reader reads it.
 */
public class ReferenceObject extends PdfObject {

    /** An object known by its reference "n g R". */
    public ReferenceObject(final String ref) {
        super(ref);
    }
}
