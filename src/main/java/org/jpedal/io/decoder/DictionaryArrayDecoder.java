package org.jpedal.io.decoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array of strings (Limits) after a key.
 */
public class DictionaryArrayDecoder extends ArrayDecoder {

    /** A decoder for the array after the key at position in bytes. */
    public DictionaryArrayDecoder(final ObjectReader reader, final int position, final byte[] bytes) {
        super(reader, position, bytes);
    }

    @Override
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setArray(key, pdfObject.getArray(key));
    }
}
