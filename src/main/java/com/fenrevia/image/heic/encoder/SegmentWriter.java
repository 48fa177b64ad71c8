package com.fenrevia.image.heic.encoder;

final class SegmentWriter {
    int count;

    static void writeHeader(BitWriter writer, int nalType, int layerId, int temporalId) {
        writer.writeZeroBits(1);
        writer.writeBits(nalType, 6);
        writer.writeBits(layerId, 6);
        writer.writeBits(temporalId + 1, 3);
    }
}
