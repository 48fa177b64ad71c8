/*
 * Groups a byte sink, a residual writer, and bit-count and offset counters.
 */
package com.fenrevia.image.heic.encoder;

final class CodingState {
    EncoderState byteSink = new EncoderState();
    int bitCount;
    SegmentWriter residuals = new SegmentWriter();
    int offset = 0;
}
