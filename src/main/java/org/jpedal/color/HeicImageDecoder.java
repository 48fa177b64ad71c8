/*
 * Builds a BufferedImage of the given width and height from the decoded bytes by passing them to
 * ImageTypeDetector.createImage.
 */
package org.jpedal.color;

import java.awt.image.BufferedImage;

public final class HeicImageDecoder extends ColorDecoder {

    public HeicImageDecoder() {
        super();
    }

    @Override
    public BufferedImage decode(final byte[] decoded, final int width, final int height) {
        return com.fenrevia.image.heic.encoder.ImageTypeDetector.createImage(width, height, decoded);
    }
}
