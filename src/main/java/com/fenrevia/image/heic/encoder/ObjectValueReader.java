package com.fenrevia.image.heic.encoder;

import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;
import org.jpedal.io.decoder.TokenScanner;

/**
 * Reads single values of PDF object syntax after a key and sets them on the object, for the
 * object parser. Each reader returns the position of the value's last byte.
 */
public final class ObjectValueReader {

    private ObjectValueReader() {
    }

    private static COSBase read(final byte[] bytes, final int[] pos, final ObjectReader reader, final boolean resolve) {
        COSBase value = TokenScanner.readValue(bytes, pos, reader);
        if (resolve && value instanceof COSObject) {
            value = ((COSObject) value).getObject();
        }
        return value;
    }

    /** Reads a name kept as a constant (Type, Subtype, BaseEncoding) and sets it under key. */
    public static int readNumberValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        return readNameValue(pdfObject, i, bytes, key, reader);
    }

    /** Reads a reference (Parent) and sets it, unread, under key. */
    public static int readSimpleValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key) {
        final int[] pos = {TokenScanner.valueStart(bytes, i)};
        final COSBase value = TokenScanner.readValue(bytes, pos, null);
        final PdfObject child = TokenScanner.toObject(value, key);
        if (child != null) {
            pdfObject.setDictionary(key, child);
        }
        return pos[0] - 1;
    }

    /** Reads an integer (Width, Length, Count...), given directly or by reference. */
    public static int readNamedDictionary(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        final int[] pos = {TokenScanner.skipSpaces(bytes, i)};
        final COSBase value = read(bytes, pos, reader, true);
        if (value instanceof COSNumber) {
            pdfObject.setIntNumber(key, ((COSNumber) value).intValue());
        }
        return pos[0] - 1;
    }

    /** Reads a real number (XStep, LW, Ascent...), given directly or by reference. */
    public static int readFloatArray(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        final int[] pos = {TokenScanner.valueStart(bytes, i)};
        final COSBase value = read(bytes, pos, reader, true);
        if (value instanceof COSNumber) {
            pdfObject.setFloatNumber(key, ((COSNumber) value).floatValue());
        }
        return pos[0] - 1;
    }

    /** Reads a name (kept with its text) and sets it under key. */
    public static int readNameValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        final int[] pos = {TokenScanner.valueStart(bytes, i)};
        final COSBase value = read(bytes, pos, reader, true);
        if (value instanceof COSName) {
            pdfObject.setName(key, ((COSName) value).getName().getBytes(StandardCharsets.ISO_8859_1));
        } else if (value != null && !(value instanceof COSNull)) {
            pdfObject.setValue(key, value);
        }
        return pos[0] - 1;
    }

    /** Reads a value of any kind and keeps it as it is under key. */
    public static int readMixedValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        final int[] pos = {TokenScanner.valueStart(bytes, i)};
        store(pdfObject, key, TokenScanner.readValue(bytes, pos, reader));
        return pos[0] - 1;
    }

    /** Reads an array of any kind of elements and keeps it under key. */
    public static int readArrayValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        return readMixedValue(pdfObject, i, bytes, key, reader);
    }

    /** Reads a reference or number at i and keeps it under key. */
    public static int readObjectValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        final int[] pos = {TokenScanner.skipSpaces(bytes, i)};
        store(pdfObject, key, TokenScanner.readValue(bytes, pos, reader));
        return pos[0] - 1;
    }

    private static void store(final PdfObject pdfObject, final int key, final COSBase value) {
        final PdfObject child = TokenScanner.toObject(value, key);
        if (child != null) {
            pdfObject.setDictionary(key, child);
        } else if (value instanceof COSBoolean) {
            pdfObject.setBoolean(key, ((COSBoolean) value).getValue());
        } else if (value != null && !(value instanceof COSNull) && !(value instanceof COSObject)) {
            pdfObject.setValue(key, value);
        }
    }

    /**
     * After the dictionary (end is its last byte): when the keyword stream follows, keeps the
     * stream's raw bytes on the object (Length bytes when given, else up to endstream).
     */
    public static void checkObjectEnd(final PdfObject pdfObject, final int end, final byte[] bytes, final int length, final ObjectReader reader) {
        int p = TokenScanner.skipSpaces(bytes, end + 1);
        if (p + 6 > length || !"stream".equals(new String(bytes, p, 6, StandardCharsets.ISO_8859_1))) {
            return;
        }
        p += 6;
        if (p < length && bytes[p] == '\r') {
            p++;
        }
        if (p < length && bytes[p] == '\n') {
            p++;
        }
        int stop = -1;
        final int declared = pdfObject.getInt(1043816557); // Length
        if (declared >= 0 && p + declared <= length) {
            stop = p + declared;
        } else {
            for (int k = p; k + 9 <= length; k++) {
                if (bytes[k] == 'e' && "endstream".equals(new String(bytes, k, 9, StandardCharsets.ISO_8859_1))) {
                    stop = k;
                    break;
                }
            }
            while (stop > p && (bytes[stop - 1] == '\n' || bytes[stop - 1] == '\r')) {
                stop--;
            }
        }
        if (stop >= p) {
            final byte[] data = new byte[stop - p];
            System.arraycopy(bytes, p, data, 0, data.length);
            pdfObject.setStream(data);
        }
    }

    /**
     * Reads the parts of a form XObject that are still references (its Resources, Group and
     * other dictionaries), so that the form can be drawn without going back to the file.
     */
    public static void validateObject(final PdfObject pdfObject, final ObjectReader reader) {
        for (final int key : new int[]{2004251818, 1111442775}) { // Resources, Group
            final PdfObject child = pdfObject.getDictionary(key);
            if (child != null && child.getCOSObject() == null && child.getStatus() != PdfObject.PARSED && reader != null) {
                reader.readObject(child);
            }
        }
    }
}
