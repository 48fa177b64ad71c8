package org.jpedal.i.f;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.jpedal.io.ObjectReader;

/**
 * A PDF dictionary (or stream) whose entries are read by the integer keys that
 * {@link TagResolver#mapTagCode} gives their names. An object is backed by a dictionary that
 * the PDF reader loaded, by values that the object parser or the code set under a key, or both;
 * a value set under a key hides the dictionary's entry. Name values are read as the same keys.
 */
public class PdfObject {

    /** Status: parsed. */
    public static final int PARSED = 0;
    /** Status: an unread reference. */
    public static final int UNRESOLVED_REF = 1;
    /** Status: raw bytes held, not parsed yet. */
    public static final int UNRESOLVED_DATA = 2;

    private String ref;
    private COSBase base;
    private Map<Integer, Object> values;
    private Map<Integer, COSName> index;
    private int indexedSize;

    private byte[] decodedStream, rawStream, unresolvedData;
    private int status, objectType = -1, pageNumber = -1;
    private boolean indirect, fullyResolved = true, pending;

    /** A name value: its bytes (may be null) and its key. */
    static final class Name {
        final byte[] bytes;
        final int id;

        Name(final byte[] bytes, final int id) {
            this.bytes = bytes;
            this.id = id;
        }
    }

    /** An empty object with no reference. */
    public PdfObject() {
    }

    /**
     * An object known by its reference, "n g R"; it is read when a reader resolves it. A value
     * that is not a reference (a dictionary given as bytes) is kept as data to parse.
     */
    public PdfObject(final String ref) {
        if (ref != null && !ref.isEmpty() && !ref.trim().endsWith("R")) {
            unresolvedData = ref.getBytes(StandardCharsets.ISO_8859_1);
        } else {
            this.ref = ref;
        }
        status = ref == null ? PARSED : unresolvedData != null ? UNRESOLVED_DATA : UNRESOLVED_REF;
    }

    /** An object over a loaded dictionary or stream (or a reference to one). */
    public PdfObject(final String ref, final COSBase base) {
        this.ref = ref;
        this.base = base;
    }

    // ---- backing dictionary ----

    /**
     * The loaded dictionary or stream under this object, or null. For the reader classes; the
     * rest of the code uses the keyed getters.
     */
    public final COSDictionary getCOSObject() {
        COSBase b = base;
        if (b instanceof COSObject) {
            b = ((COSObject) b).getObject();
        }
        return b instanceof COSDictionary ? (COSDictionary) b : null;
    }

    /** Sets the loaded dictionary or stream under this object. */
    public final void setCOSObject(final COSBase base) {
        this.base = base;
        this.index = null;
        status = PARSED;
    }

    /** True when the object holds a stream (loaded or parsed from bytes). */
    public final boolean hasStream() {
        return getCOSObject() instanceof COSStream || rawStream != null || decodedStream != null;
    }

    private COSName nameFor(final int key) {
        final COSDictionary dict = getCOSObject();
        if (dict == null) {
            return null;
        }
        if (index == null || indexedSize != dict.size()) {
            indexedSize = dict.size();
            final Map<Integer, COSName> map = new HashMap<>();
            for (final COSName name : dict.keySet()) {
                final byte[] b = nameBytes(name);
                map.put(TagResolver.mapTagCode(0, b.length, b), name);
            }
            index = map;
        }
        return index.get(key);
    }

    static byte[] nameBytes(final COSName name) {
        return name.getName().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The value under key: a value set on this object, else the dictionary's (unresolved). */
    final Object raw(final int key) {
        if (values != null && values.containsKey(key)) {
            return values.get(key);
        }
        final COSName name = nameFor(key);
        return name == null ? null : getCOSObject().getItem(name);
    }

    static Object deref(final Object o) {
        if (o instanceof COSObject) {
            final COSBase b = ((COSObject) o).getObject();
            return b instanceof COSNull ? null : b;
        }
        return o instanceof COSNull ? null : o;
    }

    /** The reference "n g R" of a loaded reference, or null for any other value. */
    public static String refOf(final Object o) {
        if (o instanceof COSObject) {
            final COSObject c = (COSObject) o;
            return c.getObjectNumber() + " " + c.getGenerationNumber() + " R";
        }
        return null;
    }

    /** Sets a value under key; null hides any entry of the dictionary. */
    public final void setValue(final int key, final Object value) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(key, value);
    }

    /**
     * The value under key as plain data: a name or string as text, a boolean, an Integer or
     * Float, a dictionary as a PdfObject, an array as a PdfArray; null when absent.
     */
    public final Object getValue(final int key) {
        final Object o = deref(raw(key));
        if (o instanceof COSName || o instanceof Name || o instanceof COSString || o instanceof byte[]) {
            return toText(o);
        } else if (o instanceof COSBoolean) {
            return ((COSBoolean) o).getValue();
        } else if (o instanceof org.apache.pdfbox.cos.COSInteger) {
            return ((COSNumber) o).intValue();
        } else if (o instanceof COSNumber) {
            return ((COSNumber) o).floatValue();
        } else if (o instanceof COSDictionary) {
            return getDictionary(key);
        } else if (o instanceof COSArray) {
            return getArray(key);
        }
        return o;
    }

    /** True when the object has a value under key. */
    public final boolean containsKey(final int key) {
        return deref(raw(key)) != null;
    }

    // ---- conversions shared with PdfArray ----

    static int toInt(final Object v, final int def) {
        final Object o = deref(v);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        } else if (o instanceof COSNumber) {
            return ((COSNumber) o).intValue();
        } else if (o instanceof Name) {
            return ((Name) o).id;
        } else if (o instanceof COSName) {
            return nameId((COSName) o);
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        return def;
    }

    static float toFloat(final Object v, final float def) {
        final Object o = deref(v);
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        } else if (o instanceof COSNumber) {
            return ((COSNumber) o).floatValue();
        }
        return def;
    }

    /** The name key of a PDF name, as the dictionaries' own names are keyed. */
    public static int key(final String name) {
        final byte[] b = name.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return TagResolver.mapTagCode(0, b.length, b);
    }

    static int nameId(final COSName name) {
        final byte[] b = nameBytes(name);
        return TagResolver.mapTagCode(0, b.length, b);
    }

    static int toNameId(final Object v) {
        final Object o = deref(v);
        if (o instanceof COSName) {
            return nameId((COSName) o);
        } else if (o instanceof Name) {
            return ((Name) o).id;
        } else if (o instanceof Integer) {
            return (Integer) o;
        }
        return -1;
    }

    static byte[] toBytes(final Object v) {
        final Object o = deref(v);
        if (o instanceof COSString) {
            return ((COSString) o).getBytes();
        } else if (o instanceof byte[]) {
            return (byte[]) o;
        } else if (o instanceof COSName) {
            return nameBytes((COSName) o);
        } else if (o instanceof Name) {
            return ((Name) o).bytes;
        } else if (o instanceof String) {
            return ((String) o).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static String toText(final Object v) {
        final Object o = deref(v);
        if (o instanceof COSString) {
            return ((COSString) o).getString();
        } else if (o instanceof byte[]) {
            return new COSString((byte[]) o).getString();
        } else if (o instanceof COSName) {
            return ((COSName) o).getName();
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Name) {
            final byte[] b = ((Name) o).bytes;
            return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** The elements of an array value, unresolved, or null. */
    static List<Object> toList(final Object v) {
        final Object o = deref(v);
        if (o instanceof COSArray) {
            final COSArray a = (COSArray) o;
            final List<Object> list = new ArrayList<>(a.size());
            for (int i = 0; i < a.size(); i++) {
                list.add(a.get(i));
            }
            return list;
        } else if (o instanceof PdfArray) {
            return ((PdfArray) o).elements();
        } else if (o instanceof float[] || o instanceof double[] || o instanceof int[] || o instanceof boolean[]) {
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                list.add(Array.get(o, i));
            }
            return list;
        }
        return null;
    }

    /**
     * A dictionary value (direct or by reference) as an object of the given kind, or null for
     * any other value.
     */
    public static PdfObject toObject(final Object v, final int type) {
        if (v instanceof PdfObject) {
            return (PdfObject) v;
        }
        final Object o = deref(v);
        if (o instanceof COSDictionary) {
            final PdfObject child = new PdfObject(refOf(v), v instanceof COSObject ? (COSBase) v : (COSBase) o);
            child.indirect = v instanceof COSObject;
            child.objectType = type;
            return child;
        }
        return null;
    }

    // ---- getters ----

    /** The dictionary under key (read on demand), or null. */
    public PdfObject getDictionary(final int key) {
        final Object v = raw(key);
        if (v instanceof PdfObject || v == null) {
            return (PdfObject) v;
        }
        final PdfObject child = toObject(v, key);
        if (child != null) {
            setValue(key, child);
        }
        return child;
    }

    /** Same as {@link #getDictionary(int)}. */
    public final PdfObject getDict(final int key) {
        return getDictionary(key);
    }

    /** The integer under key, or -1. */
    public int getInt(final int key) {
        return toInt(raw(key), -1);
    }

    /** Same as {@link #getInt(int)}. */
    public final int getIntValue(final int key) {
        return getInt(key);
    }

    /** The number under key, or 0. */
    public final float getFloatNumber(final int key) {
        return toFloat(raw(key), 0);
    }

    /** The boolean under key, or false. */
    public final boolean getBoolean(final int key) {
        final Object o = deref(raw(key));
        if (o instanceof COSBoolean) {
            return ((COSBoolean) o).getValue();
        }
        return o instanceof Boolean && (Boolean) o;
    }

    /** The key of the name under key (as TagResolver gives it), or -1. */
    public final int getNameConstant(final int key) {
        return toNameId(raw(key));
    }

    /** Same as {@link #getNameConstant(int)}. */
    public final int getNameId(final int key) {
        return getNameConstant(key);
    }

    /** Same as {@link #getNameConstant(int)}. */
    public final int getNameValue(final int key) {
        return getNameConstant(key);
    }

    /** The name (or text) under key as a String, or null. */
    public String getName(final int key) {
        return toText(raw(key));
    }

    /** The text string under key (PDFDocEncoding or UTF-16 decoded), or null. */
    public final String getString(final int key) {
        return toText(raw(key));
    }

    /** Same as {@link #getString(int)}. */
    public final String getTextStreamValue(final int key) {
        return getString(key);
    }

    /** The raw bytes of the string (or name) under key, or null. */
    public final byte[] getTextStreamBytes(final int key) {
        return toBytes(raw(key));
    }

    /** The array under key; an empty array when there is none. */
    public final PdfArray getArray(final int key) {
        final Object v = raw(key);
        if (v instanceof PdfArray) {
            return (PdfArray) v;
        }
        final List<Object> list = toList(v);
        final PdfArray array = new PdfArray(list == null ? new ArrayList<>() : list);
        if (list != null) {
            setValue(key, array);
        }
        return array;
    }

    /** The numbers of the array under key, or null. */
    public final float[] getFloatArray(final int key) {
        final Object v = deref(raw(key));
        if (v instanceof float[]) {
            return (float[]) v;
        }
        final List<Object> list = toList(v);
        if (list == null) {
            return null;
        }
        final float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = toFloat(list.get(i), 0);
        }
        return out;
    }

    /** The numbers of the array under key as doubles, or null. */
    public final double[] getDoubleArray(final int key) {
        final Object v = deref(raw(key));
        if (v instanceof double[]) {
            return (double[]) v;
        }
        final List<Object> list = toList(v);
        if (list == null) {
            return null;
        }
        final double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) {
            final Object o = deref(list.get(i));
            out[i] = o instanceof COSNumber ? ((COSNumber) o).floatValue() : o instanceof Number ? ((Number) o).doubleValue() : 0;
        }
        return out;
    }

    /** The integers of the array under key, or null. */
    public final int[] getIntArray(final int key) {
        final Object v = deref(raw(key));
        if (v instanceof int[]) {
            return (int[]) v;
        }
        final List<Object> list = toList(v);
        if (list == null) {
            return null;
        }
        final int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = toInt(list.get(i), 0);
        }
        return out;
    }

    /** The booleans of the array under key, or null. */
    public final boolean[] getBooleanArray(final int key) {
        final Object v = deref(raw(key));
        if (v instanceof boolean[]) {
            return (boolean[]) v;
        }
        final List<Object> list = toList(v);
        if (list == null) {
            return null;
        }
        final boolean[] out = new boolean[list.size()];
        for (int i = 0; i < out.length; i++) {
            final Object o = deref(list.get(i));
            out[i] = o instanceof COSBoolean ? ((COSBoolean) o).getValue() : Boolean.TRUE.equals(o);
        }
        return out;
    }

    /**
     * Iterates the entries of this dictionary: each key's name, and its value as raw PDF bytes
     * ("n g R" for a reference).
     */
    public final KeyPairIterator getKeyIterator() {
        final COSDictionary dict = getCOSObject();
        if (dict == null) {
            return new KeyPairIterator(null, null);
        }
        final byte[][] keys = new byte[dict.size()][];
        final byte[][] vals = new byte[dict.size()][];
        int i = 0;
        for (final Map.Entry<COSName, COSBase> e : dict.entrySet()) {
            keys[i] = nameBytes(e.getKey());
            vals[i++] = PdfArray.elementBytes(e.getValue());
        }
        return new KeyPairIterator(keys, vals);
    }

    // ---- streams ----

    /** The decoded stream bytes set on this object, or null. */
    public final byte[] getDecodedStream() {
        return decodedStream;
    }

    /** Keeps the decoded stream bytes. */
    public final void setDecodedStream(final byte[] data) {
        decodedStream = data;
    }

    /** Raw (still encoded) stream bytes that the parser found after the dictionary, or null. */
    public final byte[] getStream() {
        return rawStream;
    }

    /** Sets raw (still encoded) stream bytes. */
    public final void setStream(final byte[] data) {
        rawStream = data;
    }

    /**
     * The decoded stream: the bytes set on this object, else the loaded stream decoded through
     * its filters (and kept), or null.
     */
    public final byte[] getBytes() {
        COSDictionary dict = getCOSObject();
        if (decodedStream == null && !(dict instanceof COSStream) && rawStream != null) {
            // Parsed bytes: a stream carrying this object's Filter and DecodeParms.
            final COSStream stream = new COSStream();
            final COSBase filter = toCOS(raw(1011108731)), parms = toCOS(raw(1888135062));
            if (filter != null) {
                stream.setItem(COSName.FILTER, filter);
            }
            if (parms != null) {
                stream.setItem(COSName.DECODE_PARMS, parms);
            }
            try (java.io.OutputStream out = stream.createRawOutputStream()) {
                out.write(rawStream);
            } catch (final java.io.IOException e) {
                org.jpedal.utils.LogWriter.writeLog(e);
            }
            dict = stream;
        }
        if (decodedStream == null && dict instanceof COSStream) {
            try (java.io.InputStream in = ((COSStream) dict).createInputStream()) {
                decodedStream = in.readAllBytes();
            } catch (final java.io.IOException e) {
                org.jpedal.utils.LogWriter.writeLog(e);
            }
        }
        return decodedStream;
    }

    /** A value as a loaded value (for values the parser set), or null. */
    static COSBase toCOS(final Object v) {
        final Object o = deref(v);
        if (o instanceof COSBase) {
            return (COSBase) o;
        } else if (o instanceof Name && ((Name) o).bytes != null) {
            return COSName.getPDFName(new String(((Name) o).bytes, StandardCharsets.ISO_8859_1));
        } else if (o instanceof PdfObject) {
            return ((PdfObject) o).getCOSObject();
        } else if (o instanceof PdfArray) {
            final COSArray array = new COSArray();
            for (final Object e : ((PdfArray) o).elements()) {
                final COSBase c = toCOS(e);
                array.add(c == null ? COSNull.NULL : c);
            }
            return array;
        } else if (o instanceof Integer) {
            return org.apache.pdfbox.cos.COSInteger.get((Integer) o);
        } else if (o instanceof Boolean) {
            return COSBoolean.getBoolean((Boolean) o);
        } else if (o instanceof byte[]) {
            return new COSString((byte[]) o);
        }
        return null;
    }

    /** The decoded JBIG2Globals stream of the DecodeParms, or null. */
    public final byte[] getJBIG2Globals() {
        final PdfObject parms = getDictionary(1888135062); // DecodeParms
        final PdfObject globals = parms == null ? null : parms.getDictionary(1314558361); // JBIG2Globals
        return globals == null ? null : globals.getBytes();
    }

    /**
     * The key under which the reader caches this object's decoded stream: its reference, or
     * null for a direct object.
     */
    public final String getCacheName(final ObjectReader reader) {
        return reader == null ? null : ref;
    }

    /**
     * The path of this object's data saved in cacheDir (named after its reference), or null
     * when no such file exists.
     */
    public final String getCachedPath(final String cacheDir) {
        if (cacheDir == null || ref == null) {
            return null;
        }
        final File f = new File(cacheDir, ref.replace(' ', '_'));
        return f.exists() ? f.getAbsolutePath() : null;
    }

    // ---- reference and state ----

    /** The reference "n g R", or null for a direct object. */
    public final String getReference() {
        return ref;
    }

    /** Same as {@link #getReference()}. */
    public final String getObjectReference() {
        return ref;
    }

    /** Same as {@link #getReference()}. */
    public final String getObjectRefID() {
        return ref;
    }

    /** Same as {@link #getReference()}. */
    public final String getRefString() {
        return ref;
    }

    /** Same as {@link #getReference()}. */
    public final String getObjectRef() {
        return ref;
    }

    /** Sets the reference. */
    public final void setRef(final String ref) {
        this.ref = ref;
    }

    /** The kind of object: the key it was read under or given at creation, or -1. */
    public int getObjectType() {
        return objectType;
    }

    /** Sets the kind of object. */
    public final void setObjectType(final int type) {
        objectType = type;
    }

    /** 0 parsed, 1 an unread reference, 2 raw bytes waiting to be parsed. */
    public final int getStatus() {
        return status;
    }

    /** Sets the status. */
    public final void setStatus(final int status) {
        this.status = status;
    }

    /** The raw bytes waiting to be parsed, or null. */
    public final byte[] getUnresolvedData() {
        return unresolvedData;
    }

    /** Keeps raw bytes to parse later, with the kind of object they give. */
    public final void setUnresolvedData(final byte[] data, final int type) {
        unresolvedData = data;
        objectType = type;
    }

    /** Marks the object as read through a reference. */
    public final void setIndirect(final boolean indirect) {
        this.indirect = indirect;
    }

    /** Sets whether every reference was read. */
    public final void setFullyResolved(final boolean resolved) {
        fullyResolved = resolved;
    }

    /** Sets whether the object waits to be read. */
    public final void setPending(final boolean pending) {
        this.pending = pending;
    }

    /** False: dictionary-typed values are read as dictionaries, never as name strings. */
    public boolean isTextAsName() {
        return false;
    }

    /** False: the parser looks for a stream after every dictionary. */
    public boolean ignoreEndCheck() {
        return false;
    }

    /** The page (1-based) the object belongs to, or -1. */
    public final int getPageNumber() {
        return pageNumber;
    }

    /** Sets the page (1-based) the object belongs to. */
    public final void setPageNumber(final int page) {
        pageNumber = page;
    }

    // ---- setters ----

    /** Sets (or with null removes) the dictionary under key. */
    public final void setDictionary(final int key, final PdfObject value) {
        setValue(key, value);
    }

    /** Sets an integer. */
    public final void setIntNumber(final int key, final int value) {
        setValue(key, value);
    }

    /** Sets a number. */
    public final void setFloatNumber(final int key, final float value) {
        setValue(key, value);
    }

    /** Sets a boolean. */
    public final void setBoolean(final int key, final boolean value) {
        setValue(key, value);
    }

    /** Sets a name by its key alone. */
    public final void setConstant(final int key, final int nameId) {
        setValue(key, new Name(null, nameId));
    }

    /** Sets a name from its bytes (without the slash); its key comes from TagResolver. */
    public final void setName(final int key, final byte[] name) {
        setValue(key, new Name(name, TagResolver.mapTagCode(0, name.length, name)));
    }

    /** Sets a text string from its raw (undecoded) bytes. */
    public final void setTextBytes(final int key, final byte[] value) {
        setValue(key, value);
    }

    /** Sets an integer array. */
    public final void setIntArray(final int key, final int[] value) {
        setValue(key, value);
    }

    /** Sets a number array. */
    public final void setFloatArray(final int key, final float[] value) {
        setValue(key, value);
    }

    /** Sets a number array of doubles. */
    public final void setDoubleArray(final int key, final double[] value) {
        setValue(key, value);
    }

    /** Sets a boolean array. */
    public final void setBooleanArray(final int key, final boolean[] value) {
        setValue(key, value);
    }

    /** Sets an array of mixed values. */
    public final void setArray(final int key, final PdfArray value) {
        setValue(key, value);
    }

    @Override
    public String toString() {
        final COSDictionary dict = getCOSObject();
        return (ref == null ? "" : ref + ' ') + (dict != null ? dict.toString() : String.valueOf(values));
    }
}
