/*
 * Reads a JPEG Huffman table segment into per-table symbol counts and symbols, then expands each
 * table defined so far into a caller-supplied int lookup array. The counts, symbols and present
 * flags live in the instance, so tables from earlier segments stay and are rebuilt again on each
 * later call. Lookup entries pack the code length above bit 8 and the symbol in the low byte.
 */
package com.fenrevia.image.jpeg.header;

import com.fenrevia.image.raster.ByteSource;

import java.io.IOException;

/**
 * Prepares Huffman Tables
 */
final public class HuffmanTable {

    /**
     * The indexes are table id 0-3, class 0-1 and code length minus one; each length row has room
     * for at most 200 symbols.
     */
    private final int[][][][] symbols = new int[4][2][16][200]; // tables,type,code length,baseOffset
    private final int[][][] counts = new int[4][2][16]; // tables,type,code length
    private final int[][] present = new int[4][2]; // tables,type

    public void readDefinitions(final ByteSource r, final int[][][] bytes) throws IOException {

        int bytesRead = 2;
        final int sectionSize = r.readUnsignedShort();

        while (bytesRead < sectionSize) {

            final int value = r.readUnsignedByte();
            bytesRead++;

            // The low nibble selects the table and the high nibble the class, so 0x13 means table
            // 3, class 1.
            final int tableID = value & 15;
            if (tableID > 3) {
                throw new IOException("Huffman Data Error");
            }

            final int acComponent = value >> 4;
            if (acComponent > 1) {
                throw new IOException("Huffman Data Error");
            }

            present[tableID][acComponent] = 1;

            for (int j = 0; j < 16; j++) { //read number of symbols with codes of length j bits,
                final int count = r.readUnsignedByte(); //  number of symbols with codes of length j bits
                // A count above 200 would overflow the symbol row, so it is rejected.
                if (count > symbols[tableID][acComponent][j].length) {
                    throw new IOException("Huffman Data Error");
                }
                counts[tableID][acComponent][j] = count;
                bytesRead++;
            }

            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < counts[tableID][acComponent][j]; k++) {
                    if (bytesRead > sectionSize) {
                        throw new IOException("Huffman Data Error");
                    }
                    symbols[tableID][acComponent][j][k] = r.readUnsignedByte(); // symbolCodes into baseOffset
                    bytesRead++;
                }
            }
        }

        // The table headers and symbols must exactly fill the declared length.
        if (bytesRead != sectionSize) {
            throw new IOException("Huffman Data Error");
        }

        for (int tableID = 0; tableID < 4; tableID++) {
            for (int acComponent = 0; acComponent < 2; acComponent++) {
                //rebuild tree from codes - nos+symbolCodes into baseOffset
                if (present[tableID][acComponent] != 0) {
                    buildLookup(bytes[tableID][acComponent], counts[tableID][acComponent], symbols[tableID][acComponent]);
                }
            }
        }
    }

    /**
     * The first 256 lookup entries are indexed by the next 8 bits of input. Codes of 8 bits or
     * fewer fill them directly, and longer codes go into 256-entry blocks from index 256 onward.
     */
    private static void buildLookup(final int[] lookup, final int[] counts, final int[][] symbols) throws IOException {

        int idx = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < counts[i]; j++) {
                // Shift binds looser than +, so this is 256 >> (i + 1); a 2-bit code fills 64
                // entries and an 8-bit code fills 1.
                for (int k = 0; k < 256 >> i + 1; k++) {
                    if (idx >= 256 || idx >= lookup.length) {
                        throw new IOException("Huffman Data Error");
                    }
                    // Also parsed as (i + 1) << 8, so a 3-bit code for symbol 5 is stored as
                    // 0x305.
                    lookup[idx] = (i + 1 << 8) | symbols[i][j]; //code length
                    idx++;
                }
            }
        }
        // Entries left unfilled get the sign bit plus a counter from 1; the counter matches the
        // block number ht used below for long codes.
        for (int i = 1; idx < 256; i++, idx++) {
            lookup[idx] = Integer.MIN_VALUE | i;
        }

        // ht chooses the 256-entry block and step the position within it.
        int ht = 1, step = 0;
        for (int i = 8; i < 16; i++) {
            for (int j = 0; j < counts[i]; j++) {
                // This is 256 >> (i - 7): a 9-bit code fills 128 entries and a 16-bit code fills
                // 1.
                for (int k = 0; k < 256 >> i - 7; k++) {
                    final int pos = (ht << 8) + step;
                    if (pos >= lookup.length) {
                        throw new IOException("Huffman Data Error");
                    }
                    lookup[pos] = (i + 1 << 8) | symbols[i][j];
                    step++;
                }
                if (step >= 256) {
                    // If step passes 256, one code has crossed a block boundary, which is treated
                    // as bad data.
                    if (step > 256) {
                        throw new IOException("Huffman Data Error");
                    }
                    step = 0;
                    ht++;
                }
            }
        }
    }
}
