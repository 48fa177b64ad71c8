package org.jpedal.pdf.objects;

import java.awt.image.BufferedImage;

import org.jpedal.i.f.PdfObject;
import org.jpedal.io.ObjectReader;
import org.jpedal.utils.LogWriter;

/**
 * The appearance streams of an annotation (/AP) and their drawing.
 */
public final class AppearanceHelper {

    private AppearanceHelper() {
    }

    /**
     * The appearance dictionaries of an annotation: [0] rollover (/R), [1] down (/D), [2] normal
     * (/N). An entry that is a dictionary of states gives the state named by /AS.
     */
    public static Object[] getAppearanceStreams(final PdfAnnotation annotation, final String cacheDir) {
        final PdfObject ap = annotation.getDict(4384); // AP
        final Object[] streams = new Object[3];
        if (ap != null) {
            final int[] keys = {34, 20, 30}; // R, D, N
            for (int i = 0; i < 3; i++) {
                PdfObject entry = ap.getDict(keys[i]);
                final String state = annotation.getName(4387); // AS
                if (entry != null && !entry.hasStream() && state != null) {
                    entry = entry.getDict(key(state));
                }
                streams[i] = entry;
            }
        }
        return streams;
    }

    private static int key(final String name) {
        final byte[] b = name.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return org.jpedal.i.f.TagResolver.parseTagBytes(0, b.length, b);
    }

    /**
     * The appearance stream drawn at the given scale. Drawing a form stream needs the
     * content-stream decoder, which is not in the build yet: until then there is no image.
     */
    public static BufferedImage renderForm(final PdfAnnotation annotation, final ObjectReader reader, final PdfObject appearance,
                                           final int subtype, final int x, final int y, final int rotation, final float scale) {
        LogWriter.writeLog("No appearance drawn for annotation " + annotation.getObjectRef() + ": the content decoder is not in the build");
        return null;
    }
}
