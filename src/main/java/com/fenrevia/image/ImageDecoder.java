package com.fenrevia.image;

import com.fenrevia.image.tiff2.ImageMetadata;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Decodes one image format into BufferedImages. Formats with a single image keep the defaults for
 * the multi-image members.
 */
public interface ImageDecoder {

    /**
     * Decodes the (first) image of a file.
     */
    BufferedImage read(File file) throws Exception;

    /**
     * Decodes the (first) image held in a byte array.
     */
    BufferedImage read(byte[] data) throws Exception;

    /**
     * Reads the width and height of the (first) image.
     */
    Rectangle readDimension(byte[] data) throws Exception;

    /**
     * Reads the width and height of the (first) image.
     */
    Rectangle readDimension(File file) throws Exception;

    /**
     * @return the number of images (pages, frames) in the file
     */
    default int getImageCount(final File file) throws Exception {
        return 1;
    }

    /**
     * @return the number of images (pages, frames) in the data
     */
    default int getImageCount(final byte[] data) throws Exception {
        return 1;
    }

    /**
     * Decodes the image at a 0-based index.
     */
    default BufferedImage readImageAt(final int index, final File file) throws Exception {
        return read(file);
    }

    /**
     * Decodes the image at a 0-based index.
     */
    default BufferedImage readImageAt(final int index, final byte[] data) throws Exception {
        return read(data);
    }

    /**
     * @return the thumbnail stored in the image, or null if it holds none
     */
    default BufferedImage readEmbeddedThumbnail(final byte[] data) throws Exception {
        return null;
    }

    /**
     * @return the thumbnail stored in the image, or null if it holds none
     */
    default BufferedImage readEmbeddedThumbnail(final File file) throws Exception {
        return null;
    }

    /**
     * Gives the decoder the metadata object of the image it reads.
     */
    default void setMetadata(final ImageMetadata metadata) {
    }
}
