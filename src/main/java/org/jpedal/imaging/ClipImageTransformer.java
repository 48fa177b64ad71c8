package org.jpedal.imaging;

import java.awt.image.BufferedImage;

import org.jpedal.objects.GraphicsState;

/**
 * Places an image used as a clip (a stencil) on the page by the CTM, as {@link ImageTransformer}
 * does for other images, once {@link #transform()} is called.
 */
public final class ClipImageTransformer {

    private final GraphicsState gs;
    private final BufferedImage source;
    private BufferedImage image;
    private int offsetX, offsetY, width, height;

    /**
     * A transformer of the image by the CTM of gs; forcedForms, scaling and totalPages describe the
     * page it is drawn for.
     */
    public ClipImageTransformer(final GraphicsState gs, final BufferedImage image, final boolean forcedForms, final float scaling,
                                final int totalPages) {
        this.gs = gs;
        this.source = image;
    }

    /** Transforms the image. */
    public void transform() {
        final ImageTransformer t = new ImageTransformer(gs, source);
        image = t.getImage();
        offsetX = t.getOffsetX();
        offsetY = t.getOffsetY();
        width = t.getWidth();
        height = t.getHeight();
    }

    /** The transformed image (null before {@link #transform()}). */
    public BufferedImage getImage() {
        return image;
    }

    /** X of the image on the page. */
    public int getOffsetX() {
        return offsetX;
    }

    /** Y of the image on the page. */
    public int getOffsetY() {
        return offsetY;
    }

    /** Width of the image on the page. */
    public int getWidth() {
        return width;
    }

    /** Height of the image on the page. */
    public int getHeight() {
        return height;
    }
}
