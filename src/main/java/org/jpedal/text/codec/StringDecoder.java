package org.jpedal.text.codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.fonts.PdfFont;
import org.jpedal.formimage.RenderState;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.utils.LogWriter;

/**
 * Reads the glyph codes of one string of a text-showing operator, as written in the content
 * stream: a hex string (between angle brackets) code by code through {@link GlyphCodeReader}
 * (by the codespace of a composite font's CMap, or two digits a code), a literal string (between
 * parentheses) byte by byte, its escapes through {@link EscapeReader}.
 */
public final class StringDecoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringDecoder() {
    }

    /**
     * The glyphs of a string: its bytes, written back as a hex string when hex is true or the
     * font is composite, as a literal string otherwise.
     */
    public static List<DecodeState> decode(final byte[] string, final boolean hex, final PdfFont font, final RenderState renderState,
                                           final GlyphRenderer renderer) {
        final List<DecodeState> glyphs = new ArrayList<>();
        if (hex || font.isComposite()) {
            final byte[] written = writeHex(string);
            int i = 1;
            while (written[i] != '>') {
                final DecodeState state = new DecodeState(font.encodingTable, 2);
                try {
                    if (font.isComposite()) {
                        i = GlyphCodeReader.readGlyphCode(written, i, state, font) + 1;
                    } else {
                        i = GlyphCodeReader.readHexString(written, i, state, font, renderState) + 1;
                    }
                } catch (final RuntimeException e) {
                    // a code the CMap does not know: its first byte is skipped
                    LogWriter.writeLog("Exception " + e + " reading a code of " + font.getBaseFontName());
                    state.appendCode(-1);
                    i += 2;
                }
                if (state.getCode() >= 0) {
                    glyphs.add(state);
                }
            }
        } else {
            final byte[] written = writeLiteral(string);
            final int end = written.length - 1;
            for (int i = 1; i < end; i++) {
                final DecodeState state = new DecodeState(null, 2);
                if (written[i] == '\\') {
                    i = EscapeReader.readEscape(i, written, state, font, end, renderState, renderer);
                } else {
                    final int code = written[i] & 255;
                    state.append((char) code);
                    state.appendCode(code);
                    state.append(font.getUnicode(code));
                    if (renderState.isFitPage()) {
                        state.setSource(font.mapText(state.getText(), code));
                    }
                }
                glyphs.add(state);
            }
        }
        return glyphs;
    }

    /** bytes as a hex string with its brackets. */
    static byte[] writeHex(final byte[] bytes) {
        final byte[] out = new byte[bytes.length * 2 + 2];
        out[0] = '<';
        for (int i = 0; i < bytes.length; i++) {
            out[1 + 2 * i] = (byte) HEX[(bytes[i] >> 4) & 15];
            out[2 + 2 * i] = (byte) HEX[bytes[i] & 15];
        }
        out[out.length - 1] = '>';
        return out;
    }

    /** bytes as a literal string with its parentheses: backslash, parentheses and bytes outside printable ASCII escaped (three octal digits). */
    static byte[] writeLiteral(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length + 2).append('(');
        for (final byte b : bytes) {
            final int c = b & 255;
            if (c == '\\' || c == '(' || c == ')') {
                sb.append('\\').append((char) c);
            } else if (c < 32 || c > 126) {
                sb.append('\\').append((char) ('0' + (c >> 6))).append((char) ('0' + ((c >> 3) & 7))).append((char) ('0' + (c & 7)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.append(')').toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
