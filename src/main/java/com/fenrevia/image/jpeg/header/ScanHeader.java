/*
 * Reads a JPEG start-of-scan segment: the component count, then an id byte and a table-selector
 * byte for each component. After these come the spectral start byte and two bytes that are
 * skipped, and the byte count must equal the declared length.
 */
package com.fenrevia.image.jpeg.header;

import com.fenrevia.image.raster.ByteSource;

import java.io.IOException;

/**
 * Reads the start of scan header
 */
final public class ScanHeader {

    public int componentCount;
    public int spectralStart;
    public org.jpedal.a.e[] scanComponents;

    public void readFrom(ByteSource r) throws IOException {

        int bytesRead = 2;
        final int sectionSize = r.readUnsignedShort();

        componentCount = r.readUnsignedByte();
        bytesRead++;

        scanComponents = new org.jpedal.a.e[componentCount];

        for (int component = 0; component < componentCount; component++) {

            scanComponents[component] = new org.jpedal.a.e();

            if (bytesRead > sectionSize) {
                throw new IOException("Scan Info Error");
            }
            scanComponents[component].m = r.readUnsignedByte(); //id
            bytesRead++;

            final int value = r.readUnsignedByte(); // index into AC and DC tables, first half is DC
            bytesRead++;

            // The high nibble goes to l and the low nibble to k.
            scanComponents[component].l = value >> 4;
            scanComponents[component].k = value & 15;
        }

        spectralStart = r.readUnsignedByte(); // Ss
        bytesRead++;

        // These two bytes count toward the length but are not kept.
        r.skip(2);
        bytesRead += 2;

        // Any difference between the bytes read and the declared length is treated as a corrupt
        // scan header.
        if (bytesRead != sectionSize) {
            throw new IOException("Scan Info Error");
        }
    }

}
