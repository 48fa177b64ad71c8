package org.jpedal.fonts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.fontbox.cmap.CMap;

/**
 * The encoding of a composite (Type 0) font: which byte sequences are codes (the CMap's codespace
 * ranges), the CID of each code ({@link #indexes}) and the glyph of each CID ({@link #values}).
 * Codes and CIDs up to 0xFFFF are held.
 */
public final class EncodingTable {

    /** The CID of each code. */
    public final int[] indexes = new int[65536];

    /** The glyph id of each CID. */
    public final int[] values = new int[65536];

    private final CMap cmap;

    /**
     * The table of a font's CMap (PDFBox reads the predefined and embedded CMaps); the glyphs
     * are set afterwards.
     */
    public EncodingTable(final CMap cmap) {
        this.cmap = cmap;
        for (int code = 0; code < indexes.length; code++) {
            final int cid = cmap.toCID(code);
            indexes[code] = cid < values.length ? cid : 0;
        }
    }

    /** True when code, read as nBytes bytes, is a whole code of the CMap's codespace. */
    public boolean matches(final int code, final int nBytes) {
        if (nBytes < 1 || nBytes > 4) {
            return false;
        }
        final byte[] bytes = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            bytes[i] = (byte) (code >> (8 * (nBytes - 1 - i)));
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            final int read = cmap.readCode(countOnly(in));
            return read == code && in.available() == 0 && !overran;
        } catch (final IOException e) {
            return false;
        }
    }

    private boolean overran;

    /** in, noting when a code wants more bytes than there are. */
    private InputStream countOnly(final ByteArrayInputStream in) {
        overran = false;
        return new InputStream() {
            @Override
            public int read() {
                final int b = in.read();
                if (b < 0) {
                    overran = true;
                }
                return b;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) {
                final int n = in.read(b, off, len);
                if (n < len) {
                    overran = true;
                }
                return n;
            }

            @Override
            public boolean markSupported() {
                return true;
            }

            @Override
            public synchronized void mark(final int limit) {
                in.mark(limit);
            }

            @Override
            public synchronized void reset() {
                in.reset();
            }
        };
    }
}
