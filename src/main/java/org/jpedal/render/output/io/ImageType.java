package org.jpedal.render.output.io;

/**
 * What an image written by the page output is used for; {@link CustomIO#getImageTypeUsed} picks
 * the file type for each.
 */
public enum ImageType {
    /** The raster background of a page. */
    BACKGROUND,
    /** A page thumbnail. */
    THUMBNAIL,
    /** An image of the SVG page that needs its alpha channel. */
    SVG_ALPHA_REQUIRED,
    /** An image of the SVG page without transparency. */
    SVG_ALPHA_NOT_REQUIRED,
    /** A pattern, texture or shading fill drawn as an image. */
    SHADE,
    /** An annotation or form appearance. */
    FORM
}
