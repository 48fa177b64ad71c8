package com.fenrevia.image.png;

import com.fenrevia.image.ImageIoDecoder;

/**
 * Decodes PNG images through the javax.imageio PNG reader.
 */
public class PngDecoder extends ImageIoDecoder {

    public PngDecoder() {
        super("png");
    }
}
