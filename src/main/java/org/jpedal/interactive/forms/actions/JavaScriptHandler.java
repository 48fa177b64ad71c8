package org.jpedal.interactive.forms.actions;

import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.AbstractPageOutput;

/**
 * Runs the JavaScript of form actions for the page being converted: it knows the page output the
 * results go to and the form data, action handler, page sizes and reader of the document.
 */
public class JavaScriptHandler {

    private AbstractPageOutput pageOutput;
    private Object formData;
    private Object actionHandler;
    private PdfPageData pageData;
    private Object io;

    /** Sets the page output of the page being converted. */
    public void setPageOutput(final AbstractPageOutput pageOutput) {
        this.pageOutput = pageOutput;
    }

    /** The page output of the page being converted. */
    public AbstractPageOutput getPageOutput() {
        return pageOutput;
    }

    /** Sets the document context: form data, action handler, page sizes and reader. */
    public void setDecodeContext(final Object formData, final Object actionHandler, final PdfPageData pageData, final Object io) {
        this.formData = formData;
        this.actionHandler = actionHandler;
        this.pageData = pageData;
        this.io = io;
    }

    /** The form data of the document. */
    public Object getFormData() {
        return formData;
    }

    /** The action handler of the document's form. */
    public Object getActionHandler() {
        return actionHandler;
    }

    /** The page sizes of the document. */
    public PdfPageData getPageData() {
        return pageData;
    }

    /** The reader of the document. */
    public Object getIO() {
        return io;
    }
}
