package com.fenrevia.image.heic.encoder;

/**
 * Static helpers that the whole tree calls under this name: image formats and types, compression,
 * matrices, PDF objects and text. Each member is here because a file of the tree calls it.
 */
public final class ImageTypeDetector {

    private ImageTypeDetector() {
    }

    // ---- image library: formats, image types, compression ----

    // ---- HEIC and JPEG 2000 codecs ----

    // ---- PDF engine: matrices, PDF objects, colour ----

    /**
     * An object of the given kind made from raw PDF bytes: a reference "n g R" is read from the
     * file, a dictionary (with any stream after it) is parsed. It keeps ref's reference unless
     * the bytes name another.
     */
    public static org.jpedal.i.f.PdfObject createObject(final org.jpedal.i.f.PdfObject ref, final org.jpedal.io.ObjectReader reader,
                                                        final byte[] data, final int type) {
        final org.jpedal.i.f.PdfObject object = new org.jpedal.i.f.PdfObject(ref.getReference());
        object.setUnresolvedData(data, type);
        object.setStatus(data.length > 0 && data[data.length - 1] == 'R' ? org.jpedal.i.f.PdfObject.UNRESOLVED_REF
                : org.jpedal.i.f.PdfObject.UNRESOLVED_DATA);
        reader.readObject(object);
        return object;
    }

    // ---- HTML output and command line ----
}
