package org.jpedal.formimage;

/**
 * The display a page image is made for: it keeps the decoder of the page and readies itself
 * for the page's forms before they are drawn.
 */
public interface RenderEngine {

    /** Keeps the decoder that drew the page; with reset, what it kept before is dropped. */
    void attachDecoder(PdfStreamDecoder decoder, boolean reset);

    /** Readies the display for the forms and annotations drawn next. */
    void prepareForms();
}
