package com.fenrevia.image.source;

import java.awt.image.BufferedImage;

/**
 * <p>
 * Processes each decoded image before it is encoded (see JDeli's convert and process).
 * </p>
 */
public interface ImageProcessor {

    /**
     * @param image the decoded image
     * @return the image to encode in its place
     */
    BufferedImage apply(BufferedImage image);
}
