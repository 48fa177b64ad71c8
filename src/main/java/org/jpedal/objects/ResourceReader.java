package org.jpedal.objects;

import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.PdfFileReader;

/**
 * Gives a decoder the resources of the page it decodes.
 */
public class ResourceReader {

    /** Reads the page's Resources dictionary into the decoder; with reset, those held before are dropped. */
    public void readPageResources(final PdfStreamDecoder decoder, final boolean reset, final PdfObject resources, final int page,
                                  final PdfFileReader reader) {
        if (resources != null && reader != null) {
            reader.checkResolved(resources);
        }
        decoder.readResources(resources, reset);
    }
}
