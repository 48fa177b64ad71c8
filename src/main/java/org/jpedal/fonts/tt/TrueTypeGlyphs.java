/*
 * Reads a TrueType or OpenType program from in-memory bytes or from a file reader, and serves
 * glyph outlines, advances and Unicode lookups from it. parseFont must run first: it picks the
 * parser, then keeps either the CFF font (PostScript outlines) or the glyf table, and sets the
 * shared scale and key. getFontFor turns an incoming id into a glyph id through the optional glyph
 * map, builds a GlyphDrawable from that glyph's outline, and caches it under the incoming id.
 * Because of that cache key, setGlyphMap clears the cache.
 */
package org.jpedal.fonts.tt;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.List;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.jpedal.fonts.glyph.FontSource;
import org.jpedal.fonts.glyph.GlyphDrawable;
import org.jpedal.fonts.reader.FontFileReader;
import org.jpedal.utils.LogWriter;

/**
 * The glyphs of a TrueType or OpenType program, read by fontbox: outlines by glyph id (glyf, or
 * the CFF table of an OpenType program), advance widths, the Unicode cmap. Character codes of a
 * simple font go through the glyph map; other ids are glyph ids already.
 */
public class TrueTypeGlyphs extends FontSource {

    private static final int TRUETYPE = 1217103210, OPENTYPE = 1133081971;

    private TrueTypeFont font;
    private GlyphTable glyf;
    private CFFFont cff;
    private CmapLookup unicodeCmap;
    private int[] glyphMap;
    private int type = TRUETYPE;
    private boolean cacheable = true;

    @Override
    public int parseFont(final Object options, final byte[] data, final FontFileReader file) {
        try {
            // Bytes take precedence over the file reader, and the OpenType parser is chosen only
            // when the first four bytes spell "OTTO"; an in-memory array must also be longer than
            // four bytes.
            final boolean otf = data != null ? data.length > 4 && data[0] == 'O' && data[1] == 'T' && data[2] == 'T' && data[3] == 'O'
                    : file != null && new String(file.getBytes(0, 4), java.nio.charset.StandardCharsets.ISO_8859_1).equals("OTTO");
            final boolean embedded = file == null;
            if (otf) {
                font = new OTFParser(embedded).parse(data != null ? new RandomAccessReadBuffer(data) : new RandomAccessReadBufferedFile(file.getPath()));
            } else {
                font = new TTFParser(embedded).parse(data != null ? new RandomAccessReadBuffer(data) : new RandomAccessReadBufferedFile(file.getPath()));
            }
            // PostScript-flavoured OpenType keeps only cff and reports OPENTYPE; glyf stays null,
            // so getFontFor reads outlines from CFF charstrings.
            if (font instanceof OpenTypeFont && ((OpenTypeFont) font).isPostScript()) {
                cff = ((OpenTypeFont) font).getCFF().getFont();
                type = OPENTYPE;
            } else {
                glyf = font.getGlyph();
            }
            // Converts font units to em, e.g. 2048 units per em gives a scale of 1/2048.
            scale = 1f / font.getUnitsPerEm();
            key = font.getName() + '_' + font.getNumberOfGlyphs();
            // A cmap that cannot be read is not fatal; unicodeCmap stays null and unicodeOf then
            // returns null.
            try {
                unicodeCmap = font.getUnicodeCmapLookup(false);
            } catch (final IOException | RuntimeException e) {
                unicodeCmap = null;
            }
        } catch (final IOException e) {
            throw new IllegalStateException("unreadable TrueType font: " + e.getMessage(), e);
        }
        return type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Object getGlyphTable() {
        return cff != null ? cff : glyf;
    }

    @Override
    public void setGlyphMap(final Object glyphMap) {
        this.glyphMap = (int[]) glyphMap;
        // Cached glyphs are keyed by the incoming id, not the glyph id, so a new map would make
        // them stale.
        clearCache();
    }

    @Override
    public void setCacheable(final boolean cacheable) {
        this.cacheable = cacheable;
        super.setCacheable(cacheable);
    }

    /** The glyph id of a character code (through the glyph map) or of a glyph id. */
    private int toGlyphId(final int glyphId) {
        // Example: with glyphMap {0, 5, 9}, code 2 gives glyph 9, while code 3 is out of range and
        // passes through as glyph id 3.
        return glyphMap != null && glyphId >= 0 && glyphId < glyphMap.length ? glyphMap[glyphId] : glyphId;
    }

    @Override
    public GlyphDrawable getFontFor(final String glyphName, final float[][] trm, final int glyphId, final String parsedName,
                                    final float size, final String fallbackName) {
        GlyphDrawable glyph = getCachedGlyph(glyphId);
        if (glyph != null || font == null) {
            return glyph;
        }
        final int gid = toGlyphId(glyphId);
        try {
            GeneralPath path = null;
            if (cff != null) {
                path = cff.getType2CharString(gid).getPath();
            } else if (glyf != null && gid >= 0 && gid < font.getNumberOfGlyphs()) {
                final GlyphData data = glyf.getGlyph(gid);
                path = data == null ? new GeneralPath() : data.getPath();
            }
            if (path == null) {
                return null;
            }
            glyph = new GlyphDrawable(new Area(path), gid + 1, false);
            // The advance comes from hmtx in font units, not scaled to em.
            glyph.setWidth(font.getAdvanceWidth(gid));
        } catch (final IOException | RuntimeException e) {
            LogWriter.writeLog("Exception " + e + " reading glyph " + gid);
            return null;
        }
        // When caching is off, each call rebuilds the outline.
        if (cacheable) {
            cacheGlyph(glyphId, glyph);
        }
        return glyph;
    }

    /** The Unicode cmap of the program, or null. */
    public CmapLookup getUnicodeCmap() {
        return unicodeCmap;
    }

    /** The glyph id of a glyph name (post table, uniXXXX names), 0 when there is none. */
    public int nameToGID(final String name) {
        try {
            return font == null ? 0 : font.nameToGID(name);
        } catch (final IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The Unicode text the cmap gives a glyph id, or null. */
    public String unicodeOf(final int gid) {
        if (unicodeCmap == null) {
            return null;
        }
        final List<Integer> codes = unicodeCmap.getCharCodes(gid);
        // Only the first of several code points mapped to the glyph is used.
        return codes == null || codes.isEmpty() ? null : new String(Character.toChars(codes.get(0)));
    }
}
