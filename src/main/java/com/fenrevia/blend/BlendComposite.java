/*
 * Selects the per-pixel compositing context from an integer mode and an alpha fixed at
 * construction. Four mode values get a BlendContext, which ignores the colour models and the
 * alpha. One value gets a ColorMixContext. Any other value falls through to a DefaultBlendContext
 * built with both models, the mode and the alpha.
 */
package com.fenrevia.blend;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

public final class BlendComposite implements Composite {

    private final int mode;
    private final float alpha;

    public BlendComposite(final int mode, final float alpha) {
        this.mode = mode;
        this.alpha = alpha;
    }

    @Override
    public final CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel, final RenderingHints hints) {
        switch (mode) {
            case -2139971891:
            case -2004966240:
            case 1590581:
            case 1060912981:
                return new BlendContext(mode);

            case 489767774:
                return new ColorMixContext(srcColorModel, dstColorModel, alpha);
        }

        return new DefaultBlendContext(srcColorModel, dstColorModel, mode, alpha);
    }
}
