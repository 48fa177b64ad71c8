package com.fenrevia.image.source;

import java.awt.image.BufferedImage;

/**
 * <p>
 * An interface for structures that provide a BufferedImage.
 * </p>
 */
public interface ImageProcessor {

    /**
     * Returns a BufferedImage.
     */
    BufferedImage getImage();
}
