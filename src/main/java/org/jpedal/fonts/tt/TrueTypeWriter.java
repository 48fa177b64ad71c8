/*
 * Builds a TrueType font file in memory from glyph outlines given in em units. addGlyph converts
 * each Shape into contours of integer points (x, y, on-curve) in font units, turning cubics into
 * quadratic pieces, and records the code point's glyph index in a sorted map. toBytes then lays
 * out glyf and loca and derives the bounding boxes and maxima used by head, hhea, maxp and OS/2.
 * It builds cmap and name from the collected code points and family name, and sfnt packs the
 * tables with checksums. Glyph 0 is created by the constructor as an empty glyph, so glyph indices
 * start at 1.
 */
package org.jpedal.fonts.tt;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a TrueType font (glyf outlines) from glyph outlines: each glyph with its code point,
 * outline and advance in em units (y up). Cubic curves become quadratic ones within a small
 * tolerance. The font has the tables a browser needs (cmap format 4, head, hhea, hmtx, maxp,
 * name, OS/2, post, loca, glyf).
 */
public final class TrueTypeWriter {

    /**
     * One em is 2048 font units, so a coordinate of 0.5 em becomes 1024.
     */
    private static final int UPEM = 2048;
    /**
     * Maximum error of a quadratic piece, in font units.
     */
    private static final double TOLERANCE = 0.5;

    private final String name;
    private final float ascent, descent;
    private final List<int[][]> glyphs = new ArrayList<>();
    private final List<Integer> advances = new ArrayList<>();
    /**
     * Kept sorted by code point: cmapTable relies on that order to merge runs, and toBytes reads
     * the first and last keys.
     */
    private final TreeMap<Integer, Integer> cmap = new TreeMap<>();

    /** A font of the given family name; ascent and descent (em, descent negative) are its line metrics. */
    public TrueTypeWriter(final String name, final float ascent, final float descent) {
        this.name = name;
        this.ascent = ascent;
        this.descent = descent;
        // Glyph 0 has no outline and an advance of half an em (1024 units).
        glyphs.add(new int[0][]);
        advances.add(UPEM / 2);
    }

    /** Adds a glyph for a Basic Multilingual Plane code point; outline in em units, y up (may be null). */
    public void addGlyph(final int codePoint, final Shape outline, final float advance) {
        // A repeated code point maps to the newer glyph; the older outline still stays in the
        // glyph list.
        cmap.put(codePoint, glyphs.size());
        glyphs.add(outline == null ? new int[0][] : contours(outline));
        // Example: an advance of 0.6 em gives round(1228.8) = 1229 units; a negative advance is
        // clamped to 0.
        advances.add(Math.max(0, Math.round(advance * UPEM)));
    }

    /** Sets the advance (em) of a code point's glyph; true when it changed. */
    public boolean setAdvance(final int codePoint, final float advance) {
        final int units = Math.max(0, Math.round(advance * UPEM));
        // List.set returns the old value, so the method reports true only when the rounded units
        // differ, e.g. 0.5 em against a stored 1024 gives false.
        return advances.set(cmap.get(codePoint), units) != units;
    }

    /** Each contour as x, y, onCurve triples in font units. */
    private static int[][] contours(final Shape outline) {
        // points holds the current contour as a flat list of triples; result collects finished
        // contours.
        final List<int[]> result = new ArrayList<>();
        final List<Integer> points = new ArrayList<>();
        final double[] c = new double[6];
        double x = 0, y = 0;
        for (final PathIterator it = outline.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                // Starting a subpath ends the previous contour.
                case PathIterator.SEG_MOVETO:
                    flush(points, result);
                    x = c[0];
                    y = c[1];
                    add(points, x, y, true);
                    break;
                case PathIterator.SEG_LINETO:
                    x = c[0];
                    y = c[1];
                    add(points, x, y, true);
                    break;
                case PathIterator.SEG_QUADTO:
                    add(points, c[0], c[1], false);
                    x = c[2];
                    y = c[3];
                    add(points, x, y, true);
                    break;
                case PathIterator.SEG_CUBICTO:
                    // The cubic needs the current point as its start, which x and y track across
                    // segments.
                    cubic(points, x, y, c);
                    x = c[4];
                    y = c[5];
                    break;
                // SEG_CLOSE ends the contour; TrueType closes contours implicitly.
                default:
                    flush(points, result);
                    break;
            }
        }
        flush(points, result);
        return result.toArray(new int[0][]);
    }

    /** A cubic from x0, y0 as quadratics: n pieces, each with the control point that matches its ends' tangents on average. */
    private static void cubic(final List<Integer> points, final double x0, final double y0, final double[] c) {
        // P0 - 3P1 + 3P2 - P3 is proportional to the cubic's constant third derivative. The worst
        // error of one quadratic is |e|·√3/36 em, converted here to font units, and it shrinks
        // with the cube of the piece count. Example: |e| = 0.1 em gives 0.1·2048·1.732/36 ≈ 9.85
        // units; 9.85/0.5 = 19.7, whose cube root is 2.70, so n = 3 (the range is 1 to 16).
        final double ex = x0 - 3 * c[0] + 3 * c[2] - c[4], ey = y0 - 3 * c[1] + 3 * c[3] - c[5];
        final double error = Math.sqrt(ex * ex + ey * ey) * UPEM * Math.sqrt(3) / 36;
        final int n = Math.max(1, Math.min(16, (int) Math.ceil(Math.cbrt(error / TOLERANCE))));
        double px = x0, py = y0;
        for (int i = 1; i <= n; i++) {
            final double t0 = (i - 1) / (double) n, t1 = i / (double) n;
            final double[] p1 = point(x0, y0, c, t1);
            // control points of the piece from t0 to t1
            final double[] d0 = derivative(x0, y0, c, t0), d1 = derivative(x0, y0, c, t1);
            // Scaling the end tangents by a third of the parameter span gives the cubic control
            // points a and b of this sub-piece.
            final double h = (t1 - t0) / 3;
            final double ax = px + d0[0] * h, ay = py + d0[1] * h, bx = p1[0] - d1[0] * h, by = p1[1] - d1[1] * h;
            // Each single-tangent estimate is (3a - p0)/2 or (3b - p3)/2; their average is this
            // (3(a+b) - (p0+p3))/4.
            add(points, (3 * (ax + bx) - (px + p1[0])) / 4, (3 * (ay + by) - (py + p1[1])) / 4, false);
            add(points, p1[0], p1[1], true);
            px = p1[0];
            py = p1[1];
        }
    }

    /**
     * Bernstein form of the cubic at t.
     */
    private static double[] point(final double x0, final double y0, final double[] c, final double t) {
        final double u = 1 - t;
        return new double[]{u * u * u * x0 + 3 * u * u * t * c[0] + 3 * u * t * t * c[2] + t * t * t * c[4],
                u * u * u * y0 + 3 * u * u * t * c[1] + 3 * u * t * t * c[3] + t * t * t * c[5]};
    }

    /**
     * First derivative of the cubic at t.
     */
    private static double[] derivative(final double x0, final double y0, final double[] c, final double t) {
        final double u = 1 - t;
        return new double[]{3 * u * u * (c[0] - x0) + 6 * u * t * (c[2] - c[0]) + 3 * t * t * (c[4] - c[2]),
                3 * u * u * (c[1] - y0) + 6 * u * t * (c[3] - c[1]) + 3 * t * t * (c[5] - c[3])};
    }

    private static void add(final List<Integer> points, final double x, final double y, final boolean on) {
        // Rounds to font units. An on-curve point equal to the previous on-curve point is dropped;
        // off-curve points are always kept.
        final int ix = (int) Math.round(x * UPEM), iy = (int) Math.round(y * UPEM);
        final int n = points.size();
        if (n >= 3 && points.get(n - 3) == ix && points.get(n - 2) == iy && points.get(n - 1) == 1 && on) {
            return;
        }
        points.add(ix);
        points.add(iy);
        points.add(on ? 1 : 0);
    }

    private static void flush(final List<Integer> points, final List<int[]> result) {
        int n = points.size();
        // the closing point repeats the first
        if (n >= 6 && points.get(n - 1) == 1 && points.get(0).equals(points.get(n - 3)) && points.get(1).equals(points.get(n - 2))) {
            n -= 3;
        }
        // Contours with fewer than three points (nine ints), such as a lone move and line, are
        // discarded.
        if (n >= 9) {
            final int[] contour = new int[n];
            for (int i = 0; i < n; i++) {
                contour[i] = points.get(i);
            }
            result.add(contour);
        }
        points.clear();
    }

    /** The font file. */
    public byte[] toBytes() {
        final int numGlyphs = glyphs.size();
        final ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        final int[] loca = new int[numGlyphs + 1];
        final int[] lsb = new int[numGlyphs];
        int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;
        int maxPoints = 0, maxContours = 0;
        for (int g = 0; g < numGlyphs; g++) {
            // An empty glyph writes nothing, so its loca entry equals the next one and it has zero
            // length.
            loca[g] = glyf.size();
            final int[][] contours = glyphs.get(g);
            if (contours.length > 0) {
                int gx0 = Integer.MAX_VALUE, gy0 = Integer.MAX_VALUE, gx1 = Integer.MIN_VALUE, gy1 = Integer.MIN_VALUE, count = 0;
                for (final int[] contour : contours) {
                    for (int i = 0; i < contour.length; i += 3) {
                        gx0 = Math.min(gx0, contour[i]);
                        gx1 = Math.max(gx1, contour[i]);
                        gy0 = Math.min(gy0, contour[i + 1]);
                        gy1 = Math.max(gy1, contour[i + 1]);
                    }
                    count += contour.length / 3;
                }
                maxPoints = Math.max(maxPoints, count);
                maxContours = Math.max(maxContours, contours.length);
                xMin = Math.min(xMin, gx0);
                yMin = Math.min(yMin, gy0);
                xMax = Math.max(xMax, gx1);
                yMax = Math.max(yMax, gy1);
                // The left side bearing is the glyph's xMin; empty glyphs keep 0.
                lsb[g] = gx0;
                final Out o = new Out();
                // Glyph header: contour count, then the bounding box.
                o.s(contours.length).s(gx0).s(gy0).s(gx1).s(gy1);
                // endPtsOfContours holds cumulative last-point indices, e.g. contours of 4 and 3
                // points give 3 and 6.
                int end = -1;
                for (final int[] contour : contours) {
                    end += contour.length / 3;
                    o.s(end);
                }
                // No hinting instructions.
                o.s(0);
                for (final int[] contour : contours) {
                    for (int i = 2; i < contour.length; i += 3) {
                        // One flag byte per point with only the on-curve bit, so every x and y is
                        // written as a full 16-bit delta.
                        o.b(contour[i]);
                    }
                }
                int last = 0;
                for (final int[] contour : contours) {
                    for (int i = 0; i < contour.length; i += 3) {
                        // Deltas run across contour boundaries, starting from 0; y values are
                        // handled the same way below.
                        o.s(contour[i] - last);
                        last = contour[i];
                    }
                }
                last = 0;
                for (final int[] contour : contours) {
                    for (int i = 1; i < contour.length; i += 3) {
                        o.s(contour[i] - last);
                        last = contour[i];
                    }
                }
                // Padding keeps every glyph offset a multiple of four.
                while (o.size() % 4 != 0) {
                    o.b(0);
                }
                glyf.writeBytes(o.toByteArray());
            }
        }
        // The extra loca entry marks the end of the last glyph.
        loca[numGlyphs] = glyf.size();
        // With no outlines at all, the font's bounds are zero instead of the sentinels.
        if (xMin > xMax) {
            xMin = yMin = xMax = yMax = 0;
        }
        int maxAdvance = 0, sumAdvance = 0;
        for (final int a : advances) {
            maxAdvance = Math.max(maxAdvance, a);
            sumAdvance += a;
        }
        // Example: ascent 0.8 gives 1638 and descent -0.2 gives -410.
        final int asc = Math.round(ascent * UPEM), desc = Math.round(descent * UPEM);

        // The TreeMap sorts tables by tag, which is the order sfnt writes both the directory and
        // the bodies.
        final Map<String, byte[]> tables = new TreeMap<>();
        tables.put("glyf", glyf.toByteArray());
        final Out l = new Out();
        for (final int offset : loca) {
            // Long offsets, matching the indexToLocFormat of 1 written into head.
            l.i(offset);
        }
        tables.put("loca", l.toByteArray());
        // checkSumAdjustment is written as 0 here and patched in sfnt once the whole file is
        // known.
        tables.put("head", new Out().i(0x00010000).i(0x00010000).i(0).i(0x5F0F3CF5).s(0x000B).s(UPEM).i(0).i(0).i(0).i(0)
                .s(xMin).s(yMin).s(xMax).s(yMax).s(0).s(8).s(2).s(1).s(0).toByteArray());
        // numberOfHMetrics equals numGlyphs, so every glyph gets its own advance and bearing in
        // hmtx.
        tables.put("hhea", new Out().i(0x00010000).s(asc).s(desc).s(0).s(maxAdvance).s(xMin).s(0).s(xMax).s(1).s(0).s(0)
                .s(0).s(0).s(0).s(0).s(0).s(numGlyphs).toByteArray());
        final Out hmtx = new Out();
        for (int g = 0; g < numGlyphs; g++) {
            hmtx.s(advances.get(g)).s(lsb[g]);
        }
        tables.put("hmtx", hmtx.toByteArray());
        // Version 1.0 maxp, with the point and contour maxima found over all glyphs.
        tables.put("maxp", new Out().i(0x00010000).s(numGlyphs).s(maxPoints).s(maxContours).s(0).s(0).s(2).s(0).s(0).s(0)
                .s(0).s(0).s(0).s(0).s(0).toByteArray());
        // The first and last character indices are capped at 0xFFFF and default to 0x20 when no
        // code point was added.
        final int first = cmap.isEmpty() ? 0x20 : Math.min(cmap.firstKey(), 0xFFFF), lastCode = cmap.isEmpty() ? 0x20 : Math.min(cmap.lastKey(), 0xFFFF);
        // The average width includes glyph 0; numGlyphs is at least 1, so the division is safe.
        // The Windows ascent and descent come from the font's bounding box, each clamped to at
        // least 0.
        tables.put("OS/2", new Out().s(4).s(sumAdvance / numGlyphs).s(400).s(5).s(0).s(UPEM / 5).s(UPEM / 5).s(0).s(UPEM / 10)
                .s(UPEM / 5).s(UPEM / 5).s(0).s(UPEM / 3).s(UPEM / 20).s(UPEM / 4).s(0).b(0).b(0).b(0).b(0).b(0).b(0).b(0).b(0).b(0).b(0)
                .i(1).i(0).i(0).i(0).b('J').b('P').b('D').b('F').s(0x40).s(first).s(lastCode).s(asc).s(desc).s(0)
                .s(Math.max(0, yMax)).s(Math.max(0, -yMin)).i(1).i(0).s(UPEM / 2).s(UPEM * 7 / 10).s(0).s(32).s(0).toByteArray());
        // Post version 3.0 stores no glyph names.
        tables.put("post", new Out().i(0x00030000).i(0).s(-UPEM / 10).s(UPEM / 20).i(0).i(0).i(0).i(0).i(0).toByteArray());
        tables.put("name", nameTable());
        tables.put("cmap", cmapTable());
        return sfnt(tables);
    }

    private byte[] nameTable() {
        // The entries for name ids 1 to 6 are family, subfamily, unique id, full name, version,
        // and a PostScript name stripped of characters other than letters, digits and hyphens;
        // index 0 is unused.
        final String[] values = {null, name, "Regular", name + "-1", name, "Version 1.0", name.replaceAll("[^A-Za-z0-9-]", "")};
        final Out records = new Out();
        final ByteArrayOutputStream strings = new ByteArrayOutputStream();
        int count = 0;
        for (int id = 1; id < values.length; id++) {
            final byte[] text = values[id].getBytes(StandardCharsets.UTF_16BE);
            // Each record is Windows platform, Unicode BMP encoding, English (US) language, with
            // UTF-16BE text and an offset into the string storage.
            records.s(3).s(1).s(0x409).s(id).s(text.length).s(strings.size());
            strings.writeBytes(text);
            count++;
        }
        // The string storage starts after the 6-byte header and 12 bytes per record, i.e. at 78
        // for six records.
        final Out out = new Out().s(0).s(count).s(6 + 12 * count);
        out.bytes(records.toByteArray()).bytes(strings.toByteArray());
        return out.toByteArray();
    }

    /** A format 4 subtable for platform 3 encoding 1: one segment per run of consecutive codes and glyphs. */
    private byte[] cmapTable() {
        final List<int[]> segments = new ArrayList<>();
        int[] current = null;
        for (final Map.Entry<Integer, Integer> e : cmap.entrySet()) {
            final int code = e.getKey(), glyph = e.getValue();
            // Format 4 holds only 16-bit codes, and 0xFFFF is reserved for the final segment.
            if (code > 0xFFFE) {
                continue;
            }
            // A segment grows while code and glyph both rise by one, keeping idDelta constant.
            // Example: codes 65, 66, 67 on glyphs 1, 2, 3 form one segment 65–67 with delta -64.
            if (current != null && code == current[1] + 1 && glyph - code == current[2]) {
                current[1] = code;
            } else {
                current = new int[]{code, code, glyph - code};
                segments.add(current);
            }
        }
        // The required final segment maps 0xFFFF to (0xFFFF + 1) mod 65536, which is glyph 0.
        segments.add(new int[]{0xFFFF, 0xFFFF, 1});
        final int segX2 = segments.size() * 2;
        // power is the largest power of two not above segCount, e.g. 5 segments give searchRange
        // 8, entrySelector 2 and rangeShift 2.
        int power = 1, log = 0;
        while (power * 2 <= segments.size()) {
            power *= 2;
            log++;
        }
        final Out f = new Out();
        // Length is the 14-byte header, the 2-byte reserved pad, and four 2-byte arrays per
        // segment.
        f.s(4).s(16 + segments.size() * 8).s(0).s(segX2).s(power * 2).s(log).s(segX2 - power * 2);
        for (final int[] s : segments) {
            f.s(s[1]);
        }
        // reservedPad.
        f.s(0);
        for (final int[] s : segments) {
            f.s(s[0]);
        }
        for (final int[] s : segments) {
            // idDelta is written as unsigned 16 bits, e.g. -64 becomes 0xFFC0.
            f.s(s[2] & 0xFFFF);
        }
        // idRangeOffset is 0 everywhere, so each glyph is code + idDelta modulo 65536.
        for (int i = 0; i < segments.size(); i++) {
            f.s(0);
        }
        // cmap header version 0 with one (3, 1) subtable starting right after the 12-byte header.
        return new Out().s(0).s(1).s(3).s(1).i(12).bytes(f.toByteArray()).toByteArray();
    }

    private static byte[] sfnt(final Map<String, byte[]> tables) {
        final int n = tables.size();
        int power = 1, log = 0;
        while (power * 2 <= n) {
            power *= 2;
            log++;
        }
        // With the 10 tables written here: power 8, searchRange 128, entrySelector 3, rangeShift
        // 32.
        final Out dir = new Out().i(0x00010000).s(n).s(power * 16).s(log).s(n * 16 - power * 16);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Table data begins after the 12-byte header and one 16-byte record per table, i.e. at 172
        // for 10 tables.
        int offset = 12 + 16 * n, headOffset = 0;
        for (final Map.Entry<String, byte[]> e : tables.entrySet()) {
            final byte[] data = e.getValue();
            if ("head".equals(e.getKey())) {
                headOffset = offset;
            }
            dir.bytes(e.getKey().getBytes(StandardCharsets.US_ASCII)).i((int) checksum(data)).i(offset).i(data.length);
            // Rounds the length up to a multiple of four, e.g. the 54-byte head occupies 56 bytes.
            final int padded = (data.length + 3) & ~3;
            body.writeBytes(data);
            body.writeBytes(new byte[padded - data.length]);
            offset += padded;
        }
        final byte[] font = new byte[offset];
        final byte[] head = dir.toByteArray();
        System.arraycopy(head, 0, font, 0, head.length);
        System.arraycopy(body.toByteArray(), 0, font, head.length, offset - head.length);
        // With checkSumAdjustment still 0, the whole-file sum is subtracted from 0xB1B0AFBA and
        // the result is stored at offset 8 of head, as TrueType requires; the directory checksum
        // for head was taken with that field at 0.
        final int adjust = (int) (0xB1B0AFBAL - checksum(font));
        font[headOffset + 8] = (byte) (adjust >>> 24);
        font[headOffset + 9] = (byte) (adjust >>> 16);
        font[headOffset + 10] = (byte) (adjust >>> 8);
        font[headOffset + 11] = (byte) adjust;
        return font;
    }

    /**
     * Sums big-endian 32-bit words modulo 2^32, padding a short tail with zero bytes.
     */
    private static long checksum(final byte[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; i += 4) {
            long word = 0;
            for (int j = 0; j < 4; j++) {
                word = (word << 8) | (i + j < data.length ? data[i + j] & 255 : 0);
            }
            sum = (sum + word) & 0xFFFFFFFFL;
        }
        return sum;
    }

    /** Big-endian writer. */
    private static final class Out extends ByteArrayOutputStream {
        Out b(final int v) {
            write(v);
            return this;
        }

        Out s(final int v) {
            write(v >>> 8);
            write(v);
            return this;
        }

        Out i(final int v) {
            return s(v >>> 16).s(v);
        }

        Out bytes(final byte[] data) {
            writeBytes(data);
            return this;
        }
    }
}
