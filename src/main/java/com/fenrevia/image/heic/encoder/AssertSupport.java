/*
 * Asks the JVM once, when the class is first initialised, whether assertions are enabled for it.
 */
package com.fenrevia.image.heic.encoder;

class AssertSupport {
    static {
        AssertSupport.class.desiredAssertionStatus();
    }
}
