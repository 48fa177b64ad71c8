package org.jpedal.forms.render;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.jpedal.i.f.PdfObject;
import org.jpedal.i.f.TagResolver;
import org.jpedal.interactive.forms.actions.JavaScriptHandler;
import org.jpedal.io.ObjectReader;
import org.jpedal.model.forms.fonts.FontMapping;

/**
 * The interactive form of a document, as the decoder finds it (its AcroForm dictionary), with
 * the page its fields are being decoded for and the handler of their actions.
 */
public class FormRenderer {

    private static final byte[] XFA = "XFA".getBytes(StandardCharsets.US_ASCII);

    private PdfObject acroForm;
    private int page;
    private boolean xfaMode;
    private FontMapping fontMapping;
    private JavaScriptHandler javaScriptHandler;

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
        return hasFormFields() && !acroForm.containsKey(TagResolver.parseTagBytes(0, XFA.length, XFA));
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

    /** The form data: the AcroForm dictionary. */
    public Object getFormData() {
        return acroForm;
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

    /** True when the form is read as XFA. */
    public boolean isXfaMode() {
        return xfaMode;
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
