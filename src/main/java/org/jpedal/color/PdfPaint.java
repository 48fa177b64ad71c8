package org.jpedal.color;

import java.awt.Paint;

/**
 * The paint of a colour space: a plain colour, a pattern or a texture.
 */
public interface PdfPaint extends Paint {

    /** True for a pattern (tiling or shading) paint. */
    boolean isPattern();

    /** True for a paint drawn from an image. */
    boolean isTexture();

    /** The colour as ARGB (a representative colour for patterns). */
    int getRGB();
}
