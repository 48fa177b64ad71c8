package com.fenrevia.image.bmp.encoder;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.tiff2.ImageMetadata;

/**
 * <p>
 * Image metadata for BMP images.
 * </p>
 */
public final class BmpImageType extends ImageMetadata {

    /**
     * Sets no fields of its own, so the instance carries only what ImageMetadata's constructor
     * sets.
     */
    public BmpImageType() {
        final ImageType type = ImageType.BMP_IMAGE;
    }
}
