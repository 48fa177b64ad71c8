package org.jpedal.objects.pdf;

import org.jpedal.i.f.PdfObject;

/**
 * A form field or widget annotation dictionary. Its appearance members come with the forms
 * code, which extends this class.
 */
public class FormObject extends PdfObject {

    /** A form object known by its reference "n g R". */
    public FormObject(final String ref) {
        super(ref);
        setObjectType(373244477); // Form
    }
}
