package org.jpedal.external;

import org.jpedal.formimage.PdfStreamDecoder;

/**
 * A caller's hook that sets up a content-stream decoder before it decodes a page.
 */
public interface DecoderConfigurator {

    /** Sets up the decoder (handlers, flags...). */
    void configure(PdfStreamDecoder decoder);
}
