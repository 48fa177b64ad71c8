/*
 * Parses a JPEG start-of-frame segment from a ByteSource into precision, height, width and one
 * ComponentInfo per component. Components are stored by their id byte, so the array position is
 * the id and not the order in the segment. A running byte count is checked against the segment's
 * declared length, and any mismatch throws IOException.
 */
package com.fenrevia.image.jpeg.header;

import com.fenrevia.image.raster.ByteSource;

import java.io.IOException;

/**
 * Read the start of frame header
 */
final public class FrameHeader {

    public int width;
    public int height;
    public int precision;

    private ComponentInfo[] components;

    public ComponentInfo[] getComponents() {
        return components.clone();
    }

    public void readFrom(ByteSource r) throws IOException {

        // Starts at 2 because the declared length includes its own two bytes.
        int bytesRead = 2;
        int sectionSize = r.readUnsignedShort();
        precision = r.readUnsignedByte();
        bytesRead++;
        height = r.readUnsignedShort();
        bytesRead += 2;
        width = r.readUnsignedShort();
        bytesRead += 2;

        int componentCount = r.readUnsignedByte(); // components in frame
        bytesRead++;

        // Has 256 slots so any unsigned id byte can index it directly; ids absent from the frame
        // stay null.
        components = new ComponentInfo[256];

        for (int component = 1; component <= componentCount; component++) {

            if (bytesRead > sectionSize) {
                throw new IOException("corrupted Jpeg Frame Data");
            }

            int componentID = r.readUnsignedByte();
            bytesRead++;

            if (bytesRead >= sectionSize) {
                throw new IOException("corrupted Jpeg Frame Data");
            }

            int value = r.readUnsignedByte(); // sampling
            bytesRead++;

            if (components[componentID] == null) {
                components[componentID] = new ComponentInfo();
            }
            // The upper nibble is the horizontal factor and the lower nibble the vertical one,
            // e.g. 0x21 gives 2 and 1.
            components[componentID].horizontalSampling = value >> 4; // sampling
            components[componentID].verticalSampling = value & 0xf; // sampling

            components[componentID].quantTableId = r.readUnsignedByte(); // index to quantization table
            bytesRead++;
        }

        // For three components a valid length is 2+1+2+2+1+3*3 = 17.
        if (bytesRead != sectionSize) {
            throw new IOException("corrupted Jpeg Frame Data");
        }
    }
}
