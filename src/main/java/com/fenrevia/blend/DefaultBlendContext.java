/*
 * Blends a source raster over a backdrop raster, pixel by pixel, into an output raster. compose
 * walks the area the two inputs share and turns each pixel into non-premultiplied ARGB through its
 * colour model. It hands each pair to blend, then writes the result back in the destination
 * model's layout. blend does source-over alpha compositing and takes the colour mixing rule from
 * mix, which picks the formula by comparing mode with the key constants. The only state is the
 * final fields set at construction, so dispose has nothing to release.
 */
package com.fenrevia.blend;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.GenericColorSpace;
import org.jpedal.i.f.PdfObject;

/**
 * Composites a source over a backdrop in Normal or one of the separable PDF blend modes
 * (Multiply, Screen, Overlay, Darken, Lighten, ColorDodge, ColorBurn, HardLight, SoftLight,
 * Difference, Exclusion), with the source alpha scaled by a constant alpha. Colours are read and
 * written through the rasters' colour models.
 */
final class DefaultBlendContext implements CompositeContext {

    /**
     * mode is compared with these keys; any other value, Normal included, falls through to the
     * source colour in mix.
     */
    private static final int MULTIPLY = PdfObject.key("Multiply"), SCREEN = PdfObject.key("Screen"),
            OVERLAY = PdfObject.key("Overlay"), DARKEN = PdfObject.key("Darken"), LIGHTEN = PdfObject.key("Lighten"),
            COLOR_DODGE = PdfObject.key("ColorDodge"), COLOR_BURN = PdfObject.key("ColorBurn"),
            HARD_LIGHT = PdfObject.key("HardLight"), SOFT_LIGHT = PdfObject.key("SoftLight"),
            DIFFERENCE = PdfObject.key("Difference"), EXCLUSION = PdfObject.key("Exclusion");

    private final ColorModel srcModel, dstModel;
    private final int mode;
    private final float alpha;

    DefaultBlendContext(final ColorModel srcModel, final ColorModel dstModel, final int mode, final float alpha) {
        this.srcModel = srcModel;
        this.dstModel = dstModel;
        this.mode = mode;
        this.alpha = alpha;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void compose(final Raster src, final Raster dst, final WritableRaster out) {
        // Only the overlap of the two inputs is written, so a larger output keeps its pixels
        // beyond it.
        final int w = Math.min(src.getWidth(), dst.getWidth()), h = Math.min(src.getHeight(), dst.getHeight());
        // Passing the previous array back to getDataElements lets the raster refill it instead of
        // allocating one per pixel.
        Object srcPixel = null, dstPixel = null, outPixel = null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                srcPixel = src.getDataElements(x, y, srcPixel);
                dstPixel = dst.getDataElements(x, y, dstPixel);
                final int s = srcModel.getRGB(srcPixel), d = dstModel.getRGB(dstPixel);
                // The result is encoded with dstModel, so out must share the destination's pixel
                // layout.
                outPixel = dstModel.getDataElements(blend(s, d), outPixel);
                out.setDataElements(x, y, outPixel);
            }
        }
    }

    /** The backdrop d with the source s composited over it (both non-premultiplied ARGB). */
    int blend(final int s, final int d) {
        // Only the source alpha is scaled by the constant alpha; the backdrop's is used as stored.
        final float as = (s >>> 24) / 255f * alpha, ab = (d >>> 24) / 255f;
        // Union of the two coverages, for example as = 0.5 and ab = 0.5 give ao = 0.75.
        final float ao = as + ab - as * ab;
        // Both inputs transparent give transparent black, which also keeps the division below from
        // dividing by zero.
        if (ao <= 0) {
            return 0;
        }
        int rgb = 0;
        // Shifts 16, 8 and 0 visit red, green and blue; alpha is written separately at the end.
        for (int shift = 16; shift >= 0; shift -= 8) {
            final float cs = (s >> shift & 255) / 255f, cb = (d >> shift & 255) / 255f;
            // Where the backdrop is transparent (ab = 0) the source colour is used unmixed; the
            // blend result counts in proportion to ab.
            final float mixed = (1 - ab) * cs + ab * mix(cb, cs);
            // Dividing by ao un-premultiplies: Normal, cs = 1, cb = 0, as = 0.5, ab = 1 gives
            // mixed = 1 and co = 0.5, stored as 128.
            final float co = (as * mixed + (1 - as) * ab * cb) / ao;
            rgb |= Math.round(Math.max(0, Math.min(1, co)) * 255) << shift;
        }
        // ao = 0.75 is stored as alpha 191.
        return Math.round(ao * 255) << 24 | rgb;
    }

    /** The blend function B(cb, cs) of the mode (the source colour for Normal and unknown modes). */
    private float mix(final float cb, final float cs) {
        if (mode == MULTIPLY) {
            return cb * cs;
        } else if (mode == SCREEN) {
            return cb + cs - cb * cs;
        } else if (mode == OVERLAY) {
            // Overlay is HardLight with the backdrop and source swapped.
            return hardLight(cs, cb);
        } else if (mode == DARKEN) {
            return Math.min(cb, cs);
        } else if (mode == LIGHTEN) {
            return Math.max(cb, cs);
        } else if (mode == COLOR_DODGE) {
            // A black backdrop stays black and a white source gives white; cb = 0.4, cs = 0.5
            // gives 0.8.
            return cb == 0 ? 0 : cs >= 1 ? 1 : Math.min(1, cb / (1 - cs));
        } else if (mode == COLOR_BURN) {
            return cb >= 1 ? 1 : cs <= 0 ? 0 : 1 - Math.min(1, (1 - cb) / cs);
        } else if (mode == HARD_LIGHT) {
            return hardLight(cb, cs);
        } else if (mode == SOFT_LIGHT) {
            if (cs <= 0.5f) {
                return cb - (1 - 2 * cs) * cb * (1 - cb);
            }
            // Below cb = 0.25 a cubic is used in place of the square root.
            final float dcb = cb <= 0.25f ? ((16 * cb - 12) * cb + 4) * cb : (float) Math.sqrt(cb);
            return cb + (2 * cs - 1) * (dcb - cb);
        } else if (mode == DIFFERENCE) {
            return Math.abs(cb - cs);
        } else if (mode == EXCLUSION) {
            return cb + cs - 2 * cb * cs;
        }
        return cs;
    }

    private static float hardLight(final float cb, final float cs) {
        // Multiplies by 2cs up to cs = 0.5, else screens with 2cs - 1; cb = 0.5, cs = 0.75 gives
        // 0.75.
        return cs <= 0.5f ? cb * 2 * cs : cb + (2 * cs - 1) - cb * (2 * cs - 1);
    }
}
