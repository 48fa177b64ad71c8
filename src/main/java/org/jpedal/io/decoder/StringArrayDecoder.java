package org.jpedal.io.decoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array of doubles (FontMatrix) after a key.
 */
public class StringArrayDecoder extends ArrayDecoder {

    /** A decoder for the array after the key at position in bytes. */
    public StringArrayDecoder(final ObjectReader reader, final int position, final byte[] bytes) {
        super(reader, position, bytes);
    }

    @Override
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setDoubleArray(key, pdfObject.getDoubleArray(key));
    }
}
