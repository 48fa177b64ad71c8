package org.jpedal.render.output.io;

/**
 * An image file format the output writes: its extension (with the dot), the ImageIO format name
 * and the MIME type.
 */
public enum ImageFileType {
    PNG(".png", "png", "image/png"),
    JPG(".jpg", "jpeg", "image/jpeg");

    private final String extension;
    private final String formatName;
    private final String mimeType;

    ImageFileType(final String extension, final String formatName, final String mimeType) {
        this.extension = extension;
        this.formatName = formatName;
        this.mimeType = mimeType;
    }

    /** The file extension with its leading dot, e.g. ".png". */
    public String getFileExtension() {
        return extension;
    }

    /** The ImageIO format name. */
    public String getFormatName() {
        return formatName;
    }

    /** The MIME type. */
    public String getMimeType() {
        return mimeType;
    }
}
