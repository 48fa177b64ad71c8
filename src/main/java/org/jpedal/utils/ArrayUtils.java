package org.jpedal.utils;

/**
 * Small helpers over byte arrays of PDF text.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** The integer written in bytes from start up to (not including) end; a sign may lead. */
    public static int parseInt(final int start, final int end, final byte[] bytes) {
        int value = 0;
        int i = start;
        final boolean negative = i < end && bytes[i] == '-';
        if (negative || (i < end && bytes[i] == '+')) {
            i++;
        }
        for (; i < end; i++) {
            value = value * 10 + (bytes[i] - '0');
        }
        return negative ? -value : value;
    }
}
