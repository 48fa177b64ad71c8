package com.fenrevia.image.webp.encoder;

/**
 * Helpers of the DC prediction, on samples stored minus 128.
 */
final class Prediction {

    private Prediction() {
    }

    /**
     * Clamps a reconstructed sample to the signed range -128..127.
     */
    static int clamp(final int value) {
        return value < -128 ? -128 : Math.min(value, 127);
    }

    /**
     * @return the sum of the 16 samples
     */
    static int sum(final byte[] samples) {
        return sumFrom(samples, 0);
    }

    /**
     * @return the sum of the 16 samples starting at from
     */
    static int sumFrom(final byte[] samples, final int from) {
        int sum = 0;
        for (int i = from; i < from + 16; i++) {
            sum += samples[i];
        }
        return sum;
    }
}
