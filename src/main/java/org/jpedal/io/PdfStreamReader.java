package org.jpedal.io;

import org.jpedal.io.security.SecurityHandler;

/**
 * The object reader as the image and clip code names it: it reads stream bytes through
 * {@link #readStream}. One reader serves every name (see {@link PdfFileReader}).
 */
public class PdfStreamReader extends PdfObjectReader {

    /** A reader over an object reader, with the file's security, store and page labels. */
    public PdfStreamReader(final ObjectReader objectReader, final SecurityHandler securityHandler,
                           final ObjectStore objectStore, final PageLabels pageLabels) {
        super(objectReader, securityHandler, objectStore, pageLabels);
    }
}
