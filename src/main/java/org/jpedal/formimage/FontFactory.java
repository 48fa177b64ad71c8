package org.jpedal.formimage;

import org.jpedal.exception.PdfException;
import org.jpedal.external.ErrorTracker;
import org.jpedal.fonts.PdfFont;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectStore;

/**
 * Makes the font of a font dictionary for Tf.
 */
public interface FontFactory {

    /**
     * The font of fontObject, resource name fontName; store keeps temporary files, useBuffer and
     * transparent describe the renderer, errors are reported to tracker.
     */
    PdfFont createFont(PdfObject fontObject, String fontName, ObjectStore store, boolean useBuffer, ErrorTracker tracker,
                       boolean transparent) throws PdfException;
}
