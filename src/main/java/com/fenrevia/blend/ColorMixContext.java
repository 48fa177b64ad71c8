/*
 * Mixes a source raster into a destination pixel by pixel, reading both through the normalized
 * components of the colour models given at construction. The source's first normalized component,
 * scaled by the constructor alpha, is the mixing weight. Each destination colour channel, and its
 * alpha, moves toward 1 by that weight.
 */
package com.fenrevia.blend;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class ColorMixContext implements CompositeContext {

    private final float alpha;
    private final ColorModel srcModel, dstModel;

    ColorMixContext(final ColorModel src, final ColorModel dst, final float a) {
        srcModel = src;
        dstModel = dst;
        alpha = a;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void compose(final Raster src, final Raster dstIn, final WritableRaster dstOut) {

        int srcNumComponents = srcModel.getNumComponents();
        int dstNumComponents = dstModel.getNumComponents();
        int dstNumColor = dstModel.getNumColorComponents();
        boolean dstHasAlpha = dstModel.hasAlpha();

        // Only the region common to all three rasters is processed.
        int width = Math.min(Math.min(src.getWidth(), dstIn.getWidth()), dstOut.getWidth());
        int height = Math.min(Math.min(src.getHeight(), dstIn.getHeight()),
                dstOut.getHeight());

        float[] srcPix = new float[srcNumComponents];
        float[] dstPix = new float[dstNumComponents];

        Object srcData = null;
        Object dstData = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The data objects and component arrays are reused across pixels, with each call
                // filling the array passed in.
                dstData = dstIn.getDataElements(x, y, dstData);
                dstPix = dstModel.getNormalizedComponents(dstData, dstPix, 0);

                srcData = src.getDataElements(x, y, srcData);
                srcPix = srcModel.getNormalizedComponents(srcData, srcPix, 0);

                float srcAlpha = srcPix[0] * alpha;

                float dstAlpha = dstHasAlpha ? dstPix[dstNumColor] : 1;
                float a = 0;
                // Each channel becomes s + d - s*d, where s is the weight and d the destination
                // value; s = 0.5 and d = 0.4 give 0.7, and alpha follows the same rule. A fully
                // transparent destination keeps its colours and is written back with alpha 0.
                if (dstAlpha != 0) {
                    a = dstAlpha + srcAlpha - srcAlpha * dstAlpha;
                    for (int b = 0; b < dstNumColor; b++) {
                        dstPix[b] = srcAlpha + dstPix[b] - srcAlpha * dstPix[b];
                    }
                }
                // Without a destination alpha, the computed a is dropped and only the colours
                // change.
                if (dstHasAlpha) {
                    dstPix[dstNumColor] = a;
                }
                dstData = dstModel.getDataElements(dstPix, 0, dstData);
                dstOut.setDataElements(x, y, dstData);
            }
        }
    }
}
