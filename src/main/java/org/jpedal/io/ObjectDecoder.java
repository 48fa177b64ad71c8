package org.jpedal.io;

import org.jpedal.i.f.PdfObject;

/**
 * Reads objects through an {@link ObjectReader}.
 */
public class ObjectDecoder {

    private final ObjectReader reader;

    /** A decoder reading through reader. */
    public ObjectDecoder(final ObjectReader reader) {
        this.reader = reader;
    }

    /** Reads the object from its reference or its dictionary bytes; false when it fails. */
    public boolean readObject(final PdfObject pdfObject) {
        return reader.readObject(pdfObject);
    }
}
