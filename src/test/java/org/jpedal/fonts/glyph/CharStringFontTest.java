/*
 * Checks that CharStringFont draws the same outline as fontbox for hand-built Type 1 and Type 2
 * charstrings, including curve shorthands, flex, subroutine calls and seac accented characters.
 * program() turns alternating operand arrays and operator codes into charstring bytes. Each test
 * registers those bytes by name on a CharStringFont, asks getFontFor for the glyph, and has
 * fontbox parse the same bytes into a path. assertSameOutline then compares the two filled areas.
 */
package org.jpedal.fonts.glyph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.fontbox.cff.Type1CharString;
import org.apache.fontbox.cff.Type1CharStringParser;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.fontbox.cff.Type2CharStringParser;
import org.junit.jupiter.api.Test;

/** The charstring interpreter against fontbox's reading of the same charstrings. */
class CharStringFontTest {

    /**
     * The identity matrix keeps the interpreted glyph in charstring units, the same space as
     * fontbox's path.
     */
    private static final float[][] IDENTITY = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** Numbers (16-bit integers in Type 2, 5-byte integers in Type 1) and operators, alternating: int[] then op codes. */
    private static byte[] program(final boolean type2, final Object... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An int[] adds operands; an Integer adds one operator byte, so 12 followed by another
        // Integer writes a two-byte escape operator.
        for (final Object part : parts) {
            if (part instanceof int[]) {
                for (final int n : (int[]) part) {
                    if (type2) {
                        // Prefix 28 is followed by the value's high and low bytes: -107 (0xFF95)
                        // is written as 28, 0xFF, 0x95.
                        out.write(28);
                        out.write(n >> 8);
                        out.write(n);
                    } else {
                        // Prefix 255 is followed by the four bytes of the int, high byte first.
                        out.write(255);
                        out.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
                    }
                }
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    private static void assertSameOutline(final GeneralPath expected, final GlyphDrawable glyph) {
        final Area reference = new Area(expected);
        final Area difference = new Area(glyph.getShape());
        // After the exclusive or, only the parts covered by one outline and not the other remain.
        difference.exclusiveOr(reference);
        // A non-empty reference keeps two empty glyphs from passing, and a difference under one
        // unit each way allows for rounding at curve edges.
        assertTrue(!reference.isEmpty() && difference.getBounds2D().getWidth() < 1 && difference.getBounds2D().getHeight() < 1,
                "reference " + reference.getBounds2D() + ", interpreted " + glyph.getShape().getBounds2D());
    }

    @Test
    void type2CurveOperatorsFlexAndSubroutines() throws Exception {
        // The subroutine is 0 300 rlineto then return.
        final byte[] subr = program(true, new int[]{0, 300}, 5, new int[0], 11);
        // The glyph opens with 100 50 rmoveto; the operand counts after it choose each operator's
        // variant, as the inline notes say.
        final byte[] glyph = program(true, new int[]{100, 50}, 21,
                new int[]{30, 20, 40, 10, 50}, 27,            // hhcurveto, odd count: dy1 first
                new int[]{-20, 30, 10, 40, 60}, 26,           // vvcurveto, odd count: dx1 first
                new int[]{20, 30, 10, 40, 20, 30, 10, 40}, 30, // vhcurveto
                new int[]{10, 20, 30, 40, 50, 60, 70}, 12, 34, // hflex: the second curve comes back to the start y
                new int[]{10, 20, 30, 40, 50, 60, 70, -60, 80}, 12, 36, // hflex1, its y deltas summing to 0 as fontbox ends it at dy 0
                new int[]{10, -20, 30, -40, 50, 10, 60, 20, 70, -30, 80}, 12, 37, // flex1
                new int[]{-107}, 10,                          // callsubr 0 (bias 107)
                new int[]{-400}, 6, new int[0], 14);
        final CharStringFont font = new CharStringFont(true);
        font.enableCompact(true);
        font.addCharString("0", glyph, 1);
        font.addCharString("subrs0-0", subr, 0);
        // With a bias of 107, the callsubr operand -107 resolves to local subroutine 0, the one
        // registered as "subrs0-0".
        font.localSubrBias = new int[]{107};
        // fontbox gets no global subroutines and the same single local one.
        final List<Object> sequence = new Type2CharStringParser("t").parse(glyph, new byte[0][], new byte[][]{subr}, "g");
        assertSameOutline(new Type2CharString(null, "t", "g", 0, sequence, 0, 0).getPath(), font.getFontFor(null, IDENTITY, 0, null, 1, null));
    }

    @Test
    void hflex1EndsAtTheStartingY() throws Exception {
        // The hflex1 y deltas are 20, 40 and -30, adding to 30, so the interpreter has to choose
        // the last y delta itself to return to the starting y.
        final byte[] glyph = program(true, new int[]{100, 50}, 21, new int[]{10, 20, 30, 40, 50, 60, 70, -30, 80}, 12, 36, new int[0], 14);
        // The same two curves written as rrcurveto with the closing delta set to -30: 20 + 40 + 0
        // + 0 - 30 - 30 = 0, the outline hflex1 must produce.
        final byte[] curves = program(true, new int[]{100, 50}, 21, new int[]{10, 20, 30, 40, 50, 0, 60, 0, 70, -30, 80, -30}, 8, new int[0], 14);
        final CharStringFont font = new CharStringFont(true);
        font.enableCompact(true);
        font.addCharString("0", glyph, 1);
        final List<Object> sequence = new Type2CharStringParser("t").parse(curves, new byte[0][], new byte[0][], "g");
        assertSameOutline(new Type2CharString(null, "t", "g", 0, sequence, 0, 0).getPath(), font.getFontFor(null, IDENTITY, 0, null, 1, null));
    }

    @Test
    void type1OperatorsSubroutinesAndAccentedCharacters() throws Exception {
        final byte[] subr = program(false, new int[]{0, 200}, 5, new int[0], 11);
        // Type 1 glyph A: hsbw 50 600, a move, a line, callsubr 5, a curve, then hlineto (6),
        // vlineto (7), closepath (9) and endchar.
        final byte[] a = program(false, new int[]{50, 600}, 13, new int[]{0, 0}, 21, new int[]{400, 0}, 5,
                new int[]{5}, 10, new int[]{-100, 50, -150, 100, -100, 0}, 8, new int[]{-50}, 6, new int[]{-100}, 7, new int[0], 9, new int[0], 14);
        final byte[] acute = program(false, new int[]{0, 300}, 13, new int[]{100, 700}, 21, new int[]{100, 0}, 5, new int[]{-50, 100}, 5, new int[0], 9,
                new int[0], 14);
        // seac with accent offset 50, 100, base code 65 and accent code 194, which the standard
        // encoding maps to A and acute.
        final byte[] aacute = program(false, new int[]{50, 600}, 13, new int[]{0, 50, 100, 65, 194}, 12, 6); // seac A + acute
        final CharStringFont font = new CharStringFont();
        font.addCharString("A", a, 1);
        font.addCharString("acute", acute, 2);
        font.addCharString("Aacute", aacute, 3);
        font.addCharString("subrs5", subr, 5);
        // fontbox finds subroutines by list index, so entries 0 to 4 are bare returns and the real
        // one sits at index 5, the number callsubr asks for.
        final List<byte[]> subrs = List.of(new byte[]{11}, new byte[]{11}, new byte[]{11}, new byte[]{11}, new byte[]{11}, subr);
        // fontbox resolves seac's component names through this reader: "A" gives the base glyph,
        // any other name the acute.
        final org.apache.fontbox.type1.Type1CharStringReader reader = name -> new Type1CharString(null, "t", name,
                new Type1CharStringParser("t").parse("A".equals(name) ? a : acute, subrs, name));
        assertSameOutline(new Type1CharString(reader, "t", "A", new Type1CharStringParser("t").parse(a, subrs, "A")).getPath(),
                font.getFontFor("A", IDENTITY, 65, "A", 1, "A"));
        assertSameOutline(new Type1CharString(reader, "t", "Aacute", new Type1CharStringParser("t").parse(aacute, subrs, "Aacute")).getPath(),
                font.getFontFor("Aacute", IDENTITY, 193, "Aacute", 1, "Aacute"));
    }
}
