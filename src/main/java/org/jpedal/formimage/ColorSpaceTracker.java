package org.jpedal.formimage;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jpedal.objects.ValueRecorder;

/**
 * Records the colour spaces met while a page is decoded (for what a renderer reports about it).
 */
public class ColorSpaceTracker implements ValueRecorder {

    private final Set<Integer> used = new LinkedHashSet<>();

    /** Records that colour space id was used for kind (1 fill or image, 2 stroke); label is a note. */
    @Override
    public void record(final int kind, final int id, final String label) {
        used.add(id);
    }

    /** The colour spaces recorded, in the order met. */
    public Set<Integer> getUsed() {
        return used;
    }
}
