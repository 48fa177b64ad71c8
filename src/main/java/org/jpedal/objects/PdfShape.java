package org.jpedal.objects;

import java.awt.Shape;

/**
 * A path of the page in PDF page space, with the kind of drawing it came from (passed on to the
 * page output's opaque-shape hook).
 */
public class PdfShape {

    private final Shape shape;
    private final int type;

    /** A shape already in page space and its type. */
    public PdfShape(final Shape shape, final int type) {
        this.shape = shape;
        this.type = type;
    }

    /** The shape in page space. */
    public Shape getShape() {
        return shape;
    }

    /** The type given with the shape. */
    public int getType() {
        return type;
    }
}
