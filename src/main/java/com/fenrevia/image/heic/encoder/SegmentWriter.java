package com.fenrevia.image.heic.encoder;

final class SegmentWriter {
    int count;
    /** Type of the NAL unit that the header announces. */
    int nalUnitType;

    static void writeHeader(CabacEncoder writer, int nalType, int layerId, int temporalId) {
        writer.writeZeroBits(1);
        writer.writeBits(nalType, 6);
        writer.writeBits(layerId, 6);
        writer.writeBits(temporalId + 1, 3);
    }
}
