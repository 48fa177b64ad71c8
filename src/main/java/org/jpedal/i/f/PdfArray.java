package org.jpedal.i.f;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

/**
 * A PDF array: its elements by index, and a cursor for reading them in turn.
 */
public final class PdfArray {

    private final List<Object> elements;
    private int position;

    /** An array over the given elements (loaded values or values the parser read). */
    public PdfArray(final List<Object> elements) {
        this.elements = elements;
    }

    List<Object> elements() {
        return elements;
    }

    /** Number of elements. */
    public int size() {
        return elements.size();
    }

    /** True while the cursor has elements left. */
    public boolean hasNext() {
        return position < elements.size();
    }

    /**
     * The element at the cursor as raw bytes (a string's bytes, "n g R" for a reference, PDF
     * syntax for any other value); the cursor moves on when next is true.
     */
    public byte[] nextBytes(final boolean next) {
        final byte[] value = elementBytes(elements.get(position));
        if (next) {
            position++;
        }
        return value;
    }

    /** The element at the cursor as text of {@link #nextBytes(boolean)}. */
    public String nextString(final boolean next) {
        final byte[] value = nextBytes(next);
        return value == null ? null : new String(value, StandardCharsets.ISO_8859_1);
    }

    /** The dictionary at index (read on demand), or null. */
    public PdfObject getDictionary(final int index) {
        return PdfObject.toObject(elements.get(index), -1);
    }

    /** The array at index, or null. */
    public PdfArray getArray(final int index) {
        final List<Object> list = PdfObject.toList(elements.get(index));
        return list == null ? null : new PdfArray(list);
    }

    /** The number at index, or 0. */
    public float getFloatNumber(final int index) {
        return PdfObject.toFloat(elements.get(index), 0);
    }

    /** The integer at index, or -1. */
    public int getInt(final int index) {
        return PdfObject.toInt(elements.get(index), -1);
    }

    /** The name or text string at index, or null. */
    public String getString(final int index) {
        return PdfObject.toText(elements.get(index));
    }

    /** The raw bytes of the element at index (as {@link #nextBytes(boolean)}). */
    public byte[] getBytes(final int index) {
        return elementBytes(elements.get(index));
    }

    /** The reference "n g R" of the element at index, or null for a direct value. */
    public String getReference(final int index) {
        final Object o = elements.get(index);
        return o instanceof PdfObject ? ((PdfObject) o).getReference() : PdfObject.refOf(o);
    }

    /** The element at index as a loaded PDF value (for the colour-space and function readers), or null. */
    public org.apache.pdfbox.cos.COSBase getCOSObject(final int index) {
        return PdfObject.toCOS(elements.get(index));
    }

    static byte[] elementBytes(final Object o) {
        if (o instanceof COSString) {
            return ((COSString) o).getBytes();
        } else if (o instanceof byte[]) {
            return (byte[]) o;
        } else if (o instanceof PdfObject && ((PdfObject) o).getReference() != null) {
            return ((PdfObject) o).getReference().getBytes(StandardCharsets.ISO_8859_1);
        } else if (o == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(o, out);
        return out.toByteArray();
    }

    /** Writes a value in PDF syntax. */
    static void write(final Object o, final ByteArrayOutputStream out) {
        if (o instanceof COSObject) {
            text(PdfObject.refOf(o), out);
        } else if (o instanceof COSName || o instanceof PdfObject.Name) {
            final byte[] b = PdfObject.toBytes(o);
            out.write('/');
            for (final byte c : b) {
                if (c <= 32 || c >= 127 || "()<>[]{}/%#".indexOf(c) >= 0) {
                    text(String.format("#%02X", c & 255), out);
                } else {
                    out.write(c);
                }
            }
        } else if (o instanceof COSString || o instanceof byte[]) {
            final byte[] b = PdfObject.toBytes(o);
            out.write('<');
            for (final byte c : b) {
                text(String.format("%02X", c & 255), out);
            }
            out.write('>');
        } else if (o instanceof COSInteger) {
            text(Long.toString(((COSInteger) o).longValue()), out);
        } else if (o instanceof COSFloat) {
            text(new BigDecimal(Float.toString(((COSFloat) o).floatValue())).toPlainString(), out);
        } else if (o instanceof COSBoolean) {
            text(Boolean.toString(((COSBoolean) o).getValue()), out);
        } else if (o instanceof COSDictionary) {
            text("<<", out);
            for (final Map.Entry<COSName, COSBase> e : ((COSDictionary) o).entrySet()) {
                write(e.getKey(), out);
                out.write(' ');
                write(e.getValue(), out);
            }
            text(">>", out);
        } else if (o instanceof COSArray || o instanceof PdfArray) {
            out.write('[');
            for (final Object e : PdfObject.toList(o)) {
                write(e, out);
                out.write(' ');
            }
            out.write(']');
        } else if (o instanceof PdfObject) {
            final PdfObject p = (PdfObject) o;
            if (p.getReference() != null) {
                text(p.getReference(), out);
            } else {
                write(p.getCOSObject(), out);
            }
        } else if (o == null || o instanceof org.apache.pdfbox.cos.COSNull) {
            text("null", out);
        } else {
            text(String.valueOf(o), out);
        }
    }

    private static void text(final String s, final ByteArrayOutputStream out) {
        final byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
