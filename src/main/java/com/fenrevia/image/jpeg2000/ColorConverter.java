package com.fenrevia.image.jpeg2000;

/**
 * The CMYK to RGB converter under the name the PDF image decoder uses; see
 * {@link ColorSpaceConverter}.
 */
public class ColorConverter extends ColorSpaceConverter {
}
