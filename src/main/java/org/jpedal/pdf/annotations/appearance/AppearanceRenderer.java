package org.jpedal.pdf.annotations.appearance;

import java.awt.image.BufferedImage;

import org.jpedal.exception.PdfException;
import org.jpedal.formimage.FormImageRenderer;
import org.jpedal.pdf.objects.AppearanceHelper;
import org.jpedal.pdf.objects.PdfAnnotation;
import org.jpedal.utils.LogWriter;

/**
 * Draws the appearance of an annotation that has no appearance stream, at one pixel a page
 * unit, as {@link FormImageRenderer} makes it: a note's icon, a highlight, a free text's
 * generated appearance, a text field's value.
 */
public final class AppearanceRenderer {

    private AppearanceRenderer() {
    }

    /** The annotation's drawn appearance, or null when none is made for it. */
    public static BufferedImage render(final PdfAnnotation annotation) {
        return AppearanceHelper.draw(annotation, null, 0, 0, 0, 1, decoder -> {
            try {
                new FormImageRenderer().renderForm(decoder, annotation, false, null);
            } catch (final PdfException e) {
                LogWriter.writeLog(e);
            }
        });
    }
}
