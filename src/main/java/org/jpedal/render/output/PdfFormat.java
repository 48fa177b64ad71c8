package org.jpedal.render.output;

/**
 * Formats of PDF values for the output's file names and JSON.
 */
public final class PdfFormat {

    private PdfFormat() {
    }

    /** An object reference "12 0 R" as a name part: "12_0"; "0" for a direct object (no reference). */
    public static String formatRef(final String ref) {
        return ref == null ? "0" : ref.trim().replaceAll("\\s*R$", "").replaceAll("\\s+", "_");
    }

    /**
     * The zoom of a destination for JSON: [type, x, y, zoom], x and y the destination's point
     * in output pixels of its page (null where the destination keeps it), zoom its magnification
     * (or null).
     *
     * @param zoom the destination as {@code DestinationResolver.getZoomType} gives it
     * @param pageLeft the left of the page in page units
     * @param pageTop the top of the page in page units
     * @param scale the output pixels per page unit of the page
     */
    public static Object[] zoomArray(final Object[] zoom, final double pageLeft, final double pageTop, final float scale) {
        final Object x = zoom[1] == null ? null : (int) Math.round((((Float) zoom[1]) - pageLeft) * scale);
        final Object y = zoom[2] == null ? null : (int) Math.round((pageTop - ((Float) zoom[2])) * scale);
        return new Object[]{zoom[0], x, y, zoom[3]};
    }
}
