package org.jpedal.io.security;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

/**
 * The permissions of an encrypted file, as the password that opened it grants them.
 */
public final class SecurityHandler {

    /** Permission code for extracting text and images. */
    public static final int EXTRACT = 103;

    private final AccessPermission permission;

    /** The permissions granted by the password used. */
    public SecurityHandler(final AccessPermission permission) {
        this.permission = permission;
    }

    /** True when the permission with that code (103 = extract content) is granted. */
    public boolean hasPermission(final int code) {
        return code == EXTRACT && permission.canExtractContent();
    }
}
