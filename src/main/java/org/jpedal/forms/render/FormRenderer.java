package org.jpedal.forms.render;

import org.jpedal.i.f.PdfObject;

/**
 * The interactive form of a document, as the decoder finds it (its AcroForm dictionary). The
 * forms code extends it with the form output.
 */
public class FormRenderer {

    private final PdfObject acroForm;

    /** The form over the document's AcroForm dictionary (null when it has none). */
    public FormRenderer(final PdfObject acroForm) {
        this.acroForm = acroForm;
    }

    /** The AcroForm dictionary, or null. */
    public PdfObject getAcroForm() {
        return acroForm;
    }

    /** True when the AcroForm lists at least one field. */
    public boolean hasFormFields() {
        return acroForm != null && acroForm.getArray(893143676).size() > 0; // Fields
    }
}
