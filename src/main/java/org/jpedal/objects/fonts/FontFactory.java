package org.jpedal.objects.fonts;

/**
 * Font state shared by every page output of one document, reached through
 * {@code PdfPageData.getFontFactory()}: the output's font maps, set by the first page output
 * that needs them and read by the next.
 */
public class FontFactory {

    private Object fontMaps;

    /** The document's output font maps, or null until a page output sets them. */
    public Object getFontMaps() {
        return fontMaps;
    }

    /** Sets the document's output font maps. */
    public void setFontMaps(final Object fontMaps) {
        this.fontMaps = fontMaps;
    }
}
