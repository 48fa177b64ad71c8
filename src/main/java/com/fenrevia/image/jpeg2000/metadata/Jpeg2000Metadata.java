package com.fenrevia.image.jpeg2000.metadata;

import com.fenrevia.image.tiff2.ImageMetadata;

/**
 * Image metadata for JPEG 2000 images.
 */
public final class Jpeg2000Metadata extends ImageMetadata {
}
