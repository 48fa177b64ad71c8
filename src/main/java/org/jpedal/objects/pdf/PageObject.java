package org.jpedal.objects.pdf;

import org.jpedal.i.f.PdfObject;

/**
 * A page dictionary.
 */
public class PageObject extends PdfObject {

    /** A page known by its reference "n g R". */
    public PageObject(final String ref) {
        super(ref);
        setObjectType(540096309); // Page
    }
}
