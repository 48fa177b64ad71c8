package org.jpedal.external;

import java.util.HashMap;
import java.util.Map;

/**
 * Handlers kept by key (3 JavaScript, 12 view, 13 form, 20 page output, 31 error tracker...).
 */
public class ExternalHandlers {

    private final Map<Integer, Object> handlers = new HashMap<>();

    /** Keeps a handler under its key, replacing any earlier one. */
    public void addExternalHandler(final int key, final Object handler) {
        handlers.put(key, handler);
    }

    /** The handler kept under key, or null. */
    public Object getExternalHandler(final int key) {
        return handlers.get(key);
    }
}
