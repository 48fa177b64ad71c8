package org.jpedal.formimage;

/**
 * Values and flags by key that a parse state reads (1 id iterator / indexed, 2 enabled, 4 name /
 * vertical, 32 embedded, 64 symbolic, -1 complete).
 */
public interface ParameterSource {

    /** The value under key, or null. */
    Object getValue(int key);

    /** The flag under key. */
    boolean getFlag(int key);
}
