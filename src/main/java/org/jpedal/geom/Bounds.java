package org.jpedal.geom;

import java.awt.geom.Rectangle2D;

/**
 * A box in glyph space that a glyph drawing is confined to.
 */
public final class Bounds {

    /** Lower left x and y, width and height. */
    public final float x, y, width, height;

    /** A box from its lower left corner and size. */
    public Bounds(final float x, final float y, final float width, final float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The box as a rectangle. */
    public Rectangle2D toRectangle() {
        return new Rectangle2D.Float(x, y, width, height);
    }
}
