package org.jpedal.fonts.glyph;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import org.jpedal.geom.Bounds;
import org.jpedal.render.GlyphContext;

/**
 * Glyph drawn through a {@link GlyphContext}, optionally under a scale
 * transform.
 */
public final class ScaledGlyph extends GlyphDrawable {

    private GlyphContext context;

    private int advanceWidth;

    private float scale=1;

    private boolean cacheable;

    /**
     * Constructor - renderingMode is not used.
     */
    public ScaledGlyph(final GlyphContext context, final int advanceWidth, final int renderingMode, final boolean cacheable) {
        this.context=context;
        this.advanceWidth =advanceWidth;
        this.cacheable=cacheable;
    }

    public final void setScale(final float f) {
        scale =f;
    }

    @Override
    public final void draw(final int code, final Graphics2D g2d, final float scale, final boolean isFX) {

        //we apply scaling for every glyph used
        context.setScaling(scale);

        final float g=this.scale;

        if(isFX) {
            this.scale = scale * this.scale;
        }

        AffineTransform restore=null;

        if(this.scale !=1){
            restore=g2d.getTransform();
            g2d.scale(this.scale, this.scale);
        }

        context.render(g2d);

        context.clear(null,null);

        if(restore!=null) {
            g2d.setTransform(restore);
        }

        this.scale =g;
    }

    /**
     * get size
     */
    @Override
    public final float getWidth() {
        //no width set so use inverse of scale
        if(advanceWidth ==0 && scale <=1) {
            return 1/ scale;
        } else {
            return advanceWidth;
        }
    }

    /**
     * set the boundaries for the underlying GlyphContext
     */
    @Override
    public final void setBounds(final Bounds base, final Bounds glyphSubtype, final boolean inMem) {
        this.context.setBounds(base,glyphSubtype,inMem);
    }

    /**
     * The outline the glyph's content drew, at its scale.
     */
    @Override
    public final Area getShape() {
        return context.getShape(scale);
    }

    /**
     * True when the glyph's content set its own colours (d0).
     */
    @Override
    public final boolean isColoured() {
        return context.isColoured();
    }

    @Override
    public final boolean isCacheable() {
        return cacheable;
    }

}
