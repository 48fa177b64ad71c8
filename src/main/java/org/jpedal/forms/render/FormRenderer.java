package org.jpedal.forms.render;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.formimage.FormImageRenderer;
import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.i.f.PdfArray;
import org.jpedal.i.f.PdfObject;
import org.jpedal.interactive.forms.actions.JavaScriptHandler;
import org.jpedal.io.ObjectReader;
import org.jpedal.io.PdfFileReader;
import org.jpedal.model.forms.fonts.FontMapping;
import org.jpedal.objects.forms.FormData;
import org.jpedal.objects.pdf.FormObject;

/**
 * The interactive form of a document, as the decoder finds it (its AcroForm dictionary), with
 * the page its fields are being decoded for and the handler of their actions.
 */
public class FormRenderer {


    private PdfObject acroForm;
    private int page;
    private boolean xfaMode;
    private FontMapping fontMapping;
    private JavaScriptHandler javaScriptHandler;
    private FormData formData;

    private static final int ANNOTS = 1044338049;

    /** A form without an AcroForm dictionary. */
    public FormRenderer() {
        this(null);
    }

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

    /** True when the form can be written as HTML: it has fields and is not an XFA form. */
    public boolean isOutputSupported() {
        return hasFormFields() && !acroForm.containsKey(PdfObject.key("XFA"));
    }

    /**
     * Writes the form output. The form viewer that writes it (FormViewerOptions and
     * HTMLFormFactory) is not part of this build, so this always throws.
     */
    public static void writeFormOutput() {
        throw new UnsupportedOperationException("Form output needs the form viewer, which is not part of this build");
    }

    /** The components of the form's pages (this form). */
    public FormRenderer getFormComponents() {
        return this;
    }

    /** Starts decoding the fields of a page; with reset the data of the page before is dropped. */
    public void initPage(final int page, final Object pageData, final boolean reset) {
        this.page = page;
    }

    /** The page whose fields are being decoded. */
    public int getPage() {
        return page;
    }

    /** The form data: the AcroForm dictionary and the form objects of the pages decoded. */
    public FormData getFormData() {
        if (formData == null || formData.getAcroForm() != acroForm) {
            formData = new FormData(acroForm);
        }
        return formData;
    }

    /** True when the document has form fields: a page is then drawn with its forms and annotations. */
    public boolean hasForms(final int page) {
        return hasFormFields();
    }

    /** True while AcroForm drawing is suspended: in XFA mode the XFA renderer draws the form. */
    public boolean isSuspended() {
        return xfaMode;
    }

    /**
     * Reads the annotations of a page (its /Annots, found through the page tree of the document
     * the decoder reads) as form objects into the form data.
     */
    public void decodeForms(final int page, final PdfStreamDecoder decoder) {
        final List<FormObject> forms = new ArrayList<>();
        final PdfObject node = decoder.reader == null ? null : decoder.reader.getObjectReader().getPage(page);
        final PdfArray annots = node == null ? null : node.getArray(ANNOTS);
        for (int i = 0; annots != null && i < annots.size(); i++) {
            final PdfObject annot = annots.getDictionary(i);
            if (annot != null) {
                final FormObject form = new FormObject(annot.getReference());
                form.setCOSObject(annot.getCOSObject());
                form.setPageNumber(page);
                forms.add(form);
            }
        }
        getFormData().setPageForms(page, forms);
    }

    /** What the forms are drawn with: [0] the AcroForm dictionary (its /DR and /DA). */
    public Object[] getRenderArgs() {
        return new Object[]{acroForm};
    }

    /** A content-stream decoder reading through reader, to draw a page and its forms. */
    public static PdfStreamDecoder createDecoder(final PdfFileReader reader, final Object renderer, final boolean isPage) {
        return new PdfStreamDecoder(reader);
    }

    /** The renderer that draws form objects from their appearance streams. */
    public static FormImageRenderer getFormImageRenderer() {
        return new FormImageRenderer();
    }

    /** The handler of the fields' actions (the JavaScript handler set), or null. */
    public Object getActionHandler() {
        return javaScriptHandler;
    }

    /** Sets the handler of the fields' JavaScript actions. */
    public void setJavaScriptHandler(final JavaScriptHandler javaScriptHandler) {
        this.javaScriptHandler = javaScriptHandler;
    }

    /** Sets whether the form is read as XFA. */
    public void setXfaMode(final boolean xfaMode) {
        this.xfaMode = xfaMode;
    }

    /** Starts the form over: no page decoded yet. */
    public void init() {
        page = 0;
    }

    /** Sets the fonts used for the fields. */
    public void setFontMapping(final FontMapping fontMapping) {
        this.fontMapping = fontMapping;
    }

    /** The fonts used for the fields, or null. */
    public FontMapping getFontMapping() {
        return fontMapping;
    }

    /** Drops the document's form. */
    public void dispose() {
        acroForm = null;
        javaScriptHandler = null;
    }

    /**
     * An XFA field image. XFA forms are drawn by the XFA renderer, which is not part of this
     * build (it is found by class name), so there is none: null.
     */
    public static BufferedImage getXfaImage(final PdfObject imageObject, final ObjectReader objectReader, final PdfObject fieldObject,
                                            final int fieldWidth, final int fieldHeight, final int scaledFontSize, final int clipW,
                                            final int clipH, final float rotation) {
        return null;
    }
}
