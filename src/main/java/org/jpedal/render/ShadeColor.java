package org.jpedal.render;

/**
 * A colour met in a shading: its component values, or the names of the colourants or pattern that
 * give it.
 */
public class ShadeColor {

    private final String[] names;
    private final float[] values;

    /** A colour of names (may be null) and component values. */
    public ShadeColor(final String[] names, final float[] values) {
        this.names = names;
        this.values = values;
    }

    /** The names, or null. */
    public String[] getColorNames() {
        return names;
    }

    /** The component values. */
    public float[] getColorValues() {
        return values;
    }
}
