package com.fenrevia.image.tiff.metadata;

import com.fenrevia.image.tiff2.ImageMetadata;

/**
 * Image metadata for TIFF images.
 */
public final class TiffMetadata extends ImageMetadata {
}
