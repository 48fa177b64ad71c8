package com.fenrevia.image.jpeg2000.codec;

import java.util.LinkedList;
import java.util.Queue;

import org.jpedal.utils.CodeBlock;

/**
 * Reads packets from a tile's data — parses packet headers
 * (tag-tree coded inclusion info, zero bit-planes) and slices the
 * corresponding code-block data segments.
 *
 * <p>Uses bit-level I/O on the raw byte array with bit-stuffing (7 data bits after 0xFF).
 */
public final class PacketDecoder {

    private final Tile tile;
    private final byte[] data;
    private final int length;
    private final int offset;
    private int bitBuffer;
    private int bitsLeft;
    private boolean afterFF;
    private int pos; // position within the tile's data run

    public PacketDecoder(final byte[] data, final int offset, final int length, final Tile tile) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.tile = tile;
    }

    /**
     * Reads the next {@code n} bits (MSB first) from the data, with FF-stuffing awareness.
     *
     * @param n number of bits to read
     * @return the bits packed in the low {@code n} bits of the return value
     */
    private int readBits(final int n) {

        while (bitsLeft < n) {
            int temp = data[offset + pos] & 255;
            pos++;
            if (afterFF) {
                bitBuffer = (bitBuffer << 7) | temp;
                bitsLeft += 7;
                afterFF = false;
            } else {
                bitBuffer = (bitBuffer << 8) | temp;
                bitsLeft += 8;
            }

            if (temp == 255) {
                afterFF = true;
            }

        }
        bitsLeft -= n;

        return (bitBuffer >>> bitsLeft) & ((1 << n) - 1);
    }

    /**
     * Checks for a JPEG 2000 marker segment (ff marker)
     * <P>
     * If an ff marker is the next marker, it is checked against the given
     * {@code marker}. If it is the same, the marker is skipped.
     *
     * @param marker the marker to compare to (the part after the first 0xff byte)
     * @return true if the marker is found and skipped, false otherwise
     */
    private boolean skipMarker(final int marker) {
        // the 0xff may already have been read
        if ((data[offset + pos - 1] & 0xFF) == 0xff && (data[offset + pos] & 0xFF) == marker) {
            pos++;
            return true;
        } else if ((data[offset + pos] & 0xFF) == 0xff && (data[offset + pos + 1] & 0xFF) == marker) {
            // Otherwise check if the current byte is 0xff
            pos += 2;
            return true;
        }
        // All checks failed, return accordingly
        return false;
    }

    /**
     * Drops the buffered bits and skips the stuffed byte that follows an 0xFF.
     */
    private void alignToByte() {
        bitsLeft = 0;
        if (afterFF) {
            pos++;
            afterFF = false;
        }
    }

    /**
     * Returns the number of coding passes encoded in a bit-stream.
     *
     * @return the integer code
     */
    private int readNumPasses() {

        if (readBits(1) == 0) {
            return 1;
        }


        if (readBits(1) == 0) {
            return 2;
        }


        int n = readBits(2);
        if (n < 3) {
            return 3 + n;
        }


        n = readBits(5);
        if (n < 31) {
            return 6 + n;
        }


        return 37 + readBits(7);

    }

    /**
     * Decodes all packets in this tile and populates each code-block's data segments.
     *
     * <p>Handles SOP/EPH markers, bit-stuffing, tag-tree coded inclusion/zero-bit-planes,
     * and variable-length segment lengths.
     */
    public final void decodePackets() {
        boolean sop = tile.codingParameters.useSop;
        boolean eph = tile.codingParameters.useEph;

        final PacketIterator pi = tile.packetSource;
        Queue<CodeBlockInfo> queue;
        Precinct res;
        int x;
        int y;
        int w;
        int h;
        int l;
        boolean included;
        boolean firstInc;
        int pna;
        int temp;
        int t;
        CodeBlock codeBlock;
        TagTree tt;
        Packet pkt;
        CodeBlockInfo segments;
        Segment segment;

        while (pos < length) {
            /* align to byte boundary */
            alignToByte();

            /* Check if we have an SOP marker segment */
            if (sop && skipMarker(0x91)) {
                /* Length (2) and Nsop (2) */
                pos += 4;
            }

            /* Get the packet */
            pkt = pi.next();

            /* Read the packet header */
            temp = readBits(1);

            if (temp != 0) {
                l = pkt.layer;
                queue = new LinkedList<>();

                for (final CodeBlock code1 : pkt.codeBlocks) {

                    codeBlock = code1;
                    res = codeBlock.n;
                    x = codeBlock.a - res.minX;
                    y = codeBlock.b - res.minY;
                    included = false;
                    firstInc = false;

                    inclusion:
                    {
                        if (codeBlock.included != null) {
                            included = readBits(1) != 0;
                        } else {
                            if (res.inclusionTree != null) {
                                tt = res.inclusionTree;
                            } else {
                                w = res.maxX - res.minX + 1;
                                h = res.maxY - res.minY + 1;
                                tt = new TagTree(w, h, l);
                                final TagTreeDecoder ttd = new TagTreeDecoder(w, h);
                                res.inclusionTree = tt;
                                res.zeroBitPlaneTree = ttd;
                            }

                            if (tt.checkThreshold(x, y, l)) {
                                do {
                                    if (readBits(1) == 0) {
                                        // set the state to the current layer
                                        tt.setValue(l);
                                        break inclusion;
                                    }
                                } while (tt.finishLeaf());
                                codeBlock.included = Boolean.TRUE;
                                included = true;
                                firstInc = true;
                            }
                        }
                    }

                    if (included) {
                        if (firstInc) {
                            readZeroBitPlanes(codeBlock, res, x, y);
                        }

                        pna = readNumPasses();
                        /* read the additional bits to determine the number of bytes */
                        while (readBits(1) != 0) {
                            codeBlock.m++;
                        }
                        final int log = ceilLog2(pna);
                        t = readBits((pna < 1 << log ? log - 1 : log) + codeBlock.m);

                        /* store the information to read the packets after EPH */
                        segments = new CodeBlockInfo();
                        segments.codeBlock = codeBlock;
                        segments.flags = (byte) pna;
                        segments.passes = t;
                        queue.add(segments);
                    }

                } // code-block parsing ends here
                alignToByte();
                if (eph) {
                    skipMarker(0x92);
                }
                while (!queue.isEmpty()) {
                    segments = queue.poll();
                    if (segments != null) {
                        final CodeBlockInfo info = segments;
                        codeBlock = info.codeBlock;
                        segment = new Segment();
                        segment.data = data;
                        segment.start = offset + pos;
                        t = info.passes;
                        segment.end = offset + pos + t;
                        segment.flags = info.flags;
                        codeBlock.segments.add(segment);

                        pos += t;

                    }
                }
            }
        }
    }


    /**
     * Uses the precinct's tag-tree decoder to read the number of zero bit planes
     * of a code-block that is included for the first time.
     */
    private void readZeroBitPlanes(final CodeBlock codeBlock, final Precinct res, final int x, final int y) {
        final TagTreeDecoder dec = res.zeroBitPlaneTree;

        dec.setPosition(x, y);

        while (true) {
            if (readBits(1) != 0) {

                if (!dec.isResolved()) {
                    codeBlock.zeroBitPlanes = dec.getValue();
                    break;
                }

            } else {
                dec.advance();
            }

        }
    }

    /**
     * Returns the ceiling of the base 2 log of given integer 'v'
     * (0 for values up to 1).
     *
     * @param v the value to take the log of
     * @return the base 2 log of 'v' rounded upwards to the nearest integer
     */
    private static int ceilLog2(int v) {
        int ret = 0;
        for (int i = 1; i < v; i <<= 1) {
            ret++;
        }
        return ret;
    }

}
