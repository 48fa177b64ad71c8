/*
 * Holds six maps of font data, keyed by name or by integer id, with glyph data grouped per name.
 * Each getter returns the map itself rather than a copy, so every holder of one FontMaps reads and
 * writes the same shared state.
 */
package org.jpedal.render.output;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jpedal.fonts.tt.conversion.GlyphData;

final class FontMaps {
    private final HashMap<String, FontEntry> entriesByName = new HashMap<>();

    private final HashMap<String, HashSet<String>> stringSetsByName = new HashMap<>();

    private final HashMap<Integer, HashMap<String, Integer>> intMapsById = new HashMap<>();

    private final HashMap<String, Integer> integersByName = new HashMap<>();
    /**
     * Values are typed as Set rather than HashSet, so callers may store any Set implementation
     * here.
     */
    private final HashMap<String, Set<Integer>> integerSetsByName = new HashMap<>();
    private final HashMap<String, HashMap<String, GlyphData>> glyphMapsByName = new HashMap<>();

    public final HashMap<Integer, HashMap<String, Integer>> getIntMapsById() {
        return intMapsById;
    }

    public final HashMap<String, FontEntry> getEntriesByName() {
        return entriesByName;
    }

    public final HashMap<String, HashSet<String>> getStringSetsByName() {
        return stringSetsByName;
    }

    public final HashMap<String, Integer> getIntegersByName() {
        return integersByName;
    }

    public final HashMap<String, Set<Integer>> getIntegerSetsByName() {
        return integerSetsByName;
    }

    public final HashMap<String, HashMap<String, GlyphData>> getGlyphMapsByName() {
        return glyphMapsByName;
    }
}
