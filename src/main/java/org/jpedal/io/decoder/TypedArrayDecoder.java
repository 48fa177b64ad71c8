package org.jpedal.io.decoder;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array whose elements are of mixed kinds (type 18: Filter, Differences, Border,
 * Functions) after a key.
 */
public class TypedArrayDecoder extends ArrayDecoder {

    private final int type;

    /** A decoder for the array after the key at position in bytes, of the given value type. */
    public TypedArrayDecoder(final ObjectReader reader, final int position, final int type, final byte[] bytes) {
        super(reader, position, bytes);
        this.type = type;
    }

    /** The value type this decoder reads. */
    public int getType() {
        return type;
    }

    @Override
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setArray(key, pdfObject.getArray(key));
    }
}
