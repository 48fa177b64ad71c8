package com.fenrevia.image.jpeg2000.codec;

import java.awt.Rectangle;

import org.jpedal.utils.CodeBlock;

/**
 * Iterates over the packets of a tile.
 *
 * <p>The traversal order is:
 * <pre>
 *   for each component
 *     for each position (y, x) in the component's precinct grid
 *       for each resolution level (0..g)
 *         for each layer
 *           → packet
 * </pre>
 *
 * <p>Positions that do not fall on the precinct grid of a resolution level are skipped.
 */
public final class PrecinctIterator implements PacketIterator {

    private final Tile tile;
    private final int numLayers;
    private final int numResolutions;
    private final PrecinctGrid precinctGrid;

    private int resolutionIndex;
    private int layerIndex;
    private int rowIndex;
    private int columnIndex;
    private int precinctIndex;

    public PrecinctIterator(final DecodeContext context, final int tileIndex) {
        tile = context.tiles.get(tileIndex);
        numLayers = tile.codingParameters.numLayers;
        numResolutions = context.imageGeometry.numComponents;
        precinctGrid = buildPrecincts(tile);
    }

    /**
     * Returns the next packet, or {@code null} when the iterator is exhausted.
     */
    @Override
    public final Packet next() {
        while (resolutionIndex < numResolutions) {
            final TileComponent component = tile.components.get(resolutionIndex);
            final PrecinctInfo i = precinctGrid.infos[resolutionIndex];
            final int maxLevel = tile.codingParameters.decompositionLevels;
            while (rowIndex < i.maxY) {
                while (columnIndex < i.maxX) {
                    while (precinctIndex <= maxLevel) {
                        final Resolution resolution = component.resolutions.get(precinctIndex);
                        final Rectangle rect = i.rects[precinctIndex];
                        /* skip positions that are not on this level's precinct grid */
                        final boolean cond = (columnIndex * i.minX % rect.width == 0) && (rowIndex * i.minY % rect.height == 0);
                        if (!cond) {
                            precinctIndex++;
                            continue;
                        }
                        /* index of the precinct at this position */
                        final int cblk = rowIndex * i.minY / rect.height * resolution.grid.precinctsWide
                                         + columnIndex * i.minX / rect.width;
                        /* build the packet for the current layer */
                        if (layerIndex < numLayers) {
                            final Packet packet = new Packet();
                            packet.layer = layerIndex;
                            for (final TileBand band : resolution.precincts) {
                                for (final CodeBlock codeBlock : band.codeBlocks) {
                                    if (codeBlock.k == cblk) {
                                        packet.codeBlocks.add(codeBlock);
                                    }
                                }
                            }
                            layerIndex++;
                            return packet;
                        }
                        layerIndex = 0;
                        precinctIndex++;
                    }
                    precinctIndex = 0;
                    columnIndex++;
                }
                columnIndex = 0;
                rowIndex++;
            }
            rowIndex = 0;
            resolutionIndex++;
        }
        return null;
    }

    /**
     * Precomputes precinct grid info for every component of the tile.
     */
    private static PrecinctGrid buildPrecincts(final Tile tile) {
        int maxX = 0;
        int maxY = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        final int numComponents = tile.components.size();
        final PrecinctInfo[] infos = new PrecinctInfo[numComponents];

        for (int ci = 0; ci < numComponents; ci++) {
            final TileComponent component = tile.components.get(ci);
            final Rectangle[] rects = new Rectangle[tile.codingParameters.decompositionLevels + 1]; // [level]

            int cMinX = Integer.MAX_VALUE;
            int cMinY = Integer.MAX_VALUE;
            int cMaxX = 0;
            int cMaxY = 0;
            int mult = 1;

            for (int level = tile.codingParameters.decompositionLevels; level >= 0; level--) {
                final Resolution resolution = component.resolutions.get(level);
                final int mx = mult * resolution.grid.precinctWidth;
                final int my = mult * resolution.grid.precinctHeight;
                cMinX = Math.min(cMinX, mx);
                cMinY = Math.min(cMinY, my);
                cMaxX = Math.max(cMaxX, resolution.grid.precinctsWide);
                cMaxY = Math.max(cMaxY, resolution.grid.precinctsHigh);
                rects[level] = new Rectangle(mx, my);
                mult <<= 1; // each lower level doubles the spacing: 2^(g-level)
            }

            minX = Math.min(minX, cMinX);
            minY = Math.min(minY, cMinY);
            maxX = Math.max(maxX, cMaxX);
            maxY = Math.max(maxY, cMaxY);

            final PrecinctInfo info = new PrecinctInfo();
            info.rects = rects;
            info.minX = cMinX;
            info.minY = cMinY;
            info.maxY = cMaxY;
            info.maxX = cMaxX;
            infos[ci] = info;
        }

        final PrecinctGrid grid = new PrecinctGrid();
        grid.infos = infos;
        return grid;
    }

    /** Precomputed precinct rects per resolution level, plus component-wide bounds. */
    static final class PrecinctInfo {
        /** [0..g] Per-level precinct rectangles. */
        Rectangle[] rects;
        int minX;
        int minY;
        int maxX;
        int maxY;
    }

    /** Holds one {@link PrecinctInfo} per component. */
    static final class PrecinctGrid {
        PrecinctInfo[] infos;
    }
}
