package org.jpedal.io.decoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array of dictionaries (OutputIntents) after a key.
 */
public class ObjectArrayDecoder extends ArrayDecoder {

    /** A decoder for the array after the key at position in bytes. */
    public ObjectArrayDecoder(final ObjectReader reader, final int position, final byte[] bytes) {
        super(reader, position, bytes);
    }

    @Override
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setArray(key, pdfObject.getArray(key));
    }
}
