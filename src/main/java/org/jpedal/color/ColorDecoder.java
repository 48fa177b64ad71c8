package org.jpedal.color;

import java.awt.image.BufferedImage;

/**
 * Turns raw colour samples of a given size into an image.
 */
public abstract class ColorDecoder {

    /** The image of width x height pixels held by the decoded samples. */
    public abstract BufferedImage decode(byte[] decoded, int width, int height);
}
