package org.jpedal.pdf.objects;

import org.jpedal.i.f.PdfObject;

/**
 * A file specification given as a reference "n g R" or as dictionary bytes; a reader parses
 * it from the bytes set with {@link #setValue(byte[], int)}.
 */
public class PdfFileSpec extends PdfObject {

    private int offset;

    /** A file specification from its reference or its dictionary text. */
    public PdfFileSpec(final String value) {
        super(value);
        setObjectType(5667); // FS
    }

    /** Number of leading bytes of the value before its content ("&lt;&lt;" or "["). */
    public void setOffset(final int offset) {
        this.offset = offset;
    }

    /** The number of leading bytes before the content. */
    public int getOffset() {
        return offset;
    }

    /** Sets the bytes to parse and the kind of object they give. */
    public void setValue(final byte[] data, final int type) {
        setUnresolvedData(data, type);
        setStatus(data.length > 0 && data[data.length - 1] == 'R' ? UNRESOLVED_REF : UNRESOLVED_DATA);
    }
}
