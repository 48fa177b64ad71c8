package org.jpedal.io.decoder;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;

/**
 * Reads an array value after a key and sets it on the object. This class keeps the array as
 * booleans (Extend); each subclass keeps the kind of array its keys hold.
 */
public class ArrayDecoder {

    private final ObjectReader reader;
    private final int position;
    private final byte[] bytes;

    /** A decoder for the array after the key at position in bytes. */
    public ArrayDecoder(final ObjectReader reader, final int position, final byte[] bytes) {
        this.reader = reader;
        this.position = position;
        this.bytes = bytes;
    }

    /** Reads the array and sets it under key; returns the position of its closing bracket. */
    public final int readArray(final PdfObject pdfObject, final int key) {
        final int[] pos = {TokenScanner.valueStart(bytes, position)};
        COSBase value = TokenScanner.readValue(bytes, pos, reader);
        if (value instanceof org.apache.pdfbox.cos.COSObject) {
            value = ((org.apache.pdfbox.cos.COSObject) value).getObject();
        }
        if (value instanceof COSArray) {
            pdfObject.setValue(key, value);
            store(pdfObject, key);
        } else if (value != null) {
            // A single value where an array is expected is kept as it is.
            pdfObject.setValue(key, value);
        }
        return pos[0] - 1;
    }

    /** Converts the array just set under key into the kind this decoder keeps. */
    protected void store(final PdfObject pdfObject, final int key) {
        pdfObject.setBooleanArray(key, pdfObject.getBooleanArray(key));
    }
}
