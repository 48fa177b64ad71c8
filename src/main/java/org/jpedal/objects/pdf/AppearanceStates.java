package org.jpedal.objects.pdf;

import java.nio.charset.StandardCharsets;

import org.jpedal.i.f.KeyPairIterator;
import org.jpedal.i.f.PdfObject;
import org.jpedal.i.f.TagResolver;
import org.jpedal.io.ObjectReader;

/**
 * The normal appearance (/AP /N) of a form field split into its states.
 */
public final class AppearanceStates {

    private AppearanceStates() {
    }

    /**
     * The on state's name, its appearance stream and the Off appearance stream of the form's
     * normal appearance. A single stream is both appearances (and has no state name); every entry
     * is null when there is no normal appearance.
     */
    public static Object[] resolve(final FormObject form, final ObjectReader fileAccess) {
        final Object[] states = new Object[3];
        final PdfObject ap = form.getDictionary(4384); // AP
        final PdfObject normal = ap == null ? null : ap.getDictionary(30); // N
        if (normal != null && normal.hasStream()) {
            states[1] = normal;
            states[2] = normal;
        } else if (normal != null) {
            final KeyPairIterator keys = normal.getKeyIterator();
            while (keys.hasNext()) {
                final byte[] name = keys.getKey().getBytes(StandardCharsets.ISO_8859_1);
                final PdfObject stream = normal.getDictionary(TagResolver.mapTagCode(0, name.length, name));
                if ("Off".equals(keys.getKey())) {
                    states[2] = stream;
                } else if (states[0] == null) {
                    states[0] = keys.getKey();
                    states[1] = stream;
                }
                keys.next();
            }
        }
        return states;
    }
}
