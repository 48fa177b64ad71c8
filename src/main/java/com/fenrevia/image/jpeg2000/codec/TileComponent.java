package com.fenrevia.image.jpeg2000.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a per-component spatial region within a JPEG 2000 tile.
 */
public final class TileComponent {

    /**
     * Left x-coordinate of the component.
     */
    public int x0;

    /**
     * Top y-coordinate of the component.
     */
    public int y0;

    /**
     * Right x-coordinate of the component.
     */
    public int x1;

    /**
     * Bottom y-coordinate of the component.
     */
    public int y1;

    /**
     * Optional per-component step sizes for inverse quantisation.
     */
    public float[] componentSteps;

    /**
     * Resolution levels of this component.
     */
    public final List<Resolution> resolutions = new ArrayList<>();
}
