package org.jpedal.render.output.a;

/**
 * Creates property lists.
 */
public final class a {

    private a() {
    }

    /**
     * @return a new, empty property list
     */
    public static b a() {
        return new b();
    }
}
