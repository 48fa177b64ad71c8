package org.jpedal.fonts.glyph;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jpedal.fonts.reader.FontFileReader;
import org.jpedal.render.GlyphRenderer;

/**
 * Where a font's glyphs come from: a font program (TrueType, Type 1, CFF) or the glyphs of a
 * Type 3 font. Glyphs are made on demand and cached by id until the matrix they are asked for
 * changes.
 */
public abstract class FontSource {

    /** The matrix the cached glyphs were made for. */
    public float[][] fontMatrix = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** Collects the outline of the glyph being decoded. */
    public final PathSink glyphPath = new PathSink();

    /** A renderer that records glyph widths, or null. */
    public Object outputTarget;

    /** The subroutine number bias of each font dictionary's local subroutines (CFF). */
    public int[] localSubrBias = {0};

    /** The subroutine number bias of the global subroutines (CFF). */
    public int globalSubrBias;

    /** Identifies the font program, for sharing parsed programs between fonts. */
    public String key = "";

    /** Glyph units to text space (1 / units per em). */
    public float scale = 0.001f;

    private final Map<Integer, GlyphDrawable> cache = new HashMap<>();

    /**
     * The glyph for a character: by name (glyphName, or the fallback names) or by id, made for
     * the matrix trm at the given size.
     */
    public abstract GlyphDrawable getFontFor(String glyphName, float[][] trm, int glyphId, String parsedName, float size, String fallbackName);

    /** Same as {@link #getFontFor}, under the name the code readers use. */
    public final GlyphDrawable mapGlyph(final String glyphName, final float[][] trm, final int glyphId, final String parsedName,
                                        final float size, final String fallbackName) {
        return getFontFor(glyphName, trm == null ? fontMatrix : trm, glyphId, parsedName, size, fallbackName);
    }

    /** Drops the cached glyphs. */
    public void clearCache() {
        cache.clear();
    }

    /** The cached glyph of an id, or null. */
    public GlyphDrawable getCachedGlyph(final int id) {
        return cache.get(id);
    }

    /** Caches a glyph under an id. */
    public void cacheGlyph(final int id, final GlyphDrawable glyph) {
        if (glyph != null) {
            cache.put(id, glyph);
        }
    }

    /** Makes glyph the glyph of each of the character codes. */
    public void assignCodes(final Set<Integer> codes, final GlyphDrawable glyph) {
        if (codes != null) {
            for (final Integer code : codes) {
                cacheGlyph(code, glyph);
            }
        }
    }

    /** The index of the font dictionary (CID-keyed CFF) whose widths are being reported. */
    public int getEncodingIndex() {
        return 0;
    }

    // ---- charstring fonts ----

    /** Adds a charstring (or subroutine, "subrs"/"global" + number) under a name with its index. */
    public void addCharString(final String name, final byte[] data, final int index) {
        throw new UnsupportedOperationException("not a charstring font");
    }

    /** Names the glyph of an id. */
    public void setGlyphName(final int id, final String name) {
        throw new UnsupportedOperationException("not a charstring font");
    }

    /** The name of the glyph of an id, or null. */
    public String getGlyphName(final int id) {
        return null;
    }

    /** True for Type 2 (CFF) charstrings. */
    public boolean isCompact() {
        return false;
    }

    /** Switches to Type 2 (CFF) charstrings. */
    public void enableCompact(final boolean compact) {
        throw new UnsupportedOperationException("not a charstring font");
    }

    /** Sets the renderer that records glyph widths. */
    public void setRenderer(final GlyphRenderer renderer) {
        outputTarget = renderer;
    }

    /** True when the font has a charstring of that name. */
    public boolean hasCharString(final String name) {
        return false;
    }

    /** The charstrings by name. */
    public Map<String, byte[]> getCharStrings() {
        return Collections.emptyMap();
    }

    /** True when the font has a glyph of that name. */
    public boolean containsName(final String name) {
        return hasCharString(name);
    }

    // ---- font programs read from files ----

    /** The font type key of the program read (TrueType, OpenType). */
    public int getType() {
        return 0;
    }

    /**
     * Reads a font program from data, or from file when data is null; returns its font type key.
     */
    public int parseFont(final Object options, final byte[] data, final FontFileReader file) {
        throw new UnsupportedOperationException("not a font program reader");
    }

    /** The glyph table of the program read, or null. */
    public Object getGlyphTable() {
        return null;
    }

    /** Sets how character codes map to glyphs. */
    public void setGlyphMap(final Object glyphMap) {
        throw new UnsupportedOperationException("not a font program reader");
    }

    /** Sets whether glyphs are kept once made. */
    public void setCacheable(final boolean cacheable) {
        if (!cacheable) {
            clearCache();
        }
    }
}
