package org.jpedal.color;

import java.awt.Paint;

import org.jpedal.objects.PdfShape;

/**
 * The paint of a colour space: a plain colour, a pattern or a texture.
 */
public interface PdfPaint extends Paint {

    /** True for a pattern (tiling or shading) paint. */
    boolean isPattern();

    /** True for a paint drawn from an image. */
    default boolean isTexture() {
        return false;
    }

    /** The colour as ARGB (a representative colour for patterns). */
    int getRGB();

    /** True when the paint is one colour everywhere. */
    default boolean isUniformColor() {
        return !isPattern();
    }

    /** The shape about to be painted (a paint that does not depend on it ignores it). */
    default void setShape(final PdfShape shape) {
    }

    /** The matrix the paint is drawn under (a paint that does not depend on it ignores it). */
    default void setScaling(final float[][] matrix) {
    }
}
