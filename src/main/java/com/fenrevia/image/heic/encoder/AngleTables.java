package com.fenrevia.image.heic.encoder;

/**
 * Angles of the H.265 angular intra prediction modes, in 1/32 sample steps.
 */
final class AngleTables {

    private AngleTables() {
    }

    /** intraPredAngle of each mode; planar (0) and DC (1) have none. */
    static final int[] angles = {
        0, 0, 32, 26, 21, 17, 13, 9, 5, 2, 0, -2, -5, -9, -13, -17, -21, -26,
        -32, -26, -21, -17, -13, -9, -5, -2, 0, 2, 5, 9, 13, 17, 21, 26, 32
    };

    /** invAngle of modes 11 to 25, at index mode - 11. */
    static final int[] inverseAngles = {
        -4096, -1638, -910, -630, -482, -390, -315, -256, -315, -390, -482, -630, -910, -1638, -4096
    };
}
