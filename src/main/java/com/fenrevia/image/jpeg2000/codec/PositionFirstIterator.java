/*
 * Yields the packets of one tile in position-component-resolution-layer order, one packet per next
 * call, until it returns null. At construction, buildPrecinctGrid works out, for every component
 * and resolution, how far apart that resolution's precincts lie in a common coordinate space, and
 * sets a shared grid whose step is the smallest such spacing. next walks this grid and keeps its
 * cursor in the posY, posX, component, resolution and layer fields between calls. Each packet
 * collects the code-blocks of every band in the resolution whose precinct index matches.
 */
package com.fenrevia.image.jpeg2000.codec;

import org.jpedal.utils.CodeBlock;

/**
 * PCRL (position first iteration)
 *
 */
public final class PositionFirstIterator implements PacketIterator {

    private final Tile tile;
    private final int maxResolution;
    private final int layerCount;
    private final int componentCount;
    private final PrecinctGrid precinctGrid;
    private final PrecinctGrid grid;
    /**
     * These cursor fields start at zero and keep their values between next calls, so each call
     * resumes where the previous one returned.
     */
    private int layer;
    private int resolution;
    private int component;
    private int posX;
    private int posY;

    public PositionFirstIterator(final DecodeContext context, final int tileIdx) {
        final ImageGeometry imageGeometry = context.imageGeometry;
        tile = context.tiles.get(tileIdx);
        layerCount = tile.codingParameters.numLayers;
        componentCount = imageGeometry.numComponents;

        maxResolution = tile.codingParameters.decompositionLevels;
        precinctGrid = buildPrecinctGrid(tile, maxResolution);
        grid = precinctGrid;
    }

    /**
     * @return initialised packet entry
     */
    @Override
    public final Packet next() {
        while (posY < grid.rows) {
            while (posX < grid.columns) {

                while (component < componentCount) {
                    final TileComponent tileComp = tile.components.get(component);

                    // Resolutions run from 0 to decompositionLevels inclusive, which is one more
                    // resolution than the number of decomposition levels.
                    while (resolution <= maxResolution) {
                        final Resolution res = tileComp.resolutions.get(resolution);
                        final int[] info = precinctGrid.components[component].steps[resolution];
                        int precinctRowIndex = -1;
                        {
                            final int currentX = posX * grid.stepX;
                            final int currentY = posY * grid.stepY;
                            // A resolution contributes a packet at a grid point only when the
                            // point falls on one of its precinct boundaries. With stepX 64 and a
                            // spacing of 128, posX 1 (x 64) is skipped and posX 2 (x 128) maps to
                            // column 1.
                            if (currentX % info[0] == 0 && currentY % info[1] == 0) {
                                final int row = currentY / info[1];
                                final int col = currentX / info[0];
                                precinctRowIndex = row * res.grid.precinctsWide + col;
                            }
                        }

                        if (precinctRowIndex == -1) {
                            resolution++;
                            continue;
                        }

                        /* build packet */
                        if (layer < layerCount) {
                            return initPacket(precinctRowIndex, res);
                        } else {
                            layer = 0;
                            resolution++;
                        }
                    }

                    resolution = 0;
                    component++;
                }

                component = 0;
                posX++;
            }

            posX = 0;
            posY++;
        }

        // Once posY reaches rows every loop is passed over, so this call and any later call return
        // null.
        return null;
    }

    /**
     * @param precinctRowIndex current row index's precinct
     * @param res number of resolutions within component for initialised packet
     * @return initialised packet at current layer at given precinct row id with provided resolution
     */
    private Packet initPacket(final int precinctRowIndex, final Resolution res) {
        final int currentPrecinct = precinctRowIndex;
        final int currentLayer = layer;

        final Packet packet = new Packet();

        //run through TileBands thru precincts
        for (final TileBand band : res.precincts) {
            //run through array of codeblocks per tile band
            for (final CodeBlock codeBlock : band.codeBlocks) {
                if (codeBlock.k == currentPrecinct) {
                    packet.codeBlocks.add(codeBlock);
                }
            }
        }

        packet.layer = currentLayer;

        // The layer advances only after the packet is built, so the next call returns the same
        // precinct at the next layer.
        layer++;
        return packet;
    }

    /**
     * @param tile tile to be input by tile's data set within context
     * @param maxResolution last resolution value
     * @return PrecinctGrid instance
     */
    private PrecinctGrid buildPrecinctGrid(final Tile tile, final int maxResolution) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;

        final ResolutionBounds[] allComponents = new ResolutionBounds[componentCount];

        for (int componentIdx = 0; componentIdx < componentCount; componentIdx++) {
            final TileComponent tileComp = tile.components.get(componentIdx);

            final int[][] resComp = new int[maxResolution + 1][2];

            int minResX = Integer.MAX_VALUE;
            int minResY = Integer.MAX_VALUE;
            int maxResX = 0;
            int maxResY = 0;

            int scale = 1;

            //run through resolutions within component
            for (int resIdx = maxResolution; resIdx >= 0; resIdx--) {
                final Resolution res = tileComp.resolutions.get(resIdx);

                final int currentHeightStart = scale * res.grid.precinctWidth;
                final int currentWidthStart = scale * res.grid.precinctHeight;

                minResX = Math.min(minResX, currentHeightStart);
                minResY = Math.min(minResY, currentWidthStart);
                maxResX = Math.max(maxResX, res.grid.precinctsWide);
                maxResY = Math.max(maxResY, res.grid.precinctsHigh);

                resComp[resIdx][0] = currentHeightStart;
                resComp[resIdx][1] = currentWidthStart;

                scale <<= 1;
            }

            minX = Math.min(minX, minResX);
            minY = Math.min(minY, minResY);
            maxX = Math.max(maxX, maxResX);
            maxY = Math.max(maxY, maxResY);

            allComponents[componentIdx] = new ResolutionBounds();
            allComponents[componentIdx].steps = resComp;
        }

        final PrecinctGrid ncg = new PrecinctGrid();
        ncg.components = allComponents;
        // The grid steps by the smallest spacing found in any component, and its size is the
        // largest precinct count across and down found in any component.
        ncg.stepX = minX;
        ncg.stepY = minY;
        ncg.columns = maxX;
        ncg.rows = maxY;

        return ncg;
    }
}
