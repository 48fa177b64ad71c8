package org.jpedal.engine.display.base;

import org.jpedal.PdfDecoderInt;
import org.jpedal.engine.display.RenderState;
import org.jpedal.forms.render.factory.FormFactory;
import org.jpedal.io.ObjectReader;
import org.jpedal.objects.PdfPageData;

/**
 * Base of the factories that write annotations to the output: the decoder of the document, its
 * object reader and page sizes.
 */
public abstract class BaseRenderer implements FormFactory {

    /** The decoder of the document. */
    protected PdfDecoderInt pageDecoder;

    /** The reader of the document's objects. */
    protected ObjectReader objectReader;

    /** The sizes of the document's pages. */
    protected PdfPageData pageData;

    /** Takes the document from its decoder (after it is opened). */
    public void setDecoder(final PdfDecoderInt decoder) {
        this.pageDecoder = decoder;
        this.objectReader = decoder.getIO() == null ? null : decoder.getIO().getObjectReader();
        this.pageData = decoder.getPdfPageData();
    }

    /** A fresh state for a document. */
    public abstract RenderState createState();
}
