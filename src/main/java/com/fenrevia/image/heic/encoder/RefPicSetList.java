/*
 * Writes the header set first, then a used and present flag pair for each extra set, then 2 zero
 * bits for each unused slot up to 8, and finally the body of each extra set.
 */
package com.fenrevia.image.heic.encoder;

final class RefPicSetList {
    final RefPicSet header = new RefPicSet();
    /**
     * The entries start as null and must be filled before writeTo is called with numSets above 1.
     */
    private final RefPicSet[] sets = new RefPicSet[8];

    final void writeTo(CabacEncoder writer, int numSets) {
        header.writeTo(writer);
        for (int i = 0; i < numSets - 1; i++) {
            writer.writeFlag(sets[i].used);
            writer.writeFlag(sets[i].present);
        }
        if (numSets > 1) {
            for (int i = numSets - 1; i < 8; i++) {
                writer.writeZeroBits(2);
            }
        }
        for (int i = 0; i < numSets - 1; i++) {
            sets[i].writeTo(writer);
        }
    }
}
