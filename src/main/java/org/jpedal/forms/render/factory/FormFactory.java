package org.jpedal.forms.render.factory;

import org.jpedal.pdf.objects.PdfAnnotation;
import org.jpedal.render.GlyphRenderer;

/**
 * Turns the annotations and form fields of a page into output. The decoder hands each
 * annotation it accepts to {@link #handleAnnotation}, factories in the order of {@link #getOrder}.
 */
public interface FormFactory {

    /** Starts a page: the renderer is the page output the annotations go to. */
    void init(GlyphRenderer renderer);

    /** Handles an annotation of the page; returns what it made for the decoder, or null. */
    Object handleAnnotation(PdfAnnotation annotation);

    /** Writes the output of an annotation; returns what it made for the decoder, or null. */
    Object processAnnotation(PdfAnnotation annotation);

    /** The place of this factory among others (lower first). */
    int getOrder();

    /** True when this factory handles the annotation. */
    boolean acceptsAnnotation(PdfAnnotation annotation);
}
