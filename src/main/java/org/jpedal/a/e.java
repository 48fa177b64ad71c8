package org.jpedal.a;

/**
 * One component of a JPEG start-of-scan header: its id and the Huffman tables it uses.
 */
public class e {

    /** Component id. */
    public int m;

    /** DC Huffman table selector (high nibble of the table byte). */
    public int l;

    /** AC Huffman table selector (low nibble of the table byte). */
    public int k;
}
