package org.jpedal.render.output.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object built by {@link #put}; {@link #toString()} gives its JSON text. Values may be
 * strings, numbers, booleans, other JsonObjects, arrays or collections of these, or null.
 */
public class JsonObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Sets a member and returns this object. */
    public JsonObject put(final String name, final Object value) {
        values.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for (final Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JsonText.escape(e.getKey())).append(':');
            append(sb, e.getValue());
        }
        return sb.append('}').toString();
    }

    private static void append(final StringBuilder sb, final Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof JsonObject) {
            sb.append(value);
        } else if (value instanceof Collection) {
            append(sb, ((Collection<?>) value).toArray());
        } else if (value.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                append(sb, Array.get(value, i));
            }
            sb.append(']');
        } else {
            sb.append(JsonText.escape(value.toString()));
        }
    }
}
