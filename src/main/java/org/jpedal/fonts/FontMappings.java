package org.jpedal.fonts;

import java.util.HashMap;
import java.util.Map;

/**
 * Substitutes for fonts that are not embedded: lower-case font names mapped to the font used for
 * them, and aliases of those names.
 */
public final class FontMappings {

    /** Substitute fonts by lower-case font name. */
    public static Map<String, String> fontSubstitutionTable = new HashMap<>();

    /** Aliases by lower-case font name. */
    public static Map<String, String> fontSubstitutionAliasTable = new HashMap<>();

    private FontMappings() {
    }
}
