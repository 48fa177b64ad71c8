package org.jpedal.fonts.glyph;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

/**
 * Collects the outline a charstring draws (glyph units, y up) and turns it into a
 * {@link GlyphDrawable}.
 */
public final class PathSink {

    private GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    private boolean open;
    private float width;

    /** Starts a new subpath at x, y. */
    public void moveTo(final float x, final float y) {
        path.moveTo(x, y);
        open = true;
    }

    /** A straight line to x, y (starts a subpath there when none is open). */
    public void lineTo(final float x, final float y) {
        if (open) {
            path.lineTo(x, y);
        } else {
            moveTo(x, y);
        }
    }

    /** A cubic Bezier curve through the two control points to x3, y3. */
    public void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        if (!open) {
            moveTo(x1, y1);
        }
        path.curveTo(x1, y1, x2, y2, x3, y3);
    }

    /** Closes the current subpath. */
    public void closePath() {
        if (open) {
            path.closePath();
        }
    }

    /** Sets the advance width of the glyph being drawn, in glyph units. */
    public void setWidth(final float width) {
        this.width = width;
    }

    /** The glyph drawn so far (its id still unset); the sink starts empty again. */
    public GlyphDrawable createGlyph() {
        final GlyphDrawable glyph = new GlyphDrawable(new Area(path), -1, false);
        glyph.setWidth(width);
        path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        open = false;
        width = 0;
        return glyph;
    }
}
