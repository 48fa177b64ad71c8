package org.jpedal.render.output.a;

/**
 * An ordered list of named values, written as {@code {name: value, ...}}.
 */
public final class b {

    private final StringBuilder text = new StringBuilder();

    /**
     * Adds a number.
     */
    public void a(final String name, final int value) {
        add(name, String.valueOf(value));
    }

    /**
     * Adds a flag.
     */
    public void a(final String name, final boolean value) {
        add(name, String.valueOf(value));
    }

    private void add(final String name, final String value) {
        if (text.length() > 0) {
            text.append(", ");
        }
        text.append(name).append(": ").append(value);
    }

    @Override
    public String toString() {
        return '{' + text.toString() + '}';
    }
}
