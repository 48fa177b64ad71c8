package org.jpedal.display;

import java.awt.RenderingHints;
import java.util.Map;

/**
 * The rendering hints the page rasters are drawn with.
 */
public final class RenderSettings {

    /** Antialiased, quality rendering with bilinear image interpolation. */
    public static final Map<RenderingHints.Key, Object> hints = Map.of(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON,
            RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY,
            RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
            RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    private RenderSettings() {
    }
}
