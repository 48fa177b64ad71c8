package org.jpedal.display.jpeg;

/**
 * The frame of a JPEG image as its scans are decoded: MCUs per line and column, and whether it is
 * progressive.
 */
public class JpegFrame {

    /** MCUs in a row of the image. */
    public int mcusPerLine;

    /** MCUs in a column of the image. */
    public int mcusPerColumn;

    /** True for a progressive frame. */
    public boolean progressive;
}
