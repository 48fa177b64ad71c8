package org.jpedal.objects;

import org.jpedal.objects.fonts.FontFactory;

/**
 * The sizes of every page of a document (pages are numbered from 1): the media box, the crop
 * box (the visible page, inside the media box) and the rotation in degrees (0, 90, 180 or 270).
 * Widths and heights are the boxes' own, before rotation.
 */
public class PdfPageData {

    private final float[][] mediaBoxes;
    private final float[][] cropBoxes;
    private final int[] rotations;
    private final FontFactory fontFactory = new FontFactory();

    /** Sizes for pageCount pages, filled in with {@link #setPage}. */
    public PdfPageData(final int pageCount) {
        mediaBoxes = new float[pageCount][];
        cropBoxes = new float[pageCount][];
        rotations = new int[pageCount];
    }

    /**
     * Sets a page's boxes as {x, y, width, height} and its rotation (any multiple of 90,
     * normalised to 0..270).
     */
    public void setPage(final int page, final float[] mediaBox, final float[] cropBox, final int rotation) {
        mediaBoxes[page - 1] = mediaBox;
        cropBoxes[page - 1] = cropBox;
        rotations[page - 1] = ((rotation % 360) + 360) % 360;
    }

    /** Number of pages. */
    public int getPageCount() {
        return rotations.length;
    }

    /** Same as {@link #getPageCount()}: the total pages of the document the page is in. */
    public int getTotalPages(final int page) {
        return rotations.length;
    }

    /** The document-wide font state of the page outputs. */
    public FontFactory getFontFactory() {
        return fontFactory;
    }

    /** The rotation of the page in degrees: 0, 90, 180 or 270. */
    public int getRotation(final int page) {
        return rotations[page - 1];
    }

    /** The crop box x. */
    public float getCropX(final int page) {
        return cropBoxes[page - 1][0];
    }

    /** The crop box y. */
    public float getCropY(final int page) {
        return cropBoxes[page - 1][1];
    }

    /** The crop box width. */
    public float getCropWidth(final int page) {
        return cropBoxes[page - 1][2];
    }

    /** The crop box height. */
    public float getCropHeight(final int page) {
        return cropBoxes[page - 1][3];
    }

    /** The crop box x, rounded. */
    public int getPageX(final int page) {
        return Math.round(getCropX(page));
    }

    /** The crop box y, rounded. */
    public int getPageY(final int page) {
        return Math.round(getCropY(page));
    }

    /** The crop box width, rounded. */
    public int getPageWidth(final int page) {
        return Math.round(getCropWidth(page));
    }

    /** The crop box height, rounded. */
    public int getPageHeight(final int page) {
        return Math.round(getCropHeight(page));
    }

    /** Same as {@link #getCropX(int)}: where the visible page starts. */
    public float getVisibleX(final int page) {
        return getCropX(page);
    }

    /** Same as {@link #getCropY(int)}. */
    public float getVisibleY(final int page) {
        return getCropY(page);
    }

    /** Same as {@link #getCropWidth(int)}. */
    public float getVisibleWidth(final int page) {
        return getCropWidth(page);
    }

    /** Same as {@link #getCropHeight(int)}. */
    public float getVisibleHeight(final int page) {
        return getCropHeight(page);
    }

    /** The media box width, rounded. */
    public int getMediaWidth(final int page) {
        return Math.round(mediaBoxes[page - 1][2]);
    }

    /** The media box height, rounded. */
    public int getMediaHeight(final int page) {
        return Math.round(mediaBoxes[page - 1][3]);
    }

    /** Same as {@link #getMediaWidth(int)}: the full width of the page. */
    public int getFullWidth(final int page) {
        return getMediaWidth(page);
    }

    /** Same as {@link #getMediaHeight(int)}: the full height of the page. */
    public int getFullPageHeight(final int page) {
        return getMediaHeight(page);
    }
}
