package org.jpedal.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSStream;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.security.SecurityHandler;
import org.jpedal.utils.LogWriter;

/**
 * Reads the objects and stream bytes of an open PDF file, over an {@link ObjectReader}; it
 * also hands out the file's security settings, temporary-file store and page labels. PDFBox
 * parses, decrypts and decodes underneath.
 */
public class PdfObjectReader {

    private final ObjectReader objectReader;
    private final SecurityHandler securityHandler;
    private final ObjectStore objectStore;
    private final PageLabels pageLabels;

    /**
     * A reader over an object reader, with the file's security settings (null when the file is
     * not encrypted), its temporary-file store and its page labels.
     */
    public PdfObjectReader(final ObjectReader objectReader, final SecurityHandler securityHandler,
                           final ObjectStore objectStore, final PageLabels pageLabels) {
        this.objectReader = objectReader;
        this.securityHandler = securityHandler;
        this.objectStore = objectStore;
        this.pageLabels = pageLabels;
    }

    /** The low-level object reader. */
    public final ObjectReader getObjectReader() {
        return objectReader;
    }

    /** Same as {@link #getObjectReader()}. */
    public final ObjectReader getObjectLoader() {
        return objectReader;
    }

    /** The low-level file access (the object reader). */
    public final ObjectReader getFileAccess() {
        return objectReader;
    }

    /** This reader as the file reader, or null when it is not one. */
    public final PdfFileReader getFileReader() {
        return this instanceof PdfFileReader ? (PdfFileReader) this : null;
    }

    /** The file's security settings, or null when it is not encrypted. */
    public final SecurityHandler getSecurityHandler() {
        return securityHandler;
    }

    /** The store of temporary files for this document. */
    public final ObjectStore getObjectStore() {
        return objectStore;
    }

    /** The document's page labels (empty when it has none). */
    public final PageLabels getDocumentData() {
        return pageLabels;
    }

    /** Reads an object known by its reference or held as dictionary bytes. */
    public final void readObject(final PdfObject pdfObject) {
        objectReader.readObject(pdfObject);
    }

    /** Reads the object unless it is already read. */
    public final void resolveObject(final PdfObject pdfObject) {
        checkResolved(pdfObject);
    }

    /** Reads the object if it is still only a reference or bytes. */
    public final void checkResolved(final PdfObject pdfObject) {
        if (pdfObject != null && pdfObject.getCOSObject() == null && pdfObject.getStatus() != PdfObject.PARSED) {
            objectReader.readObject(pdfObject);
        }
    }

    /** Marks an object as waiting to be read: the next {@link #readObject} reads it. */
    public final void prepareObject(final PdfObject pdfObject) {
        if (pdfObject.getCOSObject() == null && pdfObject.getReference() != null) {
            pdfObject.setStatus(PdfObject.UNRESOLVED_REF);
        }
        pdfObject.setPending(true);
    }

    /** Reads a function object and decodes its stream (for sampled and PostScript functions). */
    public final void readFunctionObject(final PdfObject function) {
        checkResolved(function);
        if (function.getDecodedStream() == null && function.hasStream()) {
            function.setDecodedStream(readStream(function, true, true, false, false, false, function.getCacheName(objectReader)));
        }
    }

    /**
     * The bytes of an object's stream.
     *
     * @param pdfObject the stream object (read first if it is only a reference)
     * @param cache keep the decoded bytes on the object and in the file's cache under cacheName
     * @param decode pass the bytes through the stream's filters; false gives the raw bytes
     * @param keepRaw also keep the raw bytes on the object (as its stream)
     * @param isMetadata the stream is XMP metadata, which is returned raw when it is not filtered
     * @param isCompressedStream the stream holds compressed objects and is never cached
     * @param cacheName the name to look up and keep the decoded bytes under (may be null)
     * @return the bytes, or null when the object has no stream or it cannot be read
     */
    public final byte[] readStream(final PdfObject pdfObject, final boolean cache, final boolean decode,
                                   final boolean keepRaw, final boolean isMetadata, final boolean isCompressedStream, final String cacheName) {
        if (pdfObject == null) {
            return null;
        }
        checkResolved(pdfObject);
        if (decode) {
            final byte[] known = pdfObject.getDecodedStream() != null ? pdfObject.getDecodedStream() : objectReader.getCache().get(cacheName);
            if (known != null) {
                return known;
            }
        }
        final COSDictionary dict = pdfObject.getCOSObject();
        byte[] data = null;
        try {
            if (dict instanceof COSStream) {
                final COSStream stream = (COSStream) dict;
                final boolean raw = !decode || (isMetadata && stream.getFilters() == null);
                try (InputStream in = raw ? stream.createRawInputStream() : stream.createInputStream()) {
                    data = in.readAllBytes();
                }
                if (keepRaw) {
                    try (InputStream in = stream.createRawInputStream()) {
                        pdfObject.setStream(in.readAllBytes());
                    }
                }
            } else if (pdfObject.getStream() != null) {
                data = decode ? pdfObject.getBytes() : pdfObject.getStream();
            }
        } catch (final IOException e) {
            LogWriter.writeLog(e);
            return null;
        }
        if (cache && decode && data != null && !isCompressedStream) {
            pdfObject.setDecodedStream(data);
            objectReader.getCache().put(cacheName, data);
        }
        return data;
    }
}
