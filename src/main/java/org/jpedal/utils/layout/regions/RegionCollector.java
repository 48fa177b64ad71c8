package org.jpedal.utils.layout.regions;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the regions (x, y, width, height in page space) of the text drawn on a page.
 */
public class RegionCollector {

    private final List<int[]> regions = new ArrayList<>();

    /** Adds a region {x, y, width, height}. */
    public void addRegion(final int[] region) {
        regions.add(region);
    }
}
