package com.fenrevia.image.heic.encoder;

import java.nio.charset.StandardCharsets;

import org.jpedal.i.f.PdfArray;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Resolves the destinations of links and GoTo actions: the page they lead to and how it is shown.
 */
public final class DestinationResolver {

    private static final int KIDS = PdfObject.key("Kids"), DEST = PdfObject.key("Dest"),
            D = PdfObject.key("D"), NAMES = PdfObject.key("Names"), DESTS = PdfObject.key("Dests");

    private DestinationResolver() {
    }

    /**
     * The destination array of an annotation (its /Dest) or action (its /D): dest when it holds
     * one, else the owner's named destination looked up in the catalog, in the /Dests name tree
     * of its /Names (string names) or in its /Dests dictionary (name objects). Null when there is
     * none.
     */
    public static PdfArray resolveDestination(final PdfObject owner, final PdfArray dest, final ObjectReader reader) {
        if (dest != null && dest.size() > 0) {
            return dest;
        }
        final Object name = owner == null ? null : owner.getValue(owner.containsKey(DEST) ? DEST : D);
        final PdfObject catalog = name instanceof String && reader != null ? reader.getCatalog() : null;
        if (catalog == null) {
            return null;
        }
        final PdfObject names = catalog.getDictionary(NAMES);
        final PdfObject tree = names == null ? null : names.getDictionary(DESTS);
        PdfArray found = tree == null ? null : lookup(tree, (String) name, 0);
        final PdfObject dests = catalog.getDictionary(DESTS);
        if (found == null && dests != null) {
            final int nameKey = PdfObject.key((String) name);
            found = dests.getArray(nameKey);
            if (found.size() == 0 && dests.getDictionary(nameKey) != null) {
                found = dests.getDictionary(nameKey).getArray(D);
            }
        }
        return found == null || found.size() == 0 ? null : found;
    }

    /** The value of name in a name tree node and its kids: an array, or a dictionary's /D. */
    private static PdfArray lookup(final PdfObject node, final String name, final int depth) {
        final PdfArray pairs = node.getArray(NAMES);
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            if (name.equals(pairs.getString(i))) {
                final PdfArray array = pairs.getArray(i + 1);
                final PdfObject dict = array == null ? pairs.getDictionary(i + 1) : null;
                return array != null ? array : dict == null ? null : dict.getArray(D);
            }
        }
        final PdfArray kids = node.getArray(KIDS);
        for (int i = 0; i < kids.size() && depth < 32; i++) {
            final PdfObject kid = kids.getDictionary(i);
            final PdfArray found = kid == null ? null : lookup(kid, name, depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        return reader.getPageNumber(node);
    }

    /**
     * How the destination shows its page: its type name (XYZ, Fit, FitH...) then its numbers,
     * null for a null entry. Null when the destination has no type.
     */
    public static Object[] getZoomParams(final ObjectReader reader, final PdfArray dest) {
        if (dest == null || dest.size() < 2) {
            return null;
        }
        final Object[] params = new Object[dest.size() - 1];
        params[0] = dest.getString(1);
        for (int i = 2; i < dest.size(); i++) {
            final boolean isNull = "null".equals(new String(dest.getBytes(i), StandardCharsets.ISO_8859_1));
            params[i - 1] = isNull || dest.getString(i) != null ? null : Float.valueOf(dest.getFloatNumber(i));
        }
        return params;
    }

    /**
     * The zoom of destination parameters as {type, left, top, zoom} in page units: left and
     * top of the point shown at the window's top left (null when the type keeps it), zoom only
     * for XYZ (null for 0 or none).
     */
    public static Object[] getZoomType(final Object[] zoomParams) {
        if (zoomParams == null) {
            return null;
        }
        final String type = String.valueOf(zoomParams[0]);
        Object left = null, top = null, zoom = null;
        switch (type) {
            case "XYZ":
                left = param(zoomParams, 1);
                top = param(zoomParams, 2);
                zoom = param(zoomParams, 3);
                if (zoom != null && (Float) zoom == 0) {
                    zoom = null;
                }
                break;
            case "FitH":
            case "FitBH":
                top = param(zoomParams, 1);
                break;
            case "FitV":
            case "FitBV":
                left = param(zoomParams, 1);
                break;
            case "FitR":
                left = param(zoomParams, 1);
                top = param(zoomParams, 4);
                break;
            default:
                break;
        }
        return new Object[]{type, left, top, zoom};
    }

    private static Object param(final Object[] params, final int i) {
        return i < params.length ? params[i] : null;
    }
}
