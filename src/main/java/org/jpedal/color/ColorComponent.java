package org.jpedal.color;

import org.jpedal.io.HuffmanNode;

/**
 * One colour component of a JPEG scan: its sampling, block grid, Huffman tables, DC predictor
 * and the coefficients of its blocks (64 per block).
 */
public class ColorComponent {

    /** Blocks in a row and a column of the component. */
    public int blocksPerLine, blocksPerColumn;

    /** Horizontal and vertical sampling factors. */
    public int hSampling, vSampling;

    /** The DC predictor. */
    public int pred;

    /** The DC and AC Huffman tables. */
    public HuffmanNode dcTable, acTable;

    /** The coefficients of every block. */
    public short[] blockData;
}
