/*
 * Holds picture-level header values and writes them through a CabacEncoder in one fixed order,
 * made of constant fields, the reference set list, one delta triple and an entry table. init
 * always sets a single row, a single column and a single entry, and it does not read its
 * arguments.
 */
package com.fenrevia.image.heic.encoder;

final class PictureParams {
    private int numSlices;
    private int numRows;
    private int numCols;
    private byte flagMode;
    private final RefPicSetList refSets = new RefPicSetList();
    private int[] deltaPocs = new int[1];
    private int[] deltaSigns = new int[1];
    private int[] deltaUsed = new int[1];
    private int deltaCount;
    private int numEntries;
    private byte[][] entryTable = new byte[1][1];

    PictureParams() {
    }

    /**
     * Also resets the reference set header with numNegative 0, giving an offset of 6 * 30 + 2 * 3
     * = 186.
     */
    final void init(int slices, int rows, int cols) {
        numSlices = 0;
        numRows = 1;
        numCols = 1;
        flagMode = 1;
        refSets.header.init(0, 6, 6 - 4);
        deltaPocs[0] = 1;
        deltaSigns[0] = 0;
        deltaUsed[0] = 0;
        deltaCount = 0;
        numEntries = 1;
    }

    final void writeTo(CabacEncoder writer) {
        writer.writeBits(0, 4);
        writer.writeBits(3, 2);
        // numRows - 1 takes 6 bits and numCols - 1 takes 3 bits.
        writer.writeBits(numRows - 1, 6);
        writer.writeBits(numCols - 1, 3);
        writer.writeFlag(flagMode);
        writer.writeBits(0xffff, 16);
        refSets.writeTo(writer, numCols);
        writer.writeFlag(0);
        // Only the last column's triple is written. Because the delta arrays hold one element,
        // numCols must stay 1.
        for (int i = numCols - 1; i < numCols; i++) {
            writer.writeUe(deltaPocs[i] - 1);
            writer.writeUe(deltaSigns[i]);
            writer.writeUe(deltaUsed[i] + 1);
        }
        writer.writeBits(0, 6);
        writer.writeUe(numEntries - 1);
        // With numEntries 1 this loop is empty. entryTable has a single row, so numEntries above 1
        // would index past it.
        for (int i = 1; i <= numEntries - 1; i++) {
            for (int j = 0; j <= 0; j++) {
                writer.writeFlag(entryTable[i][j]);
            }
        }
        writer.writeFlag(0);
        writer.writeFlag(0);
    }
}
