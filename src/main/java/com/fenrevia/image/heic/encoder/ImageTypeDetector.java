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

    // ---- HTML output and command line ----
}
