package org.jpedal.objects.raw;

import org.jpedal.i.f.PdfObject;

/**
 * A function dictionary or stream.
 */
public class FunctionObject extends PdfObject {

    /** A function known by its reference "n g R". */
    public FunctionObject(final String ref) {
        super(ref);
        setObjectType(1518239089); // Function
    }
}
