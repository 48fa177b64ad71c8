package org.jpedal.objects.info;

import org.jpedal.i.f.PdfObject;

/**
 * The document's viewer preferences, read by the keys of their names.
 */
public class ViewerPreferences {

    private final PdfObject preferences;

    /** Preferences over the ViewerPreferences dictionary (null when the document has none). */
    public ViewerPreferences(final PdfObject preferences) {
        this.preferences = preferences;
    }

    /**
     * The value under key: a name as its text (Direction gives "L2R" or "R2L"), a boolean, a
     * number or an array; null when absent.
     */
    public Object getValue(final int key) {
        return preferences == null ? null : preferences.getValue(key);
    }
}
