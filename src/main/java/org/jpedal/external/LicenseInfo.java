package org.jpedal.external;

import com.fenrevia.image.ConverterBase;

/**
 * The edition of this build, from what is on the classpath (the probes PageContext makes at
 * load). The trial that ConverterBase counts applies to every edition.
 */
public final class LicenseInfo {

    private LicenseInfo() {
    }

    /** True when the forms converter is on the classpath. */
    public static boolean isFormsEdition() {
        return PageContext.isFormVuAvailable();
    }

    /** True when the forms converter and the bundled viewer are both on the classpath. */
    public static boolean isFullEdition() {
        return PageContext.isFormVuAvailable() && PageContext.isExamplesAvailable();
    }
}
