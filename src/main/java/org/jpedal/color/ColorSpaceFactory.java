package org.jpedal.color;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.jpedal.i.f.PdfArray;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.utils.LogWriter;

/**
 * Makes colour spaces from their PDF definitions: a family name, or an array such as
 * [/Indexed base hival lookup], [/ICCBased stream], [/Separation name alternate tint],
 * [/DeviceN names alternate tint], [/Lab dict] or [/Pattern base]. PDFBox reads the spaces.
 */
public final class ColorSpaceFactory {

    private ColorSpaceFactory() {
    }

    /** The colour space of an array definition. */
    public static GenericColorSpace createFromArray(final PdfObjectReader reader, final PdfArray array) {
        final COSArray cos = new COSArray();
        for (int i = 0; i < array.size(); i++) {
            final COSBase b = array.getCOSObject(i);
            cos.add(b == null ? COSNull.NULL : b);
        }
        return create(cos);
    }

    /** The device colour space of a name key (DeviceRGB when the key is not a device space). */
    public static GenericColorSpace createFromId(final int id, final Object unused, final PdfObjectReader reader) {
        if (id == GenericColorSpace.DEVICE_GRAY) {
            return new GrayColorSpace();
        } else if (id == GenericColorSpace.DEVICE_CMYK) {
            return new GenericColorSpace(GenericColorSpace.DEVICE_CMYK);
        } else if (id == GenericColorSpace.PATTERN) {
            return new PatternColorSpace(null);
        }
        return new RGBColorSpace();
    }

    /** The colour space of a PDF definition (a name or an array); DeviceGray when it cannot be read. */
    public static GenericColorSpace create(final COSBase definition) {
        final COSBase def = definition instanceof COSObject ? ((COSObject) definition).getObject() : definition;
        try {
            if (def instanceof COSArray && ((COSArray) def).size() > 0) {
                final COSArray array = (COSArray) def;
                final COSBase family = array.getObject(0);
                if (COSName.INDEXED.equals(family) || COSName.getPDFName("I").equals(family)) {
                    return indexed(array);
                } else if (COSName.PATTERN.equals(family)) {
                    return new PatternColorSpace(array.size() > 1 ? PDColorSpace.create(array.getObject(1)) : null);
                }
            } else if (COSName.PATTERN.equals(def)) {
                return new PatternColorSpace(null);
            }
            return GenericColorSpace.create(PDColorSpace.create(def));
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " reading colour space");
            return new GrayColorSpace();
        }
    }

    /** An Indexed space: the base space with its palette. */
    private static GenericColorSpace indexed(final COSArray array) throws IOException {
        final GenericColorSpace base = create(array.getObject(1));
        final int n = base.getBaseComponentCount();
        final int hival = array.getObject(2) instanceof COSNumber ? ((COSNumber) array.getObject(2)).intValue() : 255;
        final COSBase lookup = array.getObject(3);
        byte[] data = new byte[0];
        if (lookup instanceof COSString) {
            data = ((COSString) lookup).getBytes();
        } else if (lookup instanceof COSStream) {
            try (InputStream in = ((COSStream) lookup).createInputStream()) {
                data = in.readAllBytes();
            }
        }
        final byte[] map = new byte[(Math.max(0, Math.min(255, hival)) + 1) * n];
        System.arraycopy(data, 0, map, 0, Math.min(map.length, data.length));
        final GenericColorSpace indexed = new GenericColorSpace(base.getID(), base.getPDColorSpace());
        indexed.setIndex(map, hival + 1);
        indexed.setColor(new float[]{0});
        return indexed;
    }
}
