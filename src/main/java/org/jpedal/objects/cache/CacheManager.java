package org.jpedal.objects.cache;

/**
 * Marks the cache policy a page render state carries; the render state holds it for its users.
 */
public class CacheManager {
}
