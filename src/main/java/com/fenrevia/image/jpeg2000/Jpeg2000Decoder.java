package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.ImageIoDecoder;

/**
 * Decodes JPEG 2000 images (JP2 files and raw codestreams) through the jai-imageio JPEG 2000
 * plugin of javax.imageio.
 */
public class Jpeg2000Decoder extends ImageIoDecoder {

    public Jpeg2000Decoder() {
        super("jpeg2000");
    }
}
