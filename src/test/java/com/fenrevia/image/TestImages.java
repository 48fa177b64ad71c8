/*
 * Helpers shared by the image tests: deterministic patterned images, exact and mean-error pixel
 * comparisons, and two byte-level writers, one for a lossless JPEG and one for a GIF whose LZW
 * stream never resets its code table. The writers emit every marker, table and code themselves, so
 * each byte of their output follows from the code here.
 */
package com.fenrevia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small images made by the tests, pixel comparison and minimal lossless JPEG and GIF writers.
 */
final class TestImages {

    private TestImages() {
    }

    /** An RGB image with a few colours, each pixel set from its position and a seed. */
    static BufferedImage rgb(final int w, final int h, final int seed) {
        return image(w, h, seed, BufferedImage.TYPE_INT_RGB);
    }

    /** As {@link #rgb}, in an image of the given type. */
    static BufferedImage image(final int w, final int h, final int seed, final int type) {
        final BufferedImage img = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red steps by 0x40 with x % 4, green by 0x50 with y % 3, and blue by 0x60 when x
                // + y is odd, so there are at most 24 colours; seed 0x304050 at (3, 2) gives
                // 0xF0E0B0.
                img.setRGB(x, y, seed + (x % 4) * 0x400000 + (y % 3) * 0x5000 + ((x + y) & 1) * 0x60);
            }
        }
        return img;
    }

    static void assertSamePixels(final BufferedImage expected, final BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth(), "width");
        assertEquals(expected.getHeight(), actual.getHeight(), "height");
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                // Compares hex strings so that a failure shows both ARGB values, alpha included.
                assertEquals(Integer.toHexString(expected.getRGB(x, y)), Integer.toHexString(actual.getRGB(x, y)), "pixel " + x + ',' + y);
            }
        }
    }

    /** Mean absolute difference of the colour channels. */
    static double meanError(final BufferedImage a, final BufferedImage b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                final int p = a.getRGB(x, y);
                final int q = b.getRGB(x, y);
                for (int s = 0; s < 24; s += 8) {
                    sum += Math.abs((p >> s & 255) - (q >> s & 255));
                }
            }
        }
        // Alpha is left out. a's size sets both the loop and the divisor, so b must be at least as
        // large.
        return sum / (3.0 * a.getWidth() * a.getHeight());
    }

    /** A lossless JPEG (SOF3, predictor 1, one 8-bit component) of the gray samples. */
    static byte[] losslessJpeg(final int[][] px) {
        final int h = px.length;
        final int w = px[0].length;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SOI comes first, then SOF3 for h x w with one 8-bit component using table 0, then a DHT,
        // then an SOS that selects predictor 1 with no point transform.
        final int[] head = {0xFF, 0xD8, 0xFF, 0xC3, 0, 11, 8, h >> 8, h & 255, w >> 8, w & 255, 1, 1, 0x11, 0,
            // one DC table: categories 0-8 with 4-bit codes
            0xFF, 0xC4, 0, 28, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8,
            0xFF, 0xDA, 0, 8, 1, 1, 0, 1, 0, 0};
        for (final int b : head) {
            out.write(b);
        }
        final List<Integer> bits = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The prediction is 128 for the first sample, the sample above in column 0, and
                // the left neighbour everywhere else.
                final int pred = x == 0 && y == 0 ? 128 : x == 0 ? px[y - 1][x] : px[y][x - 1];
                final int d = px[y][x] - pred;
                // s is the bit length of |d|, and 0 when d = 0. A negative d is stored as its low
                // s bits minus one: d = -5 gives s = 3 and v = 2, written as 010.
                final int s = 32 - Integer.numberOfLeadingZeros(Math.abs(d));
                final int v = d < 0 ? d + (1 << s) - 1 : d;
                // Nine 4-bit codes assigned in order give category s the code s itself, so its
                // four bits are written directly.
                for (int i = 3; i >= 0; i--) {
                    bits.add(s >> i & 1);
                }
                for (int i = s - 1; i >= 0; i--) {
                    bits.add(v >> i & 1);
                }
            }
        }
        while (bits.size() % 8 != 0) {
            bits.add(1);
        }
        for (int i = 0; i < bits.size(); i += 8) {
            int b = 0;
            for (int k = 0; k < 8; k++) {
                b = b << 1 | bits.get(i + k);
            }
            out.write(b);
            if (b == 0xFF) {
                // A 0xFF data byte is followed by 0 so that decoders don't take it for a marker.
                out.write(0);
            }
        }
        out.write(0xFF);
        out.write(0xD9);
        return out.toByteArray();
    }

    /** A GIF of the samples over a grey colour table, whose LZW codes go on with a full code table: no clear code. */
    static byte[] gifWithoutClearCode(final int w, final int h, final byte[] px) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Flags 0xF7 declare a global table of 256 colours; width and height are little-endian.
        out.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a', (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), (byte) 0xF7, 0, 0});
        for (int i = 0; i < 768; i++) {
            // Entry k is (k, k, k), since each value of i / 3 repeats three times.
            out.write(i / 3);
        }
        // The image descriptor sits at 0,0 with no local table. Minimum code size 8 follows, so
        // clear is 256, end is 257, and new codes start at 258 with a 9-bit width.
        out.writeBytes(new byte[]{0x2C, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0, 8});
        final ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        final Map<Integer, Integer> table = new HashMap<>();
        int next = 258, size = 9, bits = 0, acc = 0, prefix = px[0] & 255;
        for (int i = 1; i <= px.length + 1; i++) {
            // the string so far and the next pixel; after the pixels, the end code
            final int key = i < px.length ? prefix << 8 | px[i] & 255 : -i;
            if (table.containsKey(key)) {
                prefix = table.get(key);
                continue;
            }
            acc |= prefix << bits;
            // Codes are packed low bit first. After the end code the threshold drops to 1, so the
            // last partial byte is written too.
            for (bits += size; bits >= (i > px.length ? 1 : 8); bits -= 8, acc >>>= 8) {
                lzw.write(acc);
            }
            // Once there are 4096 codes nothing more is added and no clear code is sent, so the
            // full table stays in use to the end.
            if (next < 4096) {
                table.put(key, next++);
                // The width grows once next passes 1 << size: after code 512 is assigned, later
                // codes take 10 bits.
                size += next > 1 << size ? 1 : 0;
            }
            prefix = i < px.length ? px[i] & 255 : 257;
        }
        final byte[] data = lzw.toByteArray();
        for (int i = 0; i < data.length; i += 255) {
            out.write(Math.min(255, data.length - i));
            // Data goes out in sub-blocks of at most 255 bytes, each after its length byte: 600
            // bytes become 255, 255 and 90.
            out.write(data, i, Math.min(255, data.length - i));
        }
        out.writeBytes(new byte[]{0, 0x3B});
        return out.toByteArray();
    }
}
