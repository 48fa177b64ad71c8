/*
 * Serves ready-made glyphs by character code: assignCodes stores one glyph under each of a set of
 * codes from 0 to 255, and getFontFor returns the glyph for a code through the inherited cache.
 * That cache is emptied whenever the four compared matrix entries change, and an unassigned code
 * gives null.
 */
package org.jpedal.fonts.glyph;

import java.util.Set;

/**
 * Glyph source whose glyphs are assigned per character code.
 */
public final class GlyphCache extends FontSource {

    /**
     * Indexed directly by code, so codes must be 0 to 255.
     */
    private final GlyphDrawable[] glyphsByCode =new GlyphDrawable[256];

    @Override
    public final GlyphDrawable getFontFor(final String glyphEntry, final float[][] trm, final int cid, final String fname, final float scaling, final String glyph) {
        // Unlike CharStringFont, there is no null check, so trm must not be null.
        if((fontMatrix[0][0]!= trm[0][0]) |(fontMatrix[1][0]!= trm[1][0]) |(fontMatrix[0][1]!= trm[0][1]) |(fontMatrix[1][1]!= trm[1][1])) {
            fontMatrix = trm;
            clearCache();
        }

        GlyphDrawable gui = getCachedGlyph(cid);

        if(gui==null){
            gui=this.glyphsByCode[cid];

            /**
             * add to cache
             */
            this.cacheGlyph(cid, gui);
        }

        return gui;
    }

    @Override
    public final void assignCodes(final Set<Integer> codes, final GlyphDrawable gui) {

        // A later assignment for the same code replaces the earlier glyph.
        for(final Integer code : codes) {
            this.glyphsByCode[code] = gui;
        }
    }

}
