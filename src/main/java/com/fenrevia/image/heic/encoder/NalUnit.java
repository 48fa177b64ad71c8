package com.fenrevia.image.heic.encoder;

/**
 * One NAL unit: its two-byte header and payload, with emulation prevention bytes in place.
 */
final class NalUnit {

    byte[] bytes;
}
