package com.fenrevia.image.jpeg2000.codec;

/**
 * Image and tile geometry (SIZ) of a JPEG 2000 codestream.
 */
public final class ImageGeometry {

    public int numComponents;

    public int width;

    public int height;

    public int offsetX;

    public int offsetY;

    public int tileWidth;

    public int tileHeight;

    public int tileOffsetX;

    public int tileOffsetY;

    /** Per component: bit depth minus one, horizontal and vertical subsampling. */
    public int[][] componentInfo;
}
