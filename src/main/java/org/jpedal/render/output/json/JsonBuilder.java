package org.jpedal.render.output.json;

/**
 * Starts JSON objects.
 */
public final class JsonBuilder {

    private JsonBuilder() {
    }

    /** A new empty JSON object. */
    public static JsonObject create() {
        return new JsonObject();
    }
}
