package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This Interface is implemented to write an image into a supported format
 *
 *
 */
public interface ImageWriter {

    /**
     * Encodes the image and writes the new image to an outputStream
     *
     * @param image the BufferedImage to encode
     * @param outputStream the OutputStream to write to
     *
     * @throws IOException if IO issues occur during writing
     */
    void write(final BufferedImage image, final OutputStream outputStream) throws IOException;
}
