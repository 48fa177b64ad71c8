package org.jpedal.objects.raw;

import org.jpedal.i.f.PdfObject;

/**
 * A font dictionary.
 */
public class FontObject extends PdfObject {

    /** A font known by its reference "n g R" (or given as dictionary bytes). */
    public FontObject(final String ref) {
        super(ref);
        setObjectType(373243460); // Font
    }
}
