package org.jpedal.pdf.annotations.appearance;

import java.awt.image.BufferedImage;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.annotations.appearance.AppearanceGenerator;
import org.jpedal.pdf.objects.AppearanceHelper;
import org.jpedal.pdf.objects.PdfAnnotation;

/**
 * Draws the appearance of an annotation that has no appearance stream: one is made from the
 * annotation's entries ({@link AppearanceGenerator}) and drawn at one pixel a page unit.
 */
public final class AppearanceRenderer {

    private AppearanceRenderer() {
    }

    /** The annotation's drawn appearance, or null when none can be made for its subtype. */
    public static BufferedImage render(final PdfAnnotation annotation) {
        AppearanceGenerator.generate(annotation, null);
        final PdfObject normal = (PdfObject) AppearanceHelper.getAppearanceStreams(annotation, null)[2];
        return normal == null ? null : AppearanceHelper.renderForm(annotation, null, normal, annotation.getInt(1147962727), 0, 0, 0, 1);
    }
}
