/*
 * Encodes a 45x37 gradient with partly transparent pixels to WebP through JDeli and checks the
 * RIFF container header. When the external dwebp decoder is installed, the test also decodes the
 * bytes to a PNG and compares it with the source. Alpha must survive exactly, while colour may
 * drift by a mean below 5 levels per channel.
 */
package com.fenrevia.image.webp.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fenrevia.image.JDeli;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebpEncoderTest {

    @TempDir
    Path dir;

    @Test
    void webpIsARiffFileThatARealDecoderReadsBack() throws Exception {
        final int w = 45;
        final int h = 37;
        final BufferedImage img = gradient(w, h);
        // the writer may mark the image it is given first; the mark is then part of both
        final byte[] webp = JDeli.write(img, "webp");
        // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets.
        final String head = new String(webp, 0, 16, StandardCharsets.ISO_8859_1);
        assertEquals("RIFF", head.substring(0, 4));
        assertEquals("WEBPVP8X", head.substring(8, 16));
        // The RIFF size field at bytes 4-7 is little-endian and counts everything after the first
        // 8 bytes; only its low three bytes are compared, which covers any file under 16 MiB.
        assertEquals(webp.length - 8, (webp[4] & 0xFF) | (webp[5] & 0xFF) << 8 | (webp[6] & 0xFF) << 16);

        // Without the decoder the rest of the test is skipped, not failed; the header checks above
        // have already run.
        assumeTrue(new File("/usr/bin/dwebp").canExecute(), "dwebp (Debian package webp) is not installed");
        final BufferedImage back = dwebp(webp);
        long error = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int a = img.getRGB(x, y);
                final int b = back.getRGB(x, y);
                assertEquals(a >>> 24, b >>> 24, "alpha");
                for (int s = 0; s < 24; s += 8) {
                    error += Math.abs((a >> s & 255) - (b >> s & 255));
                }
            }
        }
        // The error sums the absolute red, green and blue differences over 45*37 = 1665 pixels, so
        // the mean divides by 4995 samples and the total must stay below 24975.
        assertTrue(error / (3.0 * w * h) < 5, "mean error " + error / (3.0 * w * h));
    }

    private static BufferedImage gradient(final int w, final int h) {
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is 0xFF for columns 0-19 and 0x80 beyond; red x*5 reaches at most 220 and
                // green y*6 at most 216, so no channel spills into its neighbour.
                img.setRGB(x, y, (x < 20 ? 0xFF : 0x80) << 24 | x * 5 << 16 | y * 6 << 8 | 0x60);
            }
        }
        return img;
    }

    private BufferedImage dwebp(final byte[] webp) throws Exception {
        final File in = dir.resolve("a.webp").toFile();
        final File out = dir.resolve("a.png").toFile();
        Files.write(in.toPath(), webp);
        final Process p = new ProcessBuilder("/usr/bin/dwebp", in.getPath(), "-o", out.getPath()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so the child cannot block on a full pipe; with
        // stderr merged, the log becomes the failure message on a non-zero exit.
        final String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), log);
        return JDeli.read(out);
    }
}
