/*
 * Parses the body of an object written in PDF syntax from a byte array into a PdfObject.
 * parseContent walks the bytes and tracks dictionary depth. It maps each /Key to a numeric key
 * code and a value type through TagResolver, then hands the value to a reader or array decoder
 * chosen by that type; each one returns the position where it stopped. loadObject resolves an
 * object from its reference string or pending data, fetching referenced bytes through the
 * ObjectReader and recursing before parsing. parseStream resolves pending data through
 * TokenScanner.parseObject, and parseObjectHeader handles data that begins with an "N G obj"
 * header.
 */
package org.jpedal.io;

import java.io.Serializable;

import com.fenrevia.image.heic.encoder.ObjectValueReader;
import org.jpedal.io.cache.ObjectCache;
import org.jpedal.io.decoder.ArrayDecoder;
import org.jpedal.io.decoder.DictionaryArrayDecoder;
import org.jpedal.io.decoder.MixedArrayDecoder;
import org.jpedal.io.decoder.NameArrayDecoder;
import org.jpedal.io.decoder.NumberArrayDecoder;
import org.jpedal.io.decoder.ObjectArrayDecoder;
import org.jpedal.io.decoder.StringArrayDecoder;
import org.jpedal.io.decoder.TokenScanner;
import org.jpedal.io.decoder.TypedArrayDecoder;
import org.jpedal.i.f.TagResolver;
import org.jpedal.i.f.PdfObject;
import org.jpedal.utils.ArrayUtils;
import org.jpedal.utils.ByteUtils;

/**
 * parse contents of pdf object and any stream
 */
public class ObjectParser implements Serializable {
    /**
     * Passed to every value reader and array decoder so they can resolve indirect values. The
     * constructor also takes the cache from it.
     */
    protected ObjectReader reader;
    protected ObjectCache cache;

    static final byte[] END_OBJ_MARKER = {'e', 'n', 'd', 'o', 'b', 'j'};

    public static boolean debugFlag;
    public static String text = "";

    /**
     * When true, parseContent starts at depth 1, as if the opening << had already been consumed,
     * and remaps a few key codes before looking up their value types.
     */
    boolean nestedMode;

    public ObjectParser(final ObjectReader reader) {

        this.reader = reader;
        cache = reader.getCache();
    }

    /**
     * -1 means unset. The first parseContent call on an instance fixes it to that call's array
     * length, so later calls on the same instance stop there unless setLimit changes it.
     */
    private int limit = -1;

    /**
     * Returns the index where parsing stopped: the second '>' of the pair that brought depth to 0,
     * the start of an "endo" or "stream" keyword, or the end or limit of the data. Example: for
     * "<< /A 1 >>" from 0, depth becomes 1 at index 0, /A is read, and index 9 is returned.
     */
    public final int parseContent(final PdfObject pdfObject,
                                  int i, final byte[] bytes) {

        if (limit == -1) {
            limit = bytes.length;
        }

        int key, keyLen, objectType, valueType, endChar;

        final int endPoint = bytes.length;
        int startKeyPosition;

        // Depth counts open << pairs, so the single >> that closes a dictionary already entered in
        // nestedMode ends the loop.
        int depth = 0;
        if (nestedMode) //already inside the dictionary
        {
            depth = 1;
        }

        while (true) {

            //skip comments
            if (i < endPoint && bytes[i] == '%') {
                // Comments are skipped before the bounds checks, so a comment running to the end
                // of the data still ends the loop cleanly.
                i = TokenScanner.skipComment(bytes, i);
            }

            if (i >= endPoint) {
                break;
            }
            if ((limit != -1) && (i >= limit)) // limit the amount of content parsed..
            {
                break;
            }
            // Stops at the start of endobj (only four letters are compared) or at the stream
            // keyword, so stream data is never parsed as dictionary entries.
            if (bytes[i] == 'e' && bytes[i + 1] == 'n' && bytes[i + 2] == 'd' && bytes[i + 3] == 'o'
                    || bytes[i] == 's' && bytes[i + 1] == 't' && bytes[i + 2] == 'r' && bytes[i + 3] == 'e' && bytes[i + 4] == 'a' && bytes[i + 5] == 'm') {
                break;
            }
            // Only the first '<' is consumed here; the i++ at the loop's end steps past the second
            // one.
            if (bytes[i] == '<' && bytes[i + 1] == '<') {
                i++;
                depth++;
            } else if (bytes[i] == '>' && (i + 1 != endPoint) && bytes[i + 1] == '>') {
                i++;
                depth--;
                if (depth == 0) {
                    break;
                }
            } else if (bytes[i] == '/') {

                i++;

                //allow for // and / entries in some pdfs
                if (bytes[i] != '/' && bytes[i] != ' ') {

                    //get key
                    keyLen = TokenScanner.getKeyLength(i, bytes, endPoint);
                    startKeyPosition = i;
                    i += keyLen;
                    objectType = pdfObject.getObjectType();
                    // The key code is computed from the raw key bytes. i now points just past the
                    // key.
                    key = TagResolver.mapTagCode(startKeyPosition, keyLen, bytes);

                    // Inside nested dictionaries these five codes are replaced before getTagType,
                    // so the same key name gets a different code and type there.
                    if (nestedMode) {
                        switch (key) {
                            case 23:
                                key = 1568372915;
                                break;
                            case 25:
                                key = 895578984;
                                break;
                            case 28:
                                key = 1043816557;
                                break;
                            case 2234130:
                                key = 1785221209;
                                break;

                            case 320678171:
                                key = 1498837125;
                                break;
                        }
                    }

                    // The type depends on both the key and the object's own type; -1 means no
                    // known type.
                    valueType = TagResolver.getTagType(key, objectType);

                    //allow for key on same line as value
                    endChar = bytes[i];

                    // The value readers start from the byte before the value (case 25, for
                    // example, tests bytes[i + 1]), so i is stepped back when no space separates
                    // key and value. Example: in "/Type/Page", i moves back from the '/' to the
                    // 'e'.
                    if ((endChar == '/') || (endChar == '(') || (((endChar == '[') && (bytes[i + 1] != ']')))) //special case where returns a key
                    {
                        i--;
                    }

                    //allow for odd case where value missing
                    if (valueType == -1) {
                        i = ValueSkipper.skipMissingValue(i, bytes, endPoint);
                    }

                    // An unknown entry is skipped by scanning from just after the key. An array
                    // skips to its ']'. A name skips to the next '/', '[', '<' or '>'. Any other
                    // form leaves i unchanged, so the main loop scans it byte by byte.
                    if ((key == -1) || (valueType == -1)) {
                        //skip unknown type
                        int ptr = TokenScanner.skipSpaces(bytes, startKeyPosition + keyLen);

                        if (bytes[ptr] == '[') {

                            ptr++;
                            while ((ptr < endPoint) && (bytes[ptr] != ']')) {
                                ptr++;
                            }
                            i = ptr;

                        } else if (bytes[ptr] == '/') {

                            ptr++;
                            while ((ptr < endPoint) && (bytes[ptr] != '/') && (bytes[ptr] != '[') && (bytes[ptr] != '<') && (bytes[ptr] != '>')) {
                                ptr++;
                            }

                            // Unless the scan stopped on '>', it steps back one so the loop's
                            // increment lands on the delimiter and the next key is seen.
                            if (ptr == endPoint || bytes[ptr] != '>') {
                                ptr--; //move before last char
                            }
                            i = ptr;

                        }

                    } else {
                        // Objects that keep text as names read type 5 values with the name reader
                        // instead.
                        if (valueType == 5) {

                            if (pdfObject.isTextAsName()) {
                                valueType = 1;
                            }
                        }

                        //read key and add to object
                        switch (valueType) {
                            case 1:
                                i = TokenScanner.readNameStringValue(pdfObject, i, bytes, key, reader);
                                break;

                            case 2:
                                i = TokenScanner.readKeyArray(pdfObject, i, bytes, reader, key, true);
                                break;

                            case 3:
                                i = ObjectValueReader.readNumberValue(pdfObject, i, bytes, key, reader);
                                break;

                            case 4:
                                i = ObjectValueReader.readSimpleValue(pdfObject, i, bytes, key);
                                break;

                            case 5:
                                i = TokenScanner.readTextValue(pdfObject, i, bytes, key, nestedMode);
                                break;

                            case 6:
                                i = ObjectValueReader.readNamedDictionary(pdfObject, TokenScanner.skipChar(bytes, i, '/'), bytes, key, reader); //>>>>
                                break;

                            case 7:
                                i = ObjectValueReader.readFloatArray(pdfObject, i, bytes, key, reader);
                                break;

                            // Booleans skip to the value's first byte and scan to a space, line
                            // end, '/', '<' or '>'. The i-- leaves that delimiter for the loop's
                            // increment. Only true, false, 0 or 1 are accepted. Anything else
                            // throws a RuntimeException, which ends the whole parse.
                            case 8: {
                                i++;
                                i = TokenScanner.skipChar(bytes, i, '/');
                                final int startValue = i;

                                while (true) {
                                    if ((bytes[i] == '\n')
                                            || (bytes[i] == '\r')
                                            || (bytes[i] == ' ')
                                            || (bytes[i] == '/')
                                            || (bytes[i] == '<')
                                            || (bytes[i] == '>')) {
                                        break;
                                    }
                                    i++;
                                }
                                i--;

                                if (bytes[startValue] == 't' && bytes[startValue + 1] == 'r' && //true
                                        bytes[startValue + 2] == 'u' && bytes[startValue + 3] == 'e') {
                                    pdfObject.setBoolean(key, true);
                                } else if (bytes[startValue] == 'f' && bytes[startValue + 1] == 'a' && //false
                                        bytes[startValue + 2] == 'l' && bytes[startValue + 3] == 's' &&
                                        bytes[startValue + 4] == 'e') {
                                    pdfObject.setBoolean(key, false);
                                } else if (bytes[startValue] == '0') {
                                    pdfObject.setBoolean(key, false);
                                } else if (bytes[startValue] == '1') {
                                    pdfObject.setBoolean(key, true);
                                } else {

                                    throw new RuntimeException("Unexpected value for Boolean value for" + key);
                                }

                                break;
                            }

                            case 9:
                                final NameArrayDecoder nameDecoder = new NameArrayDecoder(reader, i, bytes);
                                i = nameDecoder.readArray(pdfObject, key);
                                break;

                            case 10:
                                final MixedArrayDecoder mixedDecoder = new MixedArrayDecoder(reader, i, bytes);
                                i = mixedDecoder.readArray(pdfObject, key);
                                break;

                            case 12:
                                final ArrayDecoder arrayDecoder = new ArrayDecoder(reader, i, bytes);
                                i = arrayDecoder.readArray(pdfObject, key);
                                break;

                            case 14:
                                final NumberArrayDecoder numDecoder = new NumberArrayDecoder(reader, i, bytes);
                                i = numDecoder.readArray(pdfObject, key);
                                break;

                            case 16:
                                final StringArrayDecoder stringDecoder = new StringArrayDecoder(reader, i, bytes);
                                i = stringDecoder.readArray(pdfObject, key);
                                break;

                            case 18:
                                // This decoder also receives the type code 18 along with the
                                // position.
                                final TypedArrayDecoder valueDecoder = new TypedArrayDecoder(reader, i, 18, bytes);
                                i = valueDecoder.readArray(pdfObject, key);
                                break;

                            case 20:
                                final DictionaryArrayDecoder dictDecoder = new DictionaryArrayDecoder(reader, i, bytes);
                                i = dictDecoder.readArray(pdfObject, key);
                                break;

                            case 22:
                                final ObjectArrayDecoder objectDecoder = new ObjectArrayDecoder(reader, i, bytes);
                                i = objectDecoder.readArray(pdfObject, key);
                                break;

                            case 25:

                                //check for empty string
                                if (bytes[i + 1] == '(' && bytes[i + 2] == ')') {
                                    i += 3;
                                    pdfObject.setTextBytes(key, new byte[1]);

                                    if (bytes[i] == '/') {
                                        i--;
                                    }
                                } else {
                                    i = TokenScanner.readStringValue(pdfObject, i, bytes, key, reader);
                                }
                                break;

                            case 30:
                                i = ObjectValueReader.readNameValue(pdfObject, i, bytes, key, reader);
                                break;

                            case 35:
                                i = ObjectValueReader.readMixedValue(pdfObject, i, bytes, key, reader);
                                break;

                            // Values of this type may take any form, so the reader is chosen from
                            // the value's first byte.
                            case 40:

                                //check for null entry
                                boolean isEmpty = false;
                                // The null check looks at the byte after i. On a match, i skips
                                // five bytes and nothing is stored.
                                if ((endPoint - 5 > 0) && TokenScanner.isNullEntry(bytes, i + 1)) {
                                    i += 5;
                                    isEmpty = true;
                                }

                                if (!isEmpty) {

                                    //may be hex string or object
                                    if (bytes[i] != '<') {
                                        i++;
                                    }

                                    if (bytes[i] == '/') {
                                        i = ObjectValueReader.readNameValue(pdfObject, i, bytes, key, reader);
                                    } else if (bytes[i] == 'f' && bytes[i + 1] == 'a' && //false
                                            bytes[i + 2] == 'l' && bytes[i + 3] == 's' &&
                                            bytes[i + 4] == 'e') {
                                        i += 4;
                                        pdfObject.setBoolean(key, false);
                                    } else if (bytes[i] == 't' && bytes[i + 1] == 'r' && //true
                                            bytes[i + 2] == 'u' && bytes[i + 3] == 'e') {
                                        i += 3;
                                        pdfObject.setBoolean(key, true);
                                    } else if (bytes[i] == '(' || ((bytes[i] == '<') && (bytes[i - 1] != '<'))
                                            && (bytes[i + 1] != '<')) // note hack to allow for <<< at end as illegal
                                    {
                                        i = TokenScanner.readStringValue(pdfObject, i, bytes, key, reader);
                                    } else if (bytes[i] == '[') {
                                        i = ObjectValueReader.readArrayValue(pdfObject, i, bytes, key, reader);
                                    } else if (bytes[i] == '<' && bytes[i + 1] == '<') {
                                        i = TokenScanner.readDictionaryValue(pdfObject, i, bytes, key, reader);
                                    } else {
                                        i = ObjectValueReader.readObjectValue(pdfObject, i, bytes, key, reader);
                                    }
                                }
                                break;

                            case 45:
                                i = TokenScanner.readKeyArray(pdfObject, i, bytes, reader, key, false);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            i++;
        }

        final int returnedValue = i;
        // After the loop the end of the object is checked, unless the object opts out or its int
        // value for key -1 is 6420. The returned position is not affected.
        if (!pdfObject.ignoreEndCheck()) {

            if (pdfObject.getIntValue(-1) != 6420) {
                ObjectValueReader.checkObjectEnd(pdfObject, returnedValue, bytes, bytes.length, reader);
            }
        }

        // Objects with this type code are validated again once all their entries have been read.
        if (pdfObject.getObjectType() == 373244477) {
            ObjectValueReader.validateObject(pdfObject, reader);
        }

        return returnedValue;
    }

    /**
     * load object
     *
     * @return true if loaded correctly
     */
    public synchronized static boolean loadObject(final PdfObject pdfObject,
                                                  final ObjectReader pdfReader) {

        boolean ok = pdfObject != null;

        if (pdfObject != null) {
            // Status 0 means the reference string is parsed. Any other status means the stored
            // pending data is parsed. The status is reset to 0 before parsing either way.
            final int status = pdfObject.getStatus();
            byte[] bytes;

            if (status == 0) {
                bytes = ByteUtils.toBytes(pdfObject.getRefString());
            } else {
                bytes = pdfObject.getUnresolvedData();
            }

            pdfObject.setStatus(0);

            if (bytes[0] != 'e' && bytes[1] != 'n' && bytes[2] != 'd' && bytes[3] != 'o' && bytes[4] != 'b') {
                // Reads the object and generation numbers, skipping a leading '['. Example: "12 0
                // R" gives objectRef 12 and genRef 0, with endNum just after the 0.
                int ptr = TokenScanner.skipChar(bytes, 0, '[');
                int endNum = TokenScanner.findNumberEnd(bytes, ptr);

                final int objectRef = ArrayUtils.parseInt(ptr, endNum, bytes);
                ptr = TokenScanner.skipSpaces(bytes, endNum);
                endNum = TokenScanner.findNumberEnd(bytes, ptr);
                final int genRef = ArrayUtils.parseInt(ptr, endNum, bytes);

                final int endChar = bytes[bytes.length - 1];
                // For data ending in byte 82, the bytes become the object's ref, and its data is
                // read at the offset the reader holds for objectRef. Those bytes are stored as
                // pending data with status 2, so the recursive call parses them through the
                // pending-data branch.
                if (endChar == 82) //presume a ref which needs resolving
                {

                    final String id = new String(bytes);
                    pdfObject.setRef(id);

                    pdfObject.setIndirect(true);
                    final byte[] childBytes = pdfReader.readObjectData(pdfObject, pdfReader.getOffset(objectRef), objectRef, genRef);
                    // If no data could be read, the object is marked not fully resolved and false
                    // is returned without parsing.
                    if (childBytes == null) {
                        pdfObject.setFullyResolved(false);
                        ok = false;
                    } else {

                        pdfObject.setStatus(2);

                        pdfObject.setUnresolvedData(childBytes, 2004845231);

                        pdfObject.setIndirect(true);

                        // A failed recursive load only marks the object as not fully resolved; ok
                        // stays true, so the outer bytes are still parsed.
                        if (!loadObject(pdfObject, pdfReader)) {
                            pdfObject.setFullyResolved(false);
                        }
                    }
                }

                if (ok) //parsed ok
                {
                    pdfObject.setPending(false);
                    final ObjectParser objectParser = new ObjectParser(pdfReader);
                    // Parsing starts at endNum, just after the generation number, using a fresh
                    // parser so its limit comes from these bytes.
                    objectParser.parseContent(pdfObject, endNum, bytes);
                }
            }
        }

        return ok;
    }

    /**
     * Acts only on objects with a nonzero status. It resets the status to 0 first, so a repeated
     * call does nothing.
     */
    public final void parseStream(final PdfObject pdfObject) {

        if ((pdfObject != null) && pdfObject.getStatus() != 0) {
            byte[] bytes;

            bytes = pdfObject.getUnresolvedData();

            pdfObject.setStatus(0);

            // Data starting with "endob", or holding a null entry at its start, is left unparsed.
            if ((bytes[0] != 'e' || bytes[1] != 'n' || bytes[2] != 'd' || bytes[3] != 'o' || bytes[4] != 'b')
                    && !TokenScanner.isNullEntry(bytes, 0)) {

                String id = pdfObject.getRefString();

                //Some object references are actually direct objects, these then need to be resolved.
                final int endChar = bytes[bytes.length - 1];
                // Data ending in byte 82 becomes the object's ref id. Data that ends with '>' but
                // does not start with '<' is treated as a direct object with a header and is
                // handled by parseObjectHeader instead.
                if (endChar == 82) //presume a ref which needs resolving
                {
                    id = new String(bytes);
                    pdfObject.setRef(id);
                } else if ((bytes[0] != '<') && (endChar == '>')) {
                    parseObjectHeader(bytes, pdfObject, reader);
                    return;
                }

                TokenScanner.parseObject(pdfObject, id, 0, bytes, -1, reader);
            }
        }
    }

    /**
     * turns a direct object starting with its number and obj into a ref and parses the rest
     */
    private static void parseObjectHeader(final byte[] array, final PdfObject pdfObject, final ObjectReader pdfReader) {

        // Finds the first digit, then scans digits and whitespace up to the next byte. If that
        // byte starts "obj", the bytes from the array start up to it, plus 'R', become the ref.
        // The rest of the array, after "obj" and one more byte, is parsed. If no digit is found
        // the scan starts at 0; if "obj" is absent nothing is set or parsed.
        int firstChar = 0, i, charToGet;

        //get number
        final int size = array.length;
        for (i = 0; i < size; i++) {

            charToGet = array[i];
            if (charToGet >= '0' && charToGet <= '9') {
                firstChar = i;
                break;
            }
        }

        int lastChar = firstChar;
        i = firstChar;

        //first section   8 9 obj
        boolean isObj = true;
        while (true) {

            charToGet = array[i];
            if (((charToGet >= '0') && (charToGet <= '9')) || (charToGet == ' ') || (charToGet == '\n') || (charToGet == '\r') || (charToGet == '\t')) {
                i++;
            } else {
                lastChar = i;
                break;
            }
        }

        if ((array[lastChar] != 'o') || (array[lastChar + 1] != 'b') || (array[lastChar + 2] != 'j')) {
            isObj = false;
        }

        if (isObj) {
            //Convert to ref
            final String objID = new String(array, 0, lastChar) + 'R';

            //get substring of array
            final byte[] tempA = new byte[array.length - lastChar - 4];
            System.arraycopy(array, lastChar + 4, tempA, 0, tempA.length);

            pdfObject.setRef(objID);

            //feed bytes into parser
            TokenScanner.parseObject(pdfObject, objID, 0, tempA, -1, pdfReader);
        }
    }

    /**
     * set limit on parse ie to stream if parsing trailer so that big inline streams do not cause
     * problems
     */
    public final void setLimit(final int newLimit) {
        limit = newLimit;
    }
}
