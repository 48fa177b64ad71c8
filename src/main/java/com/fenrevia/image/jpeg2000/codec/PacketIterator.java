package com.fenrevia.image.jpeg2000.codec;

/**
 * Yields the packets of a tile in the order of a progression.
 */
public interface PacketIterator {

    /**
     * @return the next packet, null when there are no more
     */
    Packet next();
}
