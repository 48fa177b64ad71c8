package org.jpedal.io.decoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array of references (Kids, Annots) after a key.
 */
public class NumberArrayDecoder extends ArrayDecoder {

    /** A decoder for the array after the key at position in bytes. */
    public NumberArrayDecoder(final ObjectReader reader, final int position, final byte[] bytes) {
        super(reader, position, bytes);
    }

    @Override
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setArray(key, pdfObject.getArray(key));
    }
}
