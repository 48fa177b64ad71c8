package org.jpedal.color;

import java.util.HashMap;
import java.util.Map;
import org.jpedal.i.f.PdfObject;

/**
 * Names of colour space families by their name keys (for messages).
 */
public final class ColorSpaceNames {

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (final String name : new String[]{"DeviceGray", "DeviceRGB", "DeviceCMYK", "CalGray", "CalRGB", "Lab", "ICCBased",
                "Indexed", "Separation", "DeviceN", "Pattern"}) {
            NAMES.put(PdfObject.key(name), name);
        }
    }

    private ColorSpaceNames() {
    }

    /** The name of a colour space family, or its key as text when it is not a family name. */
    public static String getName(final int id) {
        final String name = NAMES.get(id);
        return name == null ? String.valueOf(id) : name;
    }
}
