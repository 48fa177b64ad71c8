package org.jpedal.utils;

/**
 * A code-block with the results of its tier-1 coding.
 */
public class CodeBlock extends a_2 {

    /** Number of leading zero bit-planes, as the packet header signals it. */
    public int zeroBitPlanes;

    /** The coded data of the block. */
    public Encoded encoded;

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
