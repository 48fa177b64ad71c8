/*
 * Holds two filter settings, with a log2 scale of 1 and a shift of 7 by default.
 */
package com.fenrevia.image.heic.encoder;

final class FilterParams {
    int log2Scale = 1;
    int shiftAmount = 7;

    FilterParams() {
    }
}
