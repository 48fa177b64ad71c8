package com.fenrevia.image;

/**
 * Image formats recognised from the first bytes of the data.
 */
public enum ImageType {
    BMP_IMAGE,
    GIF_IMAGE,
    ANIMATED_GIF,
    HEIC_IMAGE,
    HEIC_MULTI_FRAME_IMAGE,
    JPEG_IMAGE,
    JPEG2000_IMAGE,
    PNG_IMAGE,
    TIFF_IMAGE,
    WEBP_IMAGE,
    DICOM_IMAGE,
    PSD_IMAGE,
    SGI_IMAGE,
    WMF_IMAGE,
    EMF_IMAGE,
    UNSUPPORTED_IMAGE
}
