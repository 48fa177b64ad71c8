/*
 * The constant begun is set true by calling markBegun when the interface initialises.
 */
package org.jpedal.external;

public interface StartupMarker
{
    boolean begun = markBegun();

    static boolean markBegun() {
        Integer.valueOf(1);
        return true;
    }
}
