package com.fenrevia.image.jpeg.options;

import com.fenrevia.image.tiff2.ImageMetadata;

/**
 * Image metadata for JPEG images.
 */
public final class JpegMetadata extends ImageMetadata {
}
