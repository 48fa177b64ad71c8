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

    /** The interpolation images are transformed with (AffineTransformOp). */
    public static RenderingHints imageInterpolation = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    /** True when images are also scaled for flagged (printing) output. */
    public static boolean flaggedScaling;

    /** How images are sized when decoded: 1 and 5 to the page, 2 and 6 to their size on the page, 0 not at all. */
    public static int sizingMode;

    private RenderSettings() {
    }
}
