package org.jpedal.color;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.jpedal.utils.LogWriter;
import org.jpedal.i.f.PdfObject;

/**
 * A colour space and its current paint. The id is the name key of the colour space (DeviceRGB,
 * Pattern...), hashed as every PDF name is; an Indexed space carries the id of its base space and
 * its palette ({@link #getIndexedMap()}). Colour values are turned into RGB by the PDFBox colour
 * space underneath (ICC profiles, Lab, tint transforms included).
 */
public class GenericColorSpace implements Cloneable {

    /** Name keys of the colour space families. */
    public static final int DEVICE_RGB = 1785221209, DEVICE_GRAY = 1568372915, DEVICE_CMYK = 1498837125,
            ICC = 1247168582, INDEXED = 895578984, SEPARATION = -2073385820, DEVICEN = 960981604, PATTERN = 1146450818;

    private final int id;
    private final PDColorSpace colorSpace;
    private PdfPaint color = new PdfColor(0, 0, 0);
    private float[] values;
    private String[] names;
    private byte[] indexedMap;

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
        return new GenericColorSpace(PdfObject.key(colorSpace.getName()), colorSpace);
    }

    /** The name key of this colour space (of the base space for an Indexed one). */
    public int getID() {
        return id;
    }

    /** Same as {@link #getID()}. */
    public int getId() {
        return id;
    }

    /** The PDFBox colour space underneath (the base space for an Indexed one; null for none). */
    public PDColorSpace getPDColorSpace() {
        return colorSpace;
    }

    /** The number of components of a colour (1 for an Indexed space). */
    public int getColorComponentCount() {
        return indexedMap != null ? 1 : getBaseComponentCount();
    }

    /** The number of components of the space (of the base space for an Indexed one). */
    public int getBaseComponentCount() {
        return colorSpace == null ? 3 : colorSpace.getNumberOfComponents();
    }

    /** A Java colour space with this space's number of components, converting through PDFBox. */
    public ColorSpace getColorSpace() {
        final int n = getColorComponentCount();
        if (n == 1 && indexedMap == null && id == DEVICE_GRAY) {
            return ColorSpace.getInstance(ColorSpace.CS_GRAY);
        } else if (n == 3 && id == DEVICE_RGB) {
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
        return new ComponentSpace(n);
    }

    /** The palette of an Indexed space (entries of base components, one byte each), or null. */
    public byte[] getIndexedMap() {
        return indexedMap;
    }

    /** Sets (or with null clears) the palette; size is the number of entries (kept in the palette's length). */
    public void setIndex(final byte[] map, final int size) {
        indexedMap = map;
    }

    /** The palette turned into RGB triplets. */
    public byte[] convertIndexToRGB(final byte[] map) {
        final int n = getBaseComponentCount();
        final int entries = map.length / n;
        final byte[] rgb = dataToRGBByteArray(map, entries, 1);
        return rgb.length == entries * 3 ? rgb : new byte[entries * 3];
    }

    /** 8-bit samples of this space's base components for w x h pixels, turned into RGB bytes. */
    public byte[] dataToRGBByteArray(final byte[] data, final int w, final int h) {
        final int n = getBaseComponentCount();
        final byte[] out = new byte[w * h * 3];
        if (n == 3 && id == DEVICE_RGB) {
            System.arraycopy(data, 0, out, 0, Math.min(out.length, data.length));
            return out;
        } else if (n == 1 && id == DEVICE_GRAY) {
            for (int i = 0; i < w * h && i < data.length; i++) {
                out[3 * i] = out[3 * i + 1] = out[3 * i + 2] = data[i];
            }
            return out;
        }
        try {
            final byte[] samples = new byte[w * h * n];
            System.arraycopy(data, 0, samples, 0, Math.min(samples.length, data.length));
            final int[] offsets = new int[n];
            for (int i = 0; i < n; i++) {
                offsets[i] = i;
            }
            final WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(samples, samples.length), w, h, w * n, n, offsets, null);
            final BufferedImage rgb = colorSpace.toRGBImage(raster);
            final int[] pixels = rgb.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < pixels.length; i++) {
                out[3 * i] = (byte) (pixels[i] >> 16);
                out[3 * i + 1] = (byte) (pixels[i] >> 8);
                out[3 * i + 2] = (byte) pixels[i];
            }
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " converting image colours");
        }
        return out;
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

    /** The colourant or pattern names last set, or null. */
    public String[] getColorNames() {
        return names;
    }

    /** Sets the colour by name (a pattern space takes the pattern name as the last entry). */
    public void setColor(final String[] names) {
        this.names = names;
    }

    /** Sets the colour from integer components (0-255 for 8-bit values). */
    public void setColorValues(final int[] components) {
        final float[] f = new float[components.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = indexedMap != null ? components[i] : components[i] / 255f;
        }
        setColor(f);
    }

    /**
     * Sets the colour from its components in this space (an index for an Indexed space);
     * out-of-range values are clamped by the conversion.
     */
    public void setColor(final float[] components) {
        values = components.clone();
        if (colorSpace == null) {
            return;
        }
        try {
            final int n = colorSpace.getNumberOfComponents();
            final float[] full = new float[n];
            if (indexedMap != null && components.length > 0) {
                final int entries = indexedMap.length / n;
                final int index = Math.max(0, Math.min(entries - 1, Math.round(components[0])));
                for (int i = 0; i < n; i++) {
                    full[i] = (indexedMap[index * n + i] & 255) / 255f;
                }
            } else {
                System.arraycopy(components, 0, full, 0, Math.min(full.length, components.length));
            }
            final float[] rgb = colorSpace.toRGB(full);
            color = new PdfColor(to255(rgb[0]), to255(rgb[1]), to255(rgb[2]));
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog(e);
        }
    }

    /** Same as {@link #setColor(float[])}. */
    public void setValues(final float[] components) {
        setColor(components);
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
        return colorSpace == null ? String.valueOf(id) : (indexedMap != null ? "Indexed " : "") + colorSpace.getName();
    }

    /** A Java colour space of n components that converts through the PDFBox space. */
    private final class ComponentSpace extends ColorSpace {

        private static final long serialVersionUID = 1L;

        ComponentSpace(final int n) {
            super(n == 1 ? TYPE_GRAY : n == 3 ? TYPE_RGB : n == 4 ? TYPE_CMYK : TYPE_2CLR + Math.max(0, Math.min(13, n - 2)), n);
        }

        @Override
        public float[] toRGB(final float[] value) {
            final float[] savedValues = GenericColorSpace.this.values;
            final PdfPaint savedColor = GenericColorSpace.this.color;
            setColor(value);
            final int rgb = getColor().getRGB();
            GenericColorSpace.this.values = savedValues;
            GenericColorSpace.this.color = savedColor;
            return new float[]{(rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f};
        }

        @Override
        public float[] fromRGB(final float[] rgb) {
            throw new UnsupportedOperationException("colours are only converted to RGB");
        }

        @Override
        public float[] toCIEXYZ(final float[] value) {
            return ColorSpace.getInstance(CS_sRGB).toCIEXYZ(toRGB(value));
        }

        @Override
        public float[] fromCIEXYZ(final float[] xyz) {
            throw new UnsupportedOperationException("colours are only converted to RGB");
        }
    }
}
