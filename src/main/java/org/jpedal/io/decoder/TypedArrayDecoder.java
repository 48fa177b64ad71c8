package org.jpedal.io.decoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array whose elements are of mixed kinds (type 18: Filter, Differences, Border,
 * Functions) after a key.
 */
public class TypedArrayDecoder extends ArrayDecoder {

    /** A decoder for the array after the key at position in bytes (type is always 18). */
    public TypedArrayDecoder(final ObjectReader reader, final int position, final int type, final byte[] bytes) {
        super(reader, position, bytes);
    }

    @Override
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setArray(key, pdfObject.getArray(key));
    }
}
