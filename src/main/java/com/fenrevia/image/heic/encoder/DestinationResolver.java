package com.fenrevia.image.heic.encoder;

import java.nio.charset.StandardCharsets;

import org.jpedal.i.f.PdfArray;
import org.jpedal.i.f.PdfObject;
import org.jpedal.i.f.TagResolver;
import org.jpedal.io.ObjectReader;

/**
 * Resolves the destinations of links and GoTo actions: the page they lead to and how it is shown.
 */
public final class DestinationResolver {

    private static final int PARENT = key("Parent"), KIDS = key("Kids"), COUNT = key("Count");

    private DestinationResolver() {
    }

    private static int key(final String name) {
        final byte[] b = name.getBytes(StandardCharsets.US_ASCII);
        return TagResolver.parseTagBytes(0, b.length, b);
    }

    /**
     * The explicit destination array of an annotation or action, or null. Named destinations
     * are not looked up: they give null.
     */
    public static PdfArray resolveDestination(final PdfObject owner, final PdfArray dest, final ObjectReader reader) {
        return dest == null || dest.size() == 0 ? null : dest;
    }

    /**
     * The page number (from 1) a destination leads to: its first element is a page of this
     * document, whose place is counted through the page tree, or a page index (remote
     * destinations). -1 when it cannot be found.
     */
    public static int getPageIndex(final PdfArray dest, final ObjectReader reader) {
        if (dest == null || dest.size() == 0) {
            return -1;
        }
        PdfObject node = dest.getDictionary(0);
        if (node == null) {
            final int index = dest.getInt(0);
            return index < 0 ? -1 : index + 1;
        }
        int before = 0;
        PdfObject parent = node.getDictionary(PARENT);
        while (parent != null) {
            final PdfArray kids = parent.getArray(KIDS);
            for (int i = 0; kids != null && i < kids.size(); i++) {
                final String ref = kids.getReference(i);
                if (ref != null && ref.equals(node.getReference())) {
                    break;
                }
                final PdfObject kid = kids.getDictionary(i);
                before += kid != null && kid.getArray(KIDS) != null ? Math.max(0, kid.getInt(COUNT)) : 1;
            }
            node = parent;
            parent = node.getDictionary(PARENT);
        }
        return before + 1;
    }

    /** How the destination shows its page: its type name and its numbers (null when absent). */
    public static Object[] getZoomParams(final ObjectReader reader, final PdfArray dest) {
        if (dest == null || dest.size() < 2) {
            return null;
        }
        final Object[] params = new Object[dest.size() - 1];
        params[0] = dest.getString(1);
        for (int i = 2; i < dest.size(); i++) {
            final String value = dest.getString(i);
            params[i - 1] = value == null ? Float.valueOf(dest.getFloatNumber(i)) : null;
        }
        return params;
    }

    /** The type name of zoom parameters (XYZ, Fit, FitH...). */
    public static String getZoomType(final Object[] zoomParams) {
        return zoomParams == null ? null : String.valueOf(zoomParams[0]);
    }
}
