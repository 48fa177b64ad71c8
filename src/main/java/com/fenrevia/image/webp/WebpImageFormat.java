/*
 * Describes WebP images through the metadata inherited from its parent, which the constructor sets
 * up.
 */
package com.fenrevia.image.webp;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.tiff2.ImageMetadata;

/**
 * Stores WebP capabilities
 *
 */
public final class WebpImageFormat extends ImageMetadata {

    public WebpImageFormat() {

        super();

        final ImageType imageType = ImageType.WEBP_IMAGE;
    }
}
