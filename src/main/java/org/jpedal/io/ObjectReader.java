package org.jpedal.io;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.jpedal.i.f.PdfArray;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.cache.ObjectCache;

/**
 * Low-level object access to one open PDF file: objects by number, their cross-reference
 * offsets and their bytes, and the per-file cache of decoded streams. The file is parsed and
 * decrypted by PDFBox.
 */
public class ObjectReader {

    private final COSDocument document;
    private final ObjectCache cache = new ObjectCache();
    private final ObjectStore store;

    /**
     * A reader over an open document (null reads nothing), keeping files in the folder of store
     * (may be null).
     */
    public ObjectReader(final COSDocument document, final ObjectStore store) {
        this.document = document;
        this.store = store;
    }

    /** The per-file cache of decoded streams. */
    public final ObjectCache getCache() {
        return cache;
    }

    /** The folder of the document's temporary files, or null when it cannot be made. */
    public final String getCacheDirectory() {
        try {
            return store == null ? null : store.getCacheDirectory();
        } catch (final java.io.IOException e) {
            org.jpedal.utils.LogWriter.writeLog(e);
            return null;
        }
    }

    /**
     * The cross-reference offset of the object with that number (negative for an object kept
     * in an object stream), or -1 when the file has no such object.
     */
    public final int getOffset(final int objectRef) {
        if (document != null) {
            for (final Map.Entry<COSObjectKey, Long> e : document.getXrefTable().entrySet()) {
                if (e.getKey().getNumber() == objectRef) {
                    return e.getValue().intValue();
                }
            }
        }
        return -1;
    }

    /**
     * The object n g as a loaded value (a COSObject that PDFBox reads on demand), or null when
     * no file is open.
     */
    public final COSObject getObject(final int number, final int generation) {
        return document == null ? null : document.getObjectFromPool(new COSObjectKey(number, generation));
    }

    /** The document's catalog (the trailer's Root), or null when no file is open. */
    public final PdfObject getCatalog() {
        final COSBase root = document == null || document.getTrailer() == null ? null : document.getTrailer().getItem(org.apache.pdfbox.cos.COSName.ROOT);
        return root instanceof COSObject || root instanceof COSDictionary ? new PdfObject(null, root) : null;
    }

    /** Page number page (from 1) of the catalog's page tree, or null when there is no such page. */
    public final PdfObject getPage(final int page) {
        final PDPageTree tree = getPageTree();
        return tree == null || page < 1 || page > tree.getCount() ? null : new PdfObject(null, tree.get(page - 1).getCOSObject());
    }

    /** The number (from 1) of a page dictionary in the catalog's page tree, or -1 when it is not a page of it. */
    public final int getPageNumber(final PdfObject page) {
        final PDPageTree tree = getPageTree();
        final COSDictionary dict = page == null ? null : page.getCOSObject();
        final int index = tree == null || dict == null ? -1 : tree.indexOf(new PDPage(dict));
        return index < 0 ? -1 : index + 1;
    }

    private PDPageTree getPageTree() {
        final PdfObject catalog = getCatalog();
        final COSBase root = catalog == null || catalog.getCOSObject() == null ? null
                : catalog.getCOSObject().getDictionaryObject(org.apache.pdfbox.cos.COSName.PAGES);
        return root instanceof COSDictionary ? new PDPageTree((COSDictionary) root) : null;
    }

    /**
     * The bytes of object ref gen as "ref gen obj ... endobj": the value in PDF syntax, and for a
     * stream its raw (still encoded) data between stream and endstream. Null when the object
     * cannot be read.
     */
    public byte[] readObjectData(final PdfObject pdfObject, final int offset, final int ref, final int gen) {
        final COSObject object = offset == -1 ? null : getObject(ref, gen);
        final COSBase value = object == null ? null : object.getObject();
        if (value == null) {
            return null;
        }
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes((ref + " " + gen + " obj\n").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new PdfArray(java.util.Collections.singletonList(value)).getBytes(0));
        if (value instanceof org.apache.pdfbox.cos.COSStream) {
            try (java.io.InputStream in = ((org.apache.pdfbox.cos.COSStream) value).createRawInputStream()) {
                out.writeBytes("\nstream\n".getBytes(StandardCharsets.ISO_8859_1));
                out.writeBytes(in.readAllBytes());
                out.writeBytes("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
            } catch (final java.io.IOException e) {
                org.jpedal.utils.LogWriter.writeLog(e);
                return null;
            }
        }
        out.writeBytes("\nendobj".getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /**
     * Reads an object that is known only by its reference or held as dictionary bytes: a
     * reference is looked up in the file, bytes are parsed. An object already read is left
     * alone. Returns false when it could not be read.
     */
    public boolean readObject(final PdfObject pdfObject) {
        if (pdfObject == null) {
            return false;
        }
        if (pdfObject.getCOSObject() != null) {
            pdfObject.setStatus(PdfObject.PARSED);
            pdfObject.setPending(false);
            return true;
        }
        final byte[] data = pdfObject.getUnresolvedData();
        final boolean dataIsRef = data != null && data.length > 0 && data[data.length - 1] == 'R';
        if (data != null && !dataIsRef) {
            if (pdfObject.getStatus() != PdfObject.PARSED) {
                pdfObject.setStatus(PdfObject.PARSED);
                new ObjectParser(this).parseContent(pdfObject, 0, data);
            }
            pdfObject.setPending(false);
            return true;
        }
        final String ref = dataIsRef ? new String(data, StandardCharsets.ISO_8859_1).trim() : pdfObject.getReference();
        if (ref == null) {
            // A direct object: nothing to read.
            pdfObject.setPending(false);
            return true;
        }
        final int[] numbers = parseRef(ref);
        final COSObject object = numbers == null ? null : getObject(numbers[0], numbers[1]);
        final COSBase value = object == null ? null : object.getObject();
        pdfObject.setPending(false);
        if (value instanceof COSDictionary) {
            pdfObject.setRef(numbers[0] + " " + numbers[1] + " R");
            pdfObject.setCOSObject(object);
            pdfObject.setIndirect(true);
            return true;
        }
        pdfObject.setFullyResolved(false);
        return false;
    }

    /** The object and generation numbers of "n g R", or null. */
    static int[] parseRef(final String ref) {
        if (ref == null) {
            return null;
        }
        final String[] parts = ref.trim().split("\\s+");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
