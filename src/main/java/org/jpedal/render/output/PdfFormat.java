package org.jpedal.render.output;

/**
 * Formats of PDF values for the output's file names and JSON.
 */
public final class PdfFormat {

    private PdfFormat() {
    }

    /** An object reference "12 0 R" as a name part: "12_0". */
    public static String formatRef(final String ref) {
        return ref == null ? "" : ref.trim().replaceAll("\\s*R$", "").replaceAll("\\s+", "_");
    }

    /** The zoom of a destination for JSON: [type, left, top, zoom]. */
    public static Object[] zoomArray(final String type, final double left, final double top, final float zoom) {
        return new Object[]{type, left, top, zoom};
    }
}
