package org.jpedal.color;

import java.nio.charset.StandardCharsets;

import org.jpedal.i.f.TagResolver;

/**
 * A colour space and its current paint. The id is the name key of the colour space (DeviceRGB,
 * Pattern...), hashed as every PDF name is.
 */
public class GenericColorSpace {

    private final int id;
    private PdfPaint color = new PdfColor(0, 0, 0);

    /** A DeviceRGB colour space painting black. */
    public GenericColorSpace() {
        this(key("DeviceRGB"));
    }

    /** A colour space of the given name key painting black. */
    public GenericColorSpace(final int id) {
        this.id = id;
    }

    /** The name key of a colour space name. */
    public static int key(final String name) {
        final byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        return TagResolver.parseTagBytes(0, bytes.length, bytes);
    }

    /** The name key of this colour space. */
    public int getID() {
        return id;
    }

    /** The current paint. */
    public PdfPaint getColor() {
        return color;
    }

    /** Sets the current paint. */
    public void setColor(final PdfPaint color) {
        this.color = color;
    }
}
