package com.fenrevia.image.heic.encoder;

/**
 * Sample buffer container.
 */
final class SampleBuffer {

    /**
     * Sample data.
     */
    byte[] samples;
}
