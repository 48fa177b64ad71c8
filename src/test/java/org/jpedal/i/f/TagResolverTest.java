/*
 * Checks that TagResolver.mapTagCode turns short names into the same integer key that
 * parseTagBytes computes for the matching full names, comparing both over US-ASCII bytes.
 */
package org.jpedal.i.f;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TagResolverTest {

    /**
     * Expected key for a full name: parseTagBytes is read over the whole byte array, from offset 0
     * for its full length.
     */
    private static int key(final String name) {
        final byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        return TagResolver.parseTagBytes(0, bytes.length, bytes);
    }

    @Test
    void mapsAbbreviatedNamesToTheirFullKeys() {
        final byte[] rgb = "RGB".getBytes(StandardCharsets.US_ASCII);
        assertEquals(key("DeviceRGB"), TagResolver.mapTagCode(0, rgb.length, rgb));
        final byte[] fl = "Fl".getBytes(StandardCharsets.US_ASCII);
        assertEquals(key("FlateDecode"), TagResolver.mapTagCode(0, fl.length, fl));
    }
}
