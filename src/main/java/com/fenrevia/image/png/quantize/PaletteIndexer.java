package com.fenrevia.image.png.quantize;

/**
 * Builds a 256-colour palette for an image with {@link WuQuantizer}.
 */
public final class PaletteIndexer {

    /**
     * @param argb the pixels, row by row (left unchanged)
     * @param width image width
     * @param height image height
     * @return 256 RGB triples (768 bytes)
     */
    public byte[] createPalette(final int[] argb, final int width, final int height) {
        return (byte[]) new WuQuantizer().quantize(argb.clone(), width, height)[0];
    }
}
