package com.fenrevia.image.jpeg2000.codec;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.render.CodingParameters;

/**
 * Represents a JPEG 2000 image tile.
 *
 * <p>Each tile contains:
 * <ul>
 *   <li>Its spatial extent</li>
 *   <li>Per-component geometry (resolution levels → bands → precincts → code-blocks)</li>
 *   <li>A packet iterator that yields the tile's packets</li>
 *   <li>A reference to the per-tile coding parameters</li>
 * </ul>
 */
public final class Tile {

    public int index;

    public int tileIndex;

    /**
     * Left x-coordinate of the tile.
     */
    public int x0;

    /**
     * Top y-coordinate of the tile.
     */
    public int y0;

    /**
     * Right x-coordinate of the tile.
     */
    public int x1;

    /**
     * Bottom y-coordinate of the tile.
     */
    public int y1;

    /**
     * Per-tile coding parameters.
     */
    public CodingParameters codingParameters;

    public int numComponents;

    /**
     * List of tile components — each holds its own resolution levels.
     */
    public final List<TileComponent> components = new ArrayList<>();

    /**
     * Iterator that yields the tile's packets.
     */
    public PacketIterator packetSource;

    /**
     * Default coding style.
     */
    public CodingStyle defaultStyle;

    /**
     * Per-component coding styles.
     * Entry {@code i} corresponds to component {@code i}.
     */
    public CodingStyle[] componentStyles;
}
