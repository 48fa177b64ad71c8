/*
 * Holds an image's width, height and whether it can be read and written, all set through final
 * setters.
 */
package com.fenrevia.image.tiff2;

import com.fenrevia.image.ImageType;

import org.jpedal.render.output.a.a;

public class ImageMetadata {

    //height of image
    private int height;

    //width of image
    private int width;

    //whether an image is readable
    private boolean readable;

    //whether an image is writable
    private boolean writable;

    public ImageMetadata(){
        final ImageType imageType = ImageType.UNSUPPORTED_IMAGE;
    }

    public final void setHeight(final int height) {
        this.height = height;
    }

    public final void setWidth(final int width) {
        this.width = width;
    }

    public final void setInputSupported(final boolean readable) {
        this.readable = readable;
    }

    public final void setOutputSupported(final boolean writable) {
        this.writable = writable;
    }

    @Override
    public String toString() {
        // Builds a property object and lets addProperties fill it, so toString shows whatever that
        // object's toString produces.
        final org.jpedal.render.output.a.b properties= a.a();
        addProperties(properties);
        return properties.toString();
    }

    /**
     * Adds width, height, isReadable and isWritable in that order; it is protected so subclasses
     * can add these four entries to their own property object.
     */
    protected final void addProperties(final org.jpedal.render.output.a.b properties) {
        properties.a("width",width);
        properties.a("height",height);
        properties.a("isReadable",readable);
        properties.a("isWritable", writable);
    }
}
