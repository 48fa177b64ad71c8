/*
 * Yields the packets of one tile in layer-resolution-component-precinct order, one per next call,
 * and returns null once every layer is done. The four counters keep their values between calls;
 * initPacket advances the precinct counter after building each packet. A packet is returned for
 * every precinct index below the resolution's precinctCount, even when no code-block matches that
 * index.
 */
package com.fenrevia.image.jpeg2000.codec;

import org.jpedal.utils.CodeBlock;

/**
 * Layer-resolution-component-position iteration
 */
public final class ResolutionLevelIterator implements PacketIterator {

    private final int layerCount;
    private final int componentCount;
    private final int maxResolution;
    private final Tile tile;
    private int component;
    private int resolution;
    private int precinct;
    private int layer;

    public ResolutionLevelIterator(final DecodeContext context, final int tileIdx) {

        final ImageGeometry imageGeometry = context.imageGeometry;
        tile = context.tiles.get(tileIdx);
        layerCount = tile.codingParameters.numLayers;
        componentCount = imageGeometry.numComponents;
        maxResolution = tile.codingParameters.decompositionLevels;
    }

    /**
     * @return next packet to be decoded
     */
    @Override
    public final Packet next() {

        while (layer < layerCount) {
            while (resolution <= maxResolution) {

                while (component < componentCount) {

                    final TileComponent comp = tile.components.get(component);
                    final Resolution res = comp.resolutions.get(resolution);
                    final int packetCount = res.grid.precinctCount;//precinctCount is number of precincts at resolution level

                    // When a component's precincts are used up, the precinct counter is reset to 0
                    // and the next component at the same resolution is started.
                    if (precinct < packetCount) {
                        return initPacket();
                    } else {
                        precinct = 0;
                        component++;
                    }

                }
                component = 0;
                resolution++;
            }
            resolution = 0;
            layer++;
        }

        return null;
    }

    /**
     * @return initialised packet entry
     */
    private Packet initPacket() {
        final int currentPrecinct = precinct;
        final int currentLayer = layer;

        final Packet packet = new Packet();

        //run through TileBands thru precincts
        for (final TileBand band : tile.components.get(component).resolutions.get(resolution).precincts) {
            //run through array of codeblocks per tile band
            for (final CodeBlock codeBlock : band.codeBlocks) {
                if (codeBlock.k == currentPrecinct) {
                    packet.codeBlocks.add(codeBlock);
                }
            }
        }
        packet.layer = currentLayer;
        precinct++;
        return packet;
    }
}
