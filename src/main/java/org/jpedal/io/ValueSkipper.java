package org.jpedal.io;

import org.jpedal.io.decoder.TokenScanner;

/**
 * Steps over the value of a key the parser does not read.
 */
public final class ValueSkipper {

    private ValueSkipper() {
    }

    /**
     * From i (at the key's end): a value that is a name or an array is left for the caller to
     * step over (i is returned); a string, dictionary, number or reference is skipped whole and
     * the position of its last byte is returned. A key with no value (the next key follows at
     * once) also returns i.
     */
    public static int skipMissingValue(final int i, final byte[] bytes, final int end) {
        final int start = TokenScanner.valueStart(bytes, i);
        if (start >= end || bytes[start] == '/' || bytes[start] == '[' || bytes[start] == '>') {
            return i;
        }
        final int[] pos = {start};
        TokenScanner.readValue(bytes, pos, null);
        return Math.min(pos[0], end) - 1;
    }
}
