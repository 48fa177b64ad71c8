package org.jpedal.color;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.jpedal.i.f.TagResolver;
import org.jpedal.utils.LogWriter;

/**
 * A colour space and its current paint. The id is the name key of the colour space (DeviceRGB,
 * Pattern...), hashed as every PDF name is. Colour values are turned into RGB by the PDFBox colour
 * space underneath (ICC profiles, Lab, tint transforms and palettes included).
 */
public class GenericColorSpace implements Cloneable {

    /** Name keys of the colour space families. */
    public static final int DEVICE_RGB = 1785221209, DEVICE_GRAY = 1568372915, DEVICE_CMYK = 1498837125,
            ICC = 1247168582, INDEXED = 895578984, SEPARATION = -2073385820, DEVICEN = 960981604, PATTERN = 1146450818;

    private final int id;
    private final PDColorSpace colorSpace;
    private PdfPaint color = new PdfColor(0, 0, 0);
    private float[] values;

    /** A DeviceRGB colour space painting black. */
    public GenericColorSpace() {
        this(DEVICE_RGB);
    }

    /** A device colour space (DeviceGray, DeviceRGB or DeviceCMYK by its name key) painting its initial colour. */
    public GenericColorSpace(final int id) {
        this(id, id == DEVICE_GRAY ? PDDeviceGray.INSTANCE : id == DEVICE_CMYK ? PDDeviceCMYK.INSTANCE : PDDeviceRGB.INSTANCE);
    }

    /** A colour space of the given name key over a PDFBox colour space, painting its initial colour. */
    public GenericColorSpace(final int id, final PDColorSpace colorSpace) {
        this.id = id;
        this.colorSpace = colorSpace;
        if (colorSpace != null && id != PATTERN) {
            setColor(colorSpace.getInitialColor().getComponents());
        }
    }

    /** A colour space over a PDFBox colour space, its id from the colour space's family name. */
    public static GenericColorSpace create(final PDColorSpace colorSpace) {
        return new GenericColorSpace(key(colorSpace.getName()), colorSpace);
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

    /** The PDFBox colour space underneath (null for none). */
    public PDColorSpace getPDColorSpace() {
        return colorSpace;
    }

    /** The number of colour components of a colour in this space. */
    public int getColorComponentCount() {
        return colorSpace == null ? 3 : colorSpace.getNumberOfComponents();
    }

    /** The current paint. */
    public PdfPaint getColor() {
        return color;
    }

    /** Sets the current paint. */
    public void setColor(final PdfPaint color) {
        this.color = color;
    }

    /** The colour components last set, or null. */
    public float[] getColorValues() {
        return values;
    }

    /** Sets the colour from its components in this space; out-of-range values are clamped by the conversion. */
    public void setColor(final float[] components) {
        values = components.clone();
        if (colorSpace == null) {
            return;
        }
        try {
            final float[] full = new float[colorSpace.getNumberOfComponents()];
            System.arraycopy(components, 0, full, 0, Math.min(full.length, components.length));
            final float[] rgb = colorSpace.toRGB(full);
            color = new PdfColor(to255(rgb[0]), to255(rgb[1]), to255(rgb[2]));
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog(e);
        }
    }

    private static int to255(final float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    /** A copy of this colour space holding the same colour (as q saves it). */
    public GenericColorSpace copy() {
        try {
            final GenericColorSpace c = (GenericColorSpace) super.clone();
            c.values = values == null ? null : values.clone();
            return c;
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return colorSpace == null ? String.valueOf(id) : colorSpace.getName();
    }
}
