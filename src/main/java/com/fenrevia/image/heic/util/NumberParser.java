package com.fenrevia.image.heic.util;

/**
 * Reads one number of a Type 1 or Type 2 (CFF) charstring.
 */
public final class NumberParser {

    private NumberParser() {
    }

    /**
     * Reads the number starting at pos into stack[size] and returns the position after it. Bytes
     * 32-246 hold -107..107, 247-254 a two-byte value up to +-1131, 28 a 16-bit integer (Type 2),
     * 255 a 32-bit integer (Type 1) or a 16.16 fixed-point value (Type 2, cff true).
     */
    public static int parse(final byte[] bytes, int pos, final double[] stack, final int size, final boolean cff) {
        final int b0 = bytes[pos] & 255;
        if (b0 == 28) {
            stack[size] = (short) (((bytes[pos + 1] & 255) << 8) | (bytes[pos + 2] & 255));
            pos += 3;
        } else if (b0 >= 32 && b0 <= 246) {
            stack[size] = b0 - 139;
            pos++;
        } else if (b0 >= 247 && b0 <= 250) {
            stack[size] = ((b0 - 247) << 8) + (bytes[pos + 1] & 255) + 108;
            pos += 2;
        } else if (b0 >= 251 && b0 <= 254) {
            stack[size] = -((b0 - 251) << 8) - (bytes[pos + 1] & 255) - 108;
            pos += 2;
        } else {
            final int v = ((bytes[pos + 1] & 255) << 24) | ((bytes[pos + 2] & 255) << 16) | ((bytes[pos + 3] & 255) << 8) | (bytes[pos + 4] & 255);
            stack[size] = cff ? v / 65536.0 : v;
            pos += 5;
        }
        return pos;
    }
}
