/*
 * Writes a 77x45 ARGB image as HEIF through JDeli and checks that its metadata is HeicMetadata.
 * Then, only where /usr/bin/heif-convert is executable, decodes the file to PNG with that tool and
 * bounds each channel's difference from the source, both per pixel and on average.
 */
package com.fenrevia.image.heic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.heic.metadata.HeicMetadata;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeicEncoderTest {

    @TempDir
    Path dir;

    @Test
    void heifConvertDecodesTheWrittenPicture() throws Exception {
        // a size off the 8x8 grid: colour gradients above, grey noise (all residual paths) below
        final int w = 77;
        final int h = 45;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Random random = new Random(7);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Rows 0-23 have red from x, green y * 10 up to 230, and blue 200 - 2x down to 48;
                // rows 24-44 are random grey from seed 7.
                img.setRGB(x, y, 0xFF000000 | (y < 24 ? (x * 255 / w) << 16 | (y * 10) << 8 | 200 - x * 2 : random.nextInt(256) * 0x10101));
            }
        }
        final File file = dir.resolve("a.heic").toFile();
        JDeli.write(img, "heif", file);
        assertTrue(JDeli.getImageInfo(file) instanceof HeicMetadata);

        // A missing tool aborts the rest of the test rather than failing it; the write and the
        // metadata check have already run.
        assumeTrue(new File("/usr/bin/heif-convert").canExecute(), "heif-convert (Debian package libheif-examples) is not installed");
        final File png = dir.resolve("a.png").toFile();
        final Process p = new ProcessBuilder("/usr/bin/heif-convert", file.getPath(), png.getPath()).redirectErrorStream(true).start();
        // stderr is merged into stdout and read to its end before waitFor, so the tool cannot
        // stall on a full pipe, and its output becomes the failure message.
        final String log = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), log);
        final BufferedImage back = ImageIO.read(png);
        assertEquals(w, back.getWidth());
        assertEquals(h, back.getHeight());
        long sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int s = 0; s < 24; s += 8) {
                    final int d = Math.abs((img.getRGB(x, y) >> s & 255) - (back.getRGB(x, y) >> s & 255));
                    assertTrue(d <= 12, x + "," + y + " differs by " + d);
                    sum += d;
                }
            }
        }
        // the encoder takes chroma from every second pixel, so steep colour gradients carry some error
        assertTrue(sum < 2.5 * 3 * w * h, "mean error " + sum / (3.0 * w * h));
    }
}
