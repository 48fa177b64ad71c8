package org.jpedal.objects;

/**
 * Takes note of the colour spaces used while a page is decoded.
 */
public interface ValueRecorder {

    /** Records that colour space id was used for kind (1 fill or image, 2 stroke); label is a note. */
    void record(int kind, int id, String label);
}
