package com.fenrevia.image.heic.metadata;

import com.fenrevia.image.tiff2.ImageMetadata;

/**
 * Image metadata for HEIC images.
 */
public final class HeicMetadata extends ImageMetadata {
}
