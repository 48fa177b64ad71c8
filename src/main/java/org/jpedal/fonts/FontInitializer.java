package org.jpedal.fonts;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One-time font set-up before the first document is converted: reads the font families installed
 * on the system.
 */
public final class FontInitializer {

    private static volatile Set<String> installed;

    private FontInitializer() {
    }

    /** Reads the installed font families once; later calls do nothing. */
    public static void initialize() {
        if (installed == null) {
            installed = new HashSet<>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        }
    }

    /** True when a font family of that name is installed (false before {@link #initialize()}). */
    public static boolean isInstalled(final String family) {
        final Set<String> families = installed;
        return families != null && families.contains(family);
    }
}
