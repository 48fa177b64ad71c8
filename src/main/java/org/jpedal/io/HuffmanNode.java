package org.jpedal.io;

/**
 * A node of a Huffman decoding tree: two children, or a leaf holding a value.
 */
public class HuffmanNode {

    /** The children for bit 0 and bit 1. */
    public final HuffmanNode[] children = new HuffmanNode[2];

    /** True for a leaf. */
    public boolean isLeaf;

    /** The value of a leaf. */
    public int value;
}
