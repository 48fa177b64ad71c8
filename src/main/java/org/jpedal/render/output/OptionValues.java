package org.jpedal.render.output;

import java.util.Locale;
import java.util.Map;

/**
 * Reads the named option values of the options classes and collects the errors of bad values.
 * A value is looked up in the given map as "--name", "name" or "org.jpedal.pdf2html.name", then
 * in the system property "org.jpedal.pdf2html.name".
 */
public final class OptionValues {

    static final String PREFIX = "org.jpedal.pdf2html.";

    private final Map<String, String> map;
    private final StringBuilder errors = new StringBuilder();

    public OptionValues(final Map<String, String> map) {
        this.map = map;
    }

    /** The raw value of an option, or null when it is not given. */
    public String get(final String name) {
        if (map != null) {
            for (final String key : new String[]{"--" + name, name, PREFIX + name}) {
                if (map.containsKey(key)) {
                    return map.get(key);
                }
            }
        }
        return System.getProperty(PREFIX + name);
    }

    public String getString(final String name, final String defaultValue) {
        final String value = get(name);
        return value == null ? defaultValue : value;
    }

    /** "true" or an empty value (a bare flag) give true, "false" gives false. */
    public boolean getBoolean(final String name, final boolean defaultValue) {
        final String value = get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value.isEmpty() || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        error(name, value, "true or false");
        return defaultValue;
    }

    public int getInt(final String name, final int defaultValue) {
        final String value = get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            error(name, value, "a whole number");
            return defaultValue;
        }
    }

    public float getFloat(final String name, final float defaultValue) {
        final String value = get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            final float f = Float.parseFloat(value.trim());
            if (f > 0 && !Float.isInfinite(f)) {
                return f;
            }
        } catch (final NumberFormatException e) {
            // reported below
        }
        error(name, value, "a positive number");
        return defaultValue;
    }

    /** The enum constant named by the value, ignoring case. */
    public <E extends Enum<E>> E getEnum(final String name, final Class<E> type, final E defaultValue) {
        final String value = get(name);
        if (value == null) {
            return defaultValue;
        }
        for (final E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(value.trim())) {
                return e;
            }
        }
        final StringBuilder allowed = new StringBuilder();
        for (final E e : type.getEnumConstants()) {
            allowed.append(allowed.length() == 0 ? "" : ", ").append(e.name().toLowerCase(Locale.ROOT));
        }
        error(name, value, "one of " + allowed);
        return defaultValue;
    }

    public void error(final String name, final String value, final String expected) {
        errors.append(name).append(": \"").append(value).append("\" is not valid, expected ").append(expected).append('\n');
    }

    public String getErrors() {
        return errors.toString();
    }
}
