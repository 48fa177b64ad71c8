package org.jpedal.fonts.glyph;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import org.jpedal.fonts.PdfFont;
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

    /**
     * Places the outline by a text rendering matrix: glyph units to text space by the font's
     * scale (fontMatrix[0], a hundredth of it for scaled units), then trm.
     */
    public AffineTransform placement(final float[][] trm, final PdfFont font) {
        final double glyphScale = isScaled() ? font.fontMatrix[0] / 100 : font.fontMatrix[0];
        final AffineTransform at = new AffineTransform(trm[0][0], trm[0][1], trm[1][0], trm[1][1], trm[2][0], trm[2][1]);
        at.scale(glyphScale, glyphScale);
        return at;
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
     * Confines the glyph's drawing to base (and the box of its subtype). An outline glyph that may
     * be kept and drawn again carries its own bounds and is not cut; only glyphs drawn once, or by
     * content streams, use them.
     */
    public void setBounds(final Bounds base, final Bounds glyphSubtype, final boolean inMem) {
        if (base != null && shape != null && !isCacheable()) {
            shape.intersect(new Area(base.toRectangle()));
        }
    }

    /**
     * True when the glyph paints in colours of its own (a Type 3 glyph declared with d0), which
     * {@link #draw} keeps; other glyphs are filled in the text colour.
     */
    public boolean isColoured() {
        return false;
    }

    /** True when the glyph may be kept and drawn again. */
    public boolean isCacheable() {
        return true;
    }
}
