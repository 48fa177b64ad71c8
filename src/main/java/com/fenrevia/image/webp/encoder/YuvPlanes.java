/*
 * Holds the image dimensions and the per-plane byte arrays, and derives each plane's size from the
 * layout's shift for that plane.
 */
package com.fenrevia.image.webp.encoder;

final class YuvPlanes {

    final int width;
    final int height;

    public final byte[][] planes;

    private final PlaneLayout layout;

    YuvPlanes(final int width, final int height, final byte[][] yuv, final PlaneLayout layout) {

        this.width = width;
        this.height = height;
        this.planes = yuv;
        this.layout = layout;
    }

    final int planeWidth(final int plane) {
        // Rounds up: width 5 gives chroma width 3.
        return width + (1 << layout.horizontalShifts[plane]) - 1 >> layout.horizontalShifts[plane];
    }

    /**
     * Uses the same ceiling division as planeWidth: height 7 with shift 1 gives (7+2-1)>>1 = 4,
     * and shift 0 returns the height unchanged.
     */
    final int planeHeight(final int plane) {
        return height + (1 << layout.verticalShifts[plane]) - 1 >> layout.verticalShifts[plane];
    }
}
