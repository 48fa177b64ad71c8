package org.jpedal.color;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;

/**
 * The Pattern colour space: its paint is a tiling or shading pattern. An uncoloured tiling pattern
 * is coloured in the underlying space given with the space.
 */
public class PatternColorSpace extends GenericColorSpace {

    private final PDColorSpace underlying;

    /** A Pattern space over an underlying space for uncoloured patterns (null for none). */
    public PatternColorSpace(final PDColorSpace underlying) {
        super(PATTERN, null);
        this.underlying = underlying;
    }

    /** The space that colours an uncoloured pattern, or null. */
    public PDColorSpace getUnderlyingSpace() {
        return underlying;
    }

    /**
     * The pattern painted over the unit square placed by at (an image's area), as an image of that
     * area's size in page units; null when it is empty.
     */
    public BufferedImage createPatternImage(final AffineTransform at) {
        final Rectangle2D area = at.createTransformedShape(new Rectangle(0, 0, 1, 1)).getBounds2D();
        final int w = (int) Math.ceil(area.getWidth()), h = (int) Math.ceil(area.getHeight());
        if (w <= 0 || h <= 0) {
            return null;
        }
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        g2.translate(-area.getX(), -area.getY());
        g2.setPaint(getColor());
        g2.fill(area);
        g2.dispose();
        return image;
    }
}
