/*
 * Describes one fixed 4:2:0 layout: three planes map to themselves, and the two chroma planes are
 * halved in both directions.
 */
package com.fenrevia.image.webp.encoder;

final class PlaneLayout {

    /**
     * Both shift fields use this one table, so horizontal and vertical subsampling are always
     * equal.
     */
    private static final int[] chromaShifts = {0, 1, 1};
    private static final int[] planeIndices = {0, 1, 2};

    final int componentCount;
    final int[] componentMap;
    final int[] horizontalShifts;
    final int[] verticalShifts;

    static final PlaneLayout DEFAULT = new PlaneLayout();

    private PlaneLayout() {
        this.componentCount = 3;
        this.componentMap = planeIndices;
        this.horizontalShifts = chromaShifts;
        this.verticalShifts = chromaShifts;
    }
}
