package org.jpedal.render.output.html.style;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jpedal.render.output.NameMapper;

/**
 * The CSS classes of a page's text: font classes (named by {@link NameMapper}), horizontal scale
 * classes and matrix classes, each numbered in the order first used.
 */
public final class StyleCache {

    private final NameMapper fontClasses;
    private final Map<String, Integer> scaleClasses = new LinkedHashMap<>();
    private final Map<MatrixKey, Integer> matrixClasses = new LinkedHashMap<>();

    /** A cache; compact leaves the page number out of font class names. */
    public StyleCache(final boolean compact) {
        fontClasses = new NameMapper(compact);
    }

    /** The four values of a 2x2 text matrix, as written in CSS. */
    public static final class MatrixKey {
        private final String[] values;

        MatrixKey(final String a, final String b, final String c, final String d) {
            values = new String[]{a, b, c, d};
        }

        /** The values a, b, c, d. */
        public String[] getValues() {
            return values.clone();
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof MatrixKey && Arrays.equals(values, ((MatrixKey) o).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }

    /** The font classes and their names. */
    public Map<NameMapper.StyleKey, String> getFontClasses() {
        return fontClasses.getNames();
    }

    /** The scaleX values and their class numbers. */
    public Map<String, Integer> getScaleClasses() {
        return Collections.unmodifiableMap(scaleClasses);
    }

    /** The matrices and their class numbers. */
    public Map<MatrixKey, Integer> getMatrixClasses() {
        return Collections.unmodifiableMap(matrixClasses);
    }

    /** The name of the font class of these values, made when new. */
    public String getFontClass(final String size, final String family, final int fillArgb, final String weight, final String style,
                               final String strokeColor, final String strokeWidth, final int page) {
        return fontClasses.getOrCreateName(size, family, fillArgb, weight, style, strokeColor, strokeWidth, page);
    }

    /** The number of the matrix class of these values, made when new. */
    public int getMatrixId(final String a, final String b, final String c, final String d) {
        return matrixClasses.computeIfAbsent(new MatrixKey(a, b, c, d), k -> matrixClasses.size() + 1);
    }

    /** The number of the scale class of this scaleX value, made when new. */
    public int getScaleId(final String scaleX) {
        return scaleClasses.computeIfAbsent(scaleX, k -> scaleClasses.size() + 1);
    }
}
