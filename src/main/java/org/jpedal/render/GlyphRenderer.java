package org.jpedal.render;

import java.awt.Color;

/**
 * What the decoder drives while it decodes a page: the page output registered as external
 * handler 20. {@link #init} starts a page, {@link #setObjectValue}(19, page) ends it.
 */
public interface GlyphRenderer {

    /** Starts a page of the given size in PDF units, on the given background colour. */
    void init(int pageWidth, int pageHeight, Color background);

    /** Hands a value to the renderer by key; key 19 ends the page. */
    void setObjectValue(int key, Object value);
}
