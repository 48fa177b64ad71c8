package org.jpedal.interactive.forms.actions;

import java.util.Map;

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
    private Map<String, String> documentScripts;
    private boolean scriptsWritten;

    /**
     * Sets the page output of the page being converted. The first page output given receives
     * the document's JavaScript as its script content (command 80).
     */
    public void setPageOutput(final AbstractPageOutput pageOutput) {
        this.pageOutput = pageOutput;
        if (pageOutput != null && documentScripts != null && !documentScripts.isEmpty() && !scriptsWritten) {
            scriptsWritten = true;
            for (final String script : documentScripts.values()) {
                pageOutput.writeCommand(80, script + '\n');
            }
        }
    }

    /** Keeps the document-level JavaScript (name to script), which the decoder hands over. */
    public void setDocumentScripts(final Map<String, String> scripts) {
        this.documentScripts = scripts;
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
