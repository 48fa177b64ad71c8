package org.jpedal.fonts.glyph;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import org.jpedal.geom.Bounds;

/**
 * One glyph of a font: its outline in glyph units (y up), its glyph id (1-based, -1 = none),
 * whether the units are scaled by 100, and its advance width in glyph units.
 */
public class GlyphDrawable {

    private Area shape;
    private int id = -1;
    private boolean scaled;
    private float width;

    /** A glyph without outline; subclasses give it. */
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

    /** The advance width in glyph units. */
    public float getWidth() {
        return width;
    }

    /** Sets the advance width in glyph units. */
    public void setWidth(final float width) {
        this.width = width;
    }

    /**
     * Fills the outline on g2d (already placed at the glyph origin) at the given scale; isFX
     * multiplies that scale into the glyph's own.
     */
    public void draw(final int code, final Graphics2D g2d, final float scale, final boolean isFX) {
        final Area outline = getShape();
        if (outline != null) {
            g2d.fill(isFX && scale != 1 ? outline.createTransformedArea(AffineTransform.getScaleInstance(scale, scale)) : outline);
        }
    }

    /**
     * Confines the glyph's drawing to base (and the box of its subtype). An outline glyph carries
     * its own bounds, so only glyphs drawn by content streams use them.
     */
    public void setBounds(final Bounds base, final Bounds glyphSubtype, final boolean inMem) {
        if (base != null && shape != null) {
            shape.intersect(new Area(base.toRectangle()));
        }
    }

    /** True when the glyph may be kept and drawn again. */
    public boolean isCacheable() {
        return true;
    }
}
