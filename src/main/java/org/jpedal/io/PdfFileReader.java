package org.jpedal.io;

import org.jpedal.io.security.SecurityHandler;

/**
 * The reader of one open PDF file. It is a {@link PdfStreamReader} and a
 * {@link PdfObjectReader}, so the one instance the decoder makes can be passed wherever the code
 * names any of the three.
 */
public class PdfFileReader extends PdfStreamReader {

    /** A reader over an object reader, with the file's security, store and page labels. */
    public PdfFileReader(final ObjectReader objectReader, final SecurityHandler securityHandler,
                         final ObjectStore objectStore, final PageLabels pageLabels) {
        super(objectReader, securityHandler, objectStore, pageLabels);
    }
}
