package org.jpedal.data;

/**
 * An item of text drawn over an image (a watermark): its text and where it goes.
 */
public class DataItem {

    /** The text. */
    public String text;

    /** Its position on the image. */
    public int x, y;
}
