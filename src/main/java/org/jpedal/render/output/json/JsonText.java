/*
 * Turns a Java string into a quoted JSON string literal, escaping quote, backslash, control
 * characters and the two Unicode line separators.
 */
package org.jpedal.render.output.json;

/**
 * JSON string literals.
 */
public final class JsonText {

    private JsonText() {
    }

    /** The text as a quoted JSON string (null gives null). */
    public static String escape(final String text) {
        // Null gives the bare JSON literal null, without quotes.
        if (text == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
