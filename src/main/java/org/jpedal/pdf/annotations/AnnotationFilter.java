package org.jpedal.pdf.annotations;

import org.jpedal.pdf.objects.PdfAnnotation;

/**
 * Which annotations are left out of the output: those flagged Hidden or NoView.
 */
public final class AnnotationFilter {

    private static final int HIDDEN = 2, NO_VIEW = 32;

    private AnnotationFilter() {
    }

    /** True when the annotation's flags (/F) hide it from view. */
    public static boolean isSkipped(final PdfAnnotation annotation) {
        final int flags = Math.max(0, annotation.getMode());
        return (flags & (HIDDEN | NO_VIEW)) != 0;
    }
}
