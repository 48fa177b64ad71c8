package com.fenrevia.image.bmp;

import com.fenrevia.image.ImageIoDecoder;

/**
 * Decodes BMP images through the javax.imageio BMP reader.
 */
public class BmpDecoder extends ImageIoDecoder {

    public BmpDecoder() {
        super("bmp");
    }
}
