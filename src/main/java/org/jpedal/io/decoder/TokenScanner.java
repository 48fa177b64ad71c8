package org.jpedal.io.decoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSString;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectParser;
import org.jpedal.io.ObjectReader;

/**
 * Reads the tokens and values of PDF object syntax from bytes, for {@link ObjectParser}. A
 * value reader is given the position of the key's last byte (or a blank after it), or of the
 * value's first byte, and returns the position of the value's last byte.
 */
public final class TokenScanner {

    private TokenScanner() {
    }

    /** True for PDF white-space. */
    public static boolean isWhiteSpace(final int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    /** True for a PDF delimiter. */
    public static boolean isDelimiter(final int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /** The position of the end of line that ends the comment starting at i. */
    public static int skipComment(final byte[] bytes, int i) {
        while (i < bytes.length && bytes[i] != '\n' && bytes[i] != '\r') {
            i++;
        }
        return i;
    }

    /** The length of the name starting at start (up to white-space or a delimiter). */
    public static int getKeyLength(final int start, final byte[] bytes, final int end) {
        int i = start;
        while (i < end && !isWhiteSpace(bytes[i]) && !isDelimiter(bytes[i])) {
            i++;
        }
        return i - start;
    }

    /** The first position from i that is not white-space. */
    public static int skipSpaces(final byte[] bytes, int i) {
        while (i < bytes.length && isWhiteSpace(bytes[i])) {
            i++;
        }
        return i;
    }

    /** Same as {@link #skipSpaces}: the next position that is not white-space. */
    public static int scan(final byte[] bytes, final int i) {
        return skipSpaces(bytes, i);
    }

    /** The first position from i that is neither white-space nor c. */
    public static int skipChar(final byte[] bytes, int i, final char c) {
        while (i < bytes.length && (isWhiteSpace(bytes[i]) || bytes[i] == c)) {
            i++;
        }
        return i;
    }

    /** The position after the number starting at i. */
    public static int findNumberEnd(final byte[] bytes, int i) {
        while (i < bytes.length && ((bytes[i] >= '0' && bytes[i] <= '9') || bytes[i] == '.' || bytes[i] == '-' || bytes[i] == '+')) {
            i++;
        }
        return i;
    }

    /** True when the value at i (after white-space) is the keyword null. */
    public static boolean isNullEntry(final byte[] bytes, final int i) {
        final int p = skipSpaces(bytes, i);
        return p + 3 < bytes.length && bytes[p] == 'n' && bytes[p + 1] == 'u' && bytes[p + 2] == 'l' && bytes[p + 3] == 'l'
                && (p + 4 == bytes.length || isWhiteSpace(bytes[p + 4]) || isDelimiter(bytes[p + 4]));
    }

    /**
     * Where the value after a key starts: i is the key's last byte (the value follows it), a
     * blank before the value, or the value's own opening delimiter.
     */
    public static int valueStart(final byte[] bytes, final int i) {
        final int p = isWhiteSpace(bytes[i]) || isDelimiter(bytes[i]) ? i : i + 1;
        return skipSpaces(bytes, p);
    }

    /**
     * Reads the value at pos[0] (after white-space and comments) and leaves pos[0] after it. A
     * reference "n g R" gives the object from the reader's file (or a detached reference when
     * there is none); dictionaries and arrays are read whole.
     */
    public static COSBase readValue(final byte[] b, final int[] pos, final ObjectReader reader) {
        int i = skipSpaces(b, pos[0]);
        while (i < b.length && b[i] == '%') {
            i = skipSpaces(b, skipComment(b, i));
        }
        if (i >= b.length) {
            pos[0] = i;
            return null;
        }
        final byte c = b[i];
        final COSBase value;
        if (c == '/') {
            final int len = getKeyLength(i + 1, b, b.length);
            value = COSName.getPDFName(decodeName(b, i + 1, len));
            i += len + 1;
        } else if (c == '(') {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            i = readLiteral(b, i, out);
            value = new COSString(out.toByteArray());
        } else if (c == '<' && i + 1 < b.length && b[i + 1] == '<') {
            final COSDictionary dict = new COSDictionary();
            i += 2;
            while (true) {
                i = skipSpaces(b, i);
                if (i >= b.length || b[i] == '>') {
                    i += 2;
                    break;
                }
                final int[] p = {i};
                final COSBase key = readValue(b, p, reader);
                final COSBase item = readValue(b, p, reader);
                i = p[0];
                if (key instanceof COSName && item != null) {
                    dict.setItem((COSName) key, item);
                } else if (!(key instanceof COSName)) {
                    break;
                }
            }
            value = dict;
        } else if (c == '<') {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int hi = -1;
            for (i++; i < b.length && b[i] != '>'; i++) {
                final int d = Character.digit(b[i], 16);
                if (d >= 0) {
                    if (hi < 0) {
                        hi = d;
                    } else {
                        out.write(hi * 16 + d);
                        hi = -1;
                    }
                }
            }
            if (hi >= 0) {
                out.write(hi * 16);
            }
            i++;
            value = new COSString(out.toByteArray());
        } else if (c == '[') {
            final COSArray array = new COSArray();
            i++;
            while (true) {
                i = skipSpaces(b, i);
                if (i >= b.length || b[i] == ']') {
                    i++;
                    break;
                }
                final int[] p = {i};
                final COSBase item = readValue(b, p, reader);
                if (p[0] == i) {
                    i++;
                    continue;
                }
                i = p[0];
                array.add(item == null ? COSNull.NULL : item);
            }
            value = array;
        } else {
            final int end = Math.max(i + 1, tokenEnd(b, i));
            final String token = new String(b, i, end - i, StandardCharsets.ISO_8859_1);
            i = end;
            if ("true".equals(token) || "false".equals(token)) {
                value = COSBoolean.getBoolean("true".equals(token));
            } else if ("null".equals(token)) {
                value = COSNull.NULL;
            } else if (token.indexOf('.') < 0 && isInteger(token)) {
                final int[] ref = readRefTail(b, end);
                if (ref != null) {
                    i = ref[1];
                    final int number = Integer.parseInt(token);
                    final COSObject object = reader == null ? null : reader.getObject(number, ref[0]);
                    value = object != null ? object : new COSObject(null, new COSObjectKey(number, ref[0]));
                } else {
                    value = COSInteger.get(Long.parseLong(token));
                }
            } else {
                COSBase number;
                try {
                    number = new COSFloat(token);
                } catch (final java.io.IOException | NumberFormatException e) {
                    number = COSNull.NULL;
                }
                value = number;
            }
        }
        pos[0] = i;
        return value;
    }

    /** Reads a literal string at i into out; returns the position after its closing bracket. */
    private static int readLiteral(final byte[] b, int i, final ByteArrayOutputStream out) {
        int depth = 0;
        for (; i < b.length; i++) {
            final int c = b[i] & 255;
            if (c == '\\' && i + 1 < b.length) {
                final int e = b[++i] & 255;
                if (e >= '0' && e <= '7') {
                    int v = e - '0';
                    for (int n = 0; n < 2 && i + 1 < b.length && b[i + 1] >= '0' && b[i + 1] <= '7'; n++) {
                        v = v * 8 + b[++i] - '0';
                    }
                    out.write(v);
                } else if (e == '\r') {
                    if (i + 1 < b.length && b[i + 1] == '\n') {
                        i++;
                    }
                } else if (e != '\n') {
                    out.write("nrtbf".indexOf(e) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(e)) : e);
                }
            } else if (c == '(') {
                if (depth++ > 0) {
                    out.write(c);
                }
            } else if (c == ')') {
                if (--depth == 0) {
                    return i + 1;
                }
                out.write(c);
            } else {
                out.write(c);
            }
        }
        return i;
    }

    private static int tokenEnd(final byte[] b, int i) {
        while (i < b.length && !isWhiteSpace(b[i]) && !isDelimiter(b[i])) {
            i++;
        }
        return i;
    }

    private static boolean isInteger(final String s) {
        int i = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
        if (i == s.length() || s.length() > 10) {
            return false;
        }
        for (; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** After a first integer: "g R" gives {g, position after R}; anything else null. */
    private static int[] readRefTail(final byte[] b, final int from) {
        final int g = skipSpaces(b, from);
        final int gEnd = tokenEnd(b, g);
        if (gEnd == g || !isInteger(new String(b, g, gEnd - g, StandardCharsets.ISO_8859_1)) || b[g] == '-') {
            return null;
        }
        final int r = skipSpaces(b, gEnd);
        if (r < b.length && b[r] == 'R' && (r + 1 == b.length || isWhiteSpace(b[r + 1]) || isDelimiter(b[r + 1]))) {
            return new int[]{Integer.parseInt(new String(b, g, gEnd - g, StandardCharsets.ISO_8859_1)), r + 1};
        }
        return null;
    }

    /** A name's bytes with #xx escapes decoded, as ISO-8859-1 text. */
    public static String decodeName(final byte[] b, final int start, final int len) {
        final StringBuilder s = new StringBuilder(len);
        for (int i = start; i < start + len; i++) {
            if (b[i] == '#' && i + 2 < start + len && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                s.append((char) (Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16)));
                i += 2;
            } else {
                s.append((char) (b[i] & 255));
            }
        }
        return s.toString();
    }

    /** A loaded value as an object: a dictionary or reference wrapped, read under key. */
    public static PdfObject toObject(final COSBase value, final int key) {
        PdfObject child = PdfObject.toObject(value, key);
        if (child == null && value instanceof COSObject) {
            // A reference with no file behind it stays unread until a reader resolves it.
            child = new PdfObject(PdfObject.refOf(value));
            child.setIndirect(true);
            child.setObjectType(key);
        }
        return child;
    }

    /** Reads a dictionary or stream (given directly or by reference) and sets it under key. */
    public static int readNameStringValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        return readDictionaryAt(pdfObject, valueStart(bytes, i), bytes, key, reader);
    }

    /** Reads a dictionary of named objects (Font, XObject...) and sets it under key. */
    public static int readKeyArray(final PdfObject pdfObject, final int i, final byte[] bytes, final ObjectReader reader, final int key, final boolean namedEntries) {
        return readDictionaryAt(pdfObject, valueStart(bytes, i), bytes, key, reader);
    }

    /**
     * Reads a dictionary value (Resources, Group...) and sets it under key; in nested (inline
     * image) mode a name given instead is kept as a name.
     */
    public static int readTextValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final boolean nested) {
        final int start = valueStart(bytes, i);
        if (nested && start < bytes.length && bytes[start] == '/') {
            final int len = getKeyLength(start + 1, bytes, bytes.length);
            pdfObject.setName(key, decodeName(bytes, start + 1, len).getBytes(StandardCharsets.ISO_8859_1));
            return start + len;
        }
        return readDictionaryAt(pdfObject, start, bytes, key, null);
    }

    /** Reads a dictionary (or a reference to one) at i and sets it under key. */
    public static int readDictionaryValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        return readDictionaryAt(pdfObject, valueStart(bytes, i), bytes, key, reader);
    }

    private static int readDictionaryAt(final PdfObject pdfObject, final int start, final byte[] bytes, final int key, final ObjectReader reader) {
        final int[] pos = {start};
        final COSBase value = readValue(bytes, pos, reader);
        final PdfObject child = toObject(value, key);
        if (child != null) {
            pdfObject.setDictionary(key, child);
        } else if (value != null && !(value instanceof COSNull)) {
            pdfObject.setValue(key, value);
        }
        return pos[0] - 1;
    }

    /** Reads a text string (literal, hex, or by reference) and sets its raw bytes under key. */
    public static int readStringValue(final PdfObject pdfObject, final int i, final byte[] bytes, final int key, final ObjectReader reader) {
        final int[] pos = {valueStart(bytes, i)};
        COSBase value = readValue(bytes, pos, reader);
        if (value instanceof COSObject) {
            value = ((COSObject) value).getObject();
        }
        if (value instanceof COSString) {
            pdfObject.setTextBytes(key, ((COSString) value).getBytes());
        }
        return pos[0] - 1;
    }

    /** Parses a whole object (its dictionary and any stream) from bytes under the reference id. */
    public static void parseObject(final PdfObject pdfObject, final String id, final int i, final byte[] bytes, final int limit, final ObjectReader reader) {
        if (id != null) {
            pdfObject.setRef(id);
        }
        final ObjectParser parser = new ObjectParser(reader);
        if (limit > 0) {
            parser.setLimit(limit);
        }
        parser.parseContent(pdfObject, i, bytes);
    }
}
