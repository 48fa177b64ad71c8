package org.jpedal.io.decoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array of numbers (BBox, Matrix, Rect, Decode, Widths) after a key.
 */
public class MixedArrayDecoder extends ArrayDecoder {

    /** A decoder for the array after the key at position in bytes. */
    public MixedArrayDecoder(final ObjectReader reader, final int position, final byte[] bytes) {
        super(reader, position, bytes);
    }

    @Override
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setFloatArray(key, pdfObject.getFloatArray(key));
    }
}
