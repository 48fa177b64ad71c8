/*
 * Reads a JPEG quantization table segment into up to four 64-entry tables, which are kept by table
 * id. Each table is prescaled as soon as it is read, so tables holds scaled values and not the raw
 * ones. A running byte count must match the segment's declared length, or IOException is thrown.
 */
package com.fenrevia.image.jpeg.header;

import com.fenrevia.image.raster.ByteSource;

import java.io.IOException;

/**
 * reads and implements the quantization tables
 */
final public class QuantTable {

    /**
     * The element precision in bits (8 or 16) for each table id.
     */
    private final int[] precisions;
    public final int[][] tables;

    public QuantTable() {
        precisions = new int[4];
        tables = new int[4][64];
    }

    public void readFrom(final ByteSource r, final int[] nonZigZag) throws IOException {

        int bytesRead = 2;
        final int sectionSize = r.readUnsignedShort();

        while (bytesRead < sectionSize) {

            final int value = r.readUnsignedByte();
            bytesRead++;

            final int tableID = value & 15;
            if (tableID > 3) {
                throw new IOException("Quantization table error");
            }

            // The high nibble 0 means 8-bit entries and 1 means 16-bit entries; any other value is
            // rejected.
            precisions[tableID] = value >> 4;

            switch (precisions[tableID]) {
                case 0:
                    precisions[tableID] = 8;
                    break;
                case 1:
                    precisions[tableID] = 16;
                    break;
                default:
                    throw new IOException("Quantization table error");
            }
            if (precisions[tableID] == 8) {
                for (int j = 0; j < 64; j++) {
                    if (bytesRead > sectionSize) {
                        throw new IOException("Quantization table error");
                    }
                    tables[tableID][j] = r.readUnsignedByte();
                    bytesRead++;
                }
            } else {
                for (int j = 0; j < 64; j++) {
                    if (bytesRead > sectionSize) {
                        throw new IOException("Quantization table error");
                    }

                    // A 16-bit entry uses two bytes of the segment, so the count goes up by 2.
                    tables[tableID][j] = r.readUnsignedShort();
                    bytesRead += 2;
                }
            }
            // Runs once for each table read; reading the same id again overwrites and rescales it.
            prescale(tables[tableID], nonZigZag);
        }

        if (bytesRead != sectionSize) {
            throw new IOException("Quantization table error");
        }
    }

    /**
     * nonZigZag maps each block position to an index in the table. The first loop gives each row
     * of eight positions one factor, and the second loop gives each column one factor. Each entry
     * is therefore multiplied by two factors and then shifted right by 6. For position 0 with a
     * raw value of 16, that is 16*90*90 = 129600, and 129600 >> 6 = 2025.
     */
    private static void prescale(final int[] table, int[] nonZigZag) {

        // apply the scale factors along one axis of the block
        for (int j = 0; j < 8; j++) {
            table[nonZigZag[j]] *= 90;
            table[nonZigZag[j + 32]] *= 90;
            table[nonZigZag[j + 16]] *= 118;
            table[nonZigZag[j + 48]] *= 49;
            table[nonZigZag[j + 40]] *= 71;
            table[nonZigZag[j + 8]] *= 126;
            table[nonZigZag[j + 56]] *= 25;
            table[nonZigZag[j + 24]] *= 106;
        }

        // then along the other axis
        for (int k = 0; k < 8; k++) {
            table[nonZigZag[k << 3]] *= 90;
            table[nonZigZag[4 + (k << 3)]] *= 90;
            table[nonZigZag[2 + (k << 3)]] *= 118;
            table[nonZigZag[6 + (k << 3)]] *= 49;
            table[nonZigZag[5 + (k << 3)]] *= 71;
            table[nonZigZag[1 + (k << 3)]] *= 126;
            table[nonZigZag[7 + (k << 3)]] *= 25;
            table[nonZigZag[3 + (k << 3)]] *= 106;
        }

        // For these non-negative values the shift equals integer division by 64.
        for (int k = 0; k < 64; k++) {
            table[k] >>= 6;
        }
    }
}
