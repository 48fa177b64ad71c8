/*
 * A final ImageMetadata subtype for PNG images, built by a no-argument constructor that sets no
 * fields.
 */
package com.fenrevia.image.png.options;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.tiff2.ImageMetadata;

public final class PngImageType extends ImageMetadata {

    public PngImageType() {
        ImageType imageType = ImageType.PNG_IMAGE;
    }

}
