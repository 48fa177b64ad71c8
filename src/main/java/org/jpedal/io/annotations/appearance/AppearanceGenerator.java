package org.jpedal.io.annotations.appearance;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.jpedal.i.f.PdfObject;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.utils.LogWriter;

/**
 * Makes the normal appearance stream (/AP /N) of an annotation that has none, from its
 * subtype's entries (colours, border, geometry, text), as PDFBox's appearance handlers draw it.
 */
public final class AppearanceGenerator {

    private AppearanceGenerator() {
    }

    /** Adds an appearance to the annotation (in memory); annotations it cannot draw are left as they are. */
    public static void generate(final PdfObject annotation, final PdfObjectReader reader) {
        final COSDictionary dict = annotation.getCOSObject();
        if (dict != null) {
            try {
                PDAnnotation.createAnnotation(dict).constructAppearances();
            } catch (final IOException | RuntimeException e) {
                LogWriter.writeLog("No appearance made for annotation " + annotation.getObjectRef() + ": " + e);
            }
        }
    }
}
