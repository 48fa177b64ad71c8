/*
 * Holds a rendered BufferedImage together with a transparency flag, both fixed at construction, so
 * the two can be returned as one value.
 */
package org.jpedal.render.output;

import java.awt.image.BufferedImage;

public final class ImageResult
{
    private final BufferedImage image;
    private final boolean transparent;

    public ImageResult(final BufferedImage image, final boolean transparent)
    {
        this.image = image;
        this.transparent = transparent;
    }

    public final BufferedImage getImage()
    {
        return image;
    }

    public final boolean isTransparent()
    {
        return transparent;
    }
}
