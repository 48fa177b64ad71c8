package org.jpedal.utils;

import java.util.ArrayList;
import java.util.List;

import com.fenrevia.image.jpeg2000.codec.Segment;

/**
 * A code-block with the results of its tier-1 coding.
 */
public class CodeBlock extends a_2 {

    /** Number of leading zero bit-planes, as the packet header signals it. */
    public int zeroBitPlanes;

    /** The coded data of the block. */
    public Encoded encoded;

    /** Whether a packet has included the block yet (null until its first inclusion). */
    public Boolean included;

    /** The data segments that the packets hold for the block, in codestream order. */
    public final List<Segment> segments = new ArrayList<>();

    /**
     * The coding passes of a code-block and their bytes.
     */
    public static final class Encoded {

        /** Number of coding passes in {@link #data}. */
        public int passCount;

        /** The terminated MQ codeword. */
        public byte[] data;
    }
}
