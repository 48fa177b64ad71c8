package org.jpedal.io.trailer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.jpedal.io.RandomAccessInput;
import org.junit.jupiter.api.Test;

class TrailerScannerTest {

    private static RandomAccessInput over(final byte[] data) {
        return new RandomAccessInput() {
            private int position;

            @Override
            public void seek(final int p) {
                position = p;
            }

            @Override
            public int read(final byte[] buffer) {
                final int n = Math.min(buffer.length, data.length - position);
                System.arraycopy(data, position, buffer, 0, n);
                position += n;
                return n;
            }
        };
    }

    private static String scan(final String text, final int start, final int chunk) {
        final byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        return new String(TrailerScanner.readToTrailer(chunk, start, data.length, over(data)), StandardCharsets.ISO_8859_1);
    }

    @Test
    void stopsAtEndOfFileMarkerOrSecondTrailerAcrossChunks() {
        assertEquals("trailer <</Size 3>> startxref 9 %%EO",
                scan("junktrailer <</Size 3>> startxref 9 %%EOF\nmore", 4, 5));
        assertEquals("trailer <<>> trailer", scan("trailer <<>> trailer <<>>", 0, 3));
        assertEquals("no marker at all", scan("no marker at all", 0, 7));
    }
}
