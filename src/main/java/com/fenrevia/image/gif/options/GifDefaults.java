/*
 * Extends the shared image metadata base class as the GIF-specific metadata type.
 */
package com.fenrevia.image.gif.options;

import com.fenrevia.image.ImageType;
import com.fenrevia.image.tiff2.ImageMetadata;

public final class GifDefaults extends ImageMetadata {

    public GifDefaults() {
        final ImageType imageType = ImageType.GIF_IMAGE;
    }
}
