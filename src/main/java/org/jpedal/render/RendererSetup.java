package org.jpedal.render;

import org.jpedal.engine.display.settings.RenderSettings;

/**
 * Gives a renderer the settings it draws with.
 */
public final class RendererSetup {

    private RendererSetup() {
    }

    /** Applies the settings to the renderer: soft clipping for a raster renderer. */
    public static void apply(final GlyphRenderer renderer, final RenderSettings settings) {
        if (renderer instanceof ImageRenderer) {
            ((ImageRenderer) renderer).setIntValue(11, settings.isSoftClipping() ? 1 : 0);
        }
    }
}
