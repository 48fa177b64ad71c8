package com.fenrevia.image.raster;

import java.awt.image.BufferedImage;

/**
 * Interface for writing pixel data to an image
 */
public interface PixelWriter {

    /**
     * Sets the color of a single pixel at the specified coordinates
     * @param x The x-coordinate of the pixel
     * @param y The y-coordinate of the pixel
     * @param color The color value as an integer
     */
    void setPixel(final int x, final int y, final int color);
    
    /**
     * Gets the BufferedImage being written to
     * @return The image instance
     */
    BufferedImage getImage();
    
    /**
     * Sets image data from a preprocessed byte array
     * @param data The image data as a byte array
     */
    void setData(byte[] data);
}
