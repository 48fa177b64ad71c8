package org.jpedal.io.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-file cache of decoded stream bytes, by cache name (an object's reference).
 */
public final class ObjectCache {

    private final Map<String, byte[]> streams = new HashMap<>();

    /** The bytes cached under name, or null. */
    public synchronized byte[] get(final String name) {
        return name == null ? null : streams.get(name);
    }

    /** Caches bytes under name (a null name caches nothing). */
    public synchronized void put(final String name, final byte[] data) {
        if (name != null && data != null) {
            streams.put(name, data);
        }
    }

    /** Empties the cache. */
    public synchronized void clear() {
        streams.clear();
    }

    /** Number of cached streams. */
    public synchronized int size() {
        return streams.size();
    }
}
