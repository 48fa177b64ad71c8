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

    /** Product of two 3x3 matrices (row vectors: a point times a, then times b). */
    public static float[][] multiply(final float[][] a, final float[][] b) {
        final float[][] r = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        return r;
    }

    /** A TYPE_INT_ARGB copy of the image. */
    public static java.awt.image.BufferedImage copyToArgb(final java.awt.image.BufferedImage image) {
        final java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(),
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        final java.awt.Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** The whole stream as UTF-8 text, closing it; empty for a null stream or a read error. */
    public static String readToString(final java.io.InputStream stream) {
        if (stream == null) {
            return "";
        }
        try (java.io.InputStream in = stream) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (final java.io.IOException e) {
            org.jpedal.utils.LogWriter.writeLog(e);
            return "";
        }
    }

    /** The whole stream as UTF-8 text (see {@link #readToString}). */
    public static String readText(final java.io.InputStream stream) {
        return readToString(stream);
    }

    /**
     * Named command-line arguments: each "--name" is a key; the argument after it is its value
     * unless that starts with "--" too, in which case the key gets an empty value. Arguments
     * that follow no key are ignored.
     */
    public static java.util.Map<String, String> parseArguments(final String[] args) {
        final java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                final boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("--");
                map.put(args[i], hasValue ? args[++i] : "");
            }
        }
        return map;
    }
}
