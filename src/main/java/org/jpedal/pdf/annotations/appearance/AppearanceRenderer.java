package org.jpedal.pdf.annotations.appearance;

import java.awt.image.BufferedImage;

import org.jpedal.pdf.objects.PdfAnnotation;
import org.jpedal.utils.LogWriter;

/**
 * Draws the appearance of an annotation that has no appearance stream. Drawing one needs the
 * content-stream decoder, which is not in the build yet: until then there is no image.
 */
public final class AppearanceRenderer {

    private AppearanceRenderer() {
    }

    /** The annotation's drawn appearance, or null when it cannot be drawn. */
    public static BufferedImage render(final PdfAnnotation annotation) {
        LogWriter.writeLog("No appearance drawn for annotation " + annotation.getObjectRef() + ": the content decoder is not in the build");
        return null;
    }
}
