/*
 * Mutable holder for an integer x and y offset, with public fields and no behaviour.
 */
package org.jpedal.fonts.glyph;

public final class OffsetPair {

    public int offsetX,offsetY;

}
