package org.jpedal.fonts.glyph;

import java.awt.geom.Area;

/**
 * One glyph of a font: its outline in glyph units (y up), its glyph id and whether the units are
 * scaled by 100.
 */
public class GlyphDrawable {

    private Area shape;
    private int id = -1;
    private boolean scaled;

    /** A glyph without outline; subclasses set it. */
    public GlyphDrawable() {
    }

    /** A glyph with its outline, id (-1 = none) and unit flag. */
    public GlyphDrawable(final Area shape, final int id, final boolean scaled) {
        this.shape = shape;
        this.id = id;
        this.scaled = scaled;
    }

    /** The outline in glyph units, or null. */
    public Area getShape() {
        return shape;
    }

    /** Sets the outline. */
    protected void setShape(final Area shape) {
        this.shape = shape;
    }

    /** The glyph id, -1 when there is none. */
    public int getID() {
        return id;
    }

    /** Sets the glyph id. */
    public void setGlyphIndex(final int id) {
        this.id = id;
    }

    /** True when the outline units are glyph units times 100. */
    public boolean isScaled() {
        return scaled;
    }
}
