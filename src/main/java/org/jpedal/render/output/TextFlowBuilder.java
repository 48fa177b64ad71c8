/*
 * Collects text tokens in reading order into one string, inserting spaces and newlines from the
 * geometry of consecutive glyphs, and then finds URLs in that string to make link regions.
 * appendText keeps text and positions in step: each appended character gets its glyph's rectangle
 * and each inserted space or newline gets null, so any index into text is also an index into
 * positions. The last five tokens are kept for pattern checks such as numbering, sentence starts
 * and URL ends. detectLinks then maps each URL match back through positions to one LinkRegion per
 * line it covers.
 */
package org.jpedal.render.output;

import java.awt.Rectangle;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jpedal.utils.LogWriter;

public final class TextFlowBuilder
{
    private final StringBuilder text = new StringBuilder();
    /**
     * One entry per character of text: the token's rectangle for appended characters, or null for
     * a break character added by this class.
     */
    private final List<Rectangle> positions = new ArrayList<>();
    private final List<LinkRegion> links = new ArrayList<>();
    /**
     * A sliding window of the last five tokens, seeded with five empty strings so it always holds
     * exactly five entries; startsSentence indexes into it by position.
     */
    private final LinkedList<String> recentTokens = new LinkedList<>();
    private ImageTransform previousGlyph;
    /**
     * Set from the caller on each append, so the distance test in appendText always uses the scale
     * passed with the previous token.
     */
    private float scale;
    private boolean linksDetected;

    /**
     * After one of these tokens, a following line may be joined without a space, as in a wrapped
     * URL.
     */
    private static final String[] breakTokens = {"-", "/", "=", ".", "?", ":", "%"};
    /**
     * Punctuation or math symbols that isSeparator treats as ending a URL.
     */
    private static final String[] unsafeChars = {"\\", "<", ">", ",", ";", "\"",  "*"};

    public TextFlowBuilder()
    {
        // Five empty strings keep the window full from the first call onward.
        recentTokens.addAll(Arrays.asList("", "", "", "", ""));
        scale = -1;
    }

    /**
     * A token joins the current line directly unless the previous glyph is on another line, a URL
     * just ended, a sentence starts at a new position, the scales differ, either glyph is rotated,
     * the gap is over twice the average glyph size, or the signed distance divided by the previous
     * scale times x scale exceeds 0.595. In any of those cases a newline is written, with or
     * without a space before it.
     */
    public final void appendText(String token, ImageTransform currentGlyph, float newScale)
    {
        String lastToken = recentTokens.peekLast();
        if (".".equals(lastToken) || ")".equals(lastToken)) { // detect dot or parenthesis terminated numbering
            String recentText = String.join("", recentTokens);
            // The pattern is met when the joined recent tokens end in one or more digit-dot pairs
            // such as "2." or "1.2.", and the new glyph's left edge is more than one average glyph
            // size away from the previous one's.
            if (recentText.matches(".*([0-9]\\.)+") &&
                    isGapWider(1, currentGlyph, previousGlyph)) {
                String newEnd = recentText.replaceFirst("(?<=\\S)([0-9]\\.)+", "");
                int tokenIndex = text.length() - (recentTokens.size() - newEnd.length()) - 1;
                // The space is inserted only when the computed index lies inside positions and
                // that slot is already null, meaning it is a break character from an earlier
                // append.
                if (tokenIndex > 0 && tokenIndex < positions.size() && positions.get(tokenIndex) == null) {
                    text.insert(tokenIndex, ' ');
                    positions.add(tokenIndex, null); // keep text and positions in sync
                }
            }
        }

        // do not merge same-line text if on different columns
        if (previousGlyph != null && (!currentGlyph.onSameLine(previousGlyph) ||
                isEndOfUrl(token) || isBreakBefore(token, currentGlyph) ||
                currentGlyph.getScaleX() != previousGlyph.getScaleX() || currentGlyph.getScaleY() != previousGlyph.getScaleY() ||
                currentGlyph.isRotated() || previousGlyph.isRotated() ||
                (isGapWider(2, currentGlyph, previousGlyph)) ||
                (!(scale * previousGlyph.getScaleX() < 0) &&
                        ImageTransform.signedDistance(currentGlyph, previousGlyph) / (scale * previousGlyph.getScaleX()) > .595f))) {

            // The space before the newline may be dropped when the token follows a break token and
            // is not a separator, or when the token is ".", "%", "&", or an "=" that does not
            // follow "." or "-". For example, "www" followed by "." on the next line qualifies.
            boolean breakText = token.length() > 0 &&
                    ((Arrays.asList(breakTokens).contains(lastToken)
                            && !isSeparator(token)) ||
                    ".".equals(token) || "%".equals(token) || "&".equals(token) ||
                    ("=".equals(token) && !".".equals(lastToken) && !"-".equals(lastToken)));

            // do not remove line breaks in dense parts
            // like URLs and account numbers
            if (breakText && !isEndOfUrl(token) && !isBreakBefore(token, currentGlyph) &&
                    currentGlyph.getScaleX() == previousGlyph.getScaleX() && currentGlyph.getScaleY() == previousGlyph.getScaleY() &&
                    !currentGlyph.isRotated() && !previousGlyph.isRotated()) {

                // When the current glyph's first-corner y is at most the previous one's, the
                // newline joins without a space unless the gap is large or the baselines match; in
                // every other case a space comes before the newline.
                if (isInUpperHalf(currentGlyph, previousGlyph)) {
                    if (isLargeGapBelow(currentGlyph, previousGlyph) || sameBaseline(currentGlyph, previousGlyph)) {
                        // A space and a newline are two added characters, so two null positions
                        // are added.
                        text.append(' ').append('\n').append(token);
                        positions.add(null);
                        positions.add(null);
                    } else {
                        // A bare newline adds one character, so one null position.
                        text.append('\n').append(token);
                        positions.add(null);
                    }
                } else {
                    text.append(' ').append('\n').append(token);
                    positions.add(null);
                    positions.add(null);
                }
            } else {
                text.append(' ').append('\n').append(token);
                positions.add(null);
                positions.add(null);
            }
        } else {
            // On the same line the token joins directly and no break characters are added.
            text.append(token);
        }
        float[] stringBounds = currentGlyph.getBounds();
        // The float bounds are truncated to ints, and every character of the token shares this one
        // rectangle.
        Rectangle bounds = new Rectangle((int) stringBounds[0], (int) stringBounds[1], (int) stringBounds[2], (int) stringBounds[3]);
        // add a position for each char
        for (char c : token.toCharArray()) {
            positions.add(bounds);
        }
        previousGlyph = currentGlyph;
        // Kept for the next call, whose distance test divides by this value.
        scale = newScale;
        // Dropping the oldest token before adding the newest keeps the window at five.
        recentTokens.poll();
        recentTokens.add(token);
    }

    public final void detectLinks()
    {
        // Runs only once: after the first non-empty pass, later calls return at once even if more
        // text has been appended since.
        if (text.length() == 0 || linksDetected) {
            return;
        }
        // A mismatch only logs a warning; detection still goes ahead.
        if (positions.size() < text.length()) {
            LogWriter.writeLog("[Warning] Size of text buffer and list of positions do not match for link detection code");
        }
        String payload = text.toString();
        // Matches http, https, ftp, sftp or telnet followed by an optional // and a host label, or
        // "www", then at least one dot label and an optional second one. After that comes a run
        // without spaces, quotes, angle brackets, commas, semicolons, closing parentheses,
        // backslashes or 0x7F-0xFF, and the match must end on a character that is also not a dot,
        // asterisk or newline. Newlines are allowed inside the match, so a URL that appendText
        // wrapped onto two lines stays one match.
        Matcher m = Pattern.compile("(((https?|ftp|sftp|telnet):(//)?[a-zA-Z0-9_-]+)|(www))((\\.)[a-zA-Z0-9_-]+)((\\.)"
                + "[a-zA-Z0-9_-]+)?[^\\x7F-\\xFF\\u201C\\u201D\\\\ <>,);\"]*[^.\\x7F-\\xFF\\u201C\\u201D\\\\ <>,);\"*\n]")
                .matcher(payload);
        while (m.find()) {
            int matchStart = m.start();
            int matchEnd = m.end();
            String url = payload.substring(matchStart, matchEnd);
            StringBuilder normalized = new StringBuilder();
            // The link target drops the inserted newlines and is NFKC-normalised, so fullwidth
            // letters, for example, become ASCII.
            normalized.append(Normalizer.normalize(url.replaceAll("\n", ""), Normalizer.Form.NFKC));
            if (url.startsWith("www.")) {
                normalized.insert(0, "http://");
            }
            String link = normalized.toString();

            // create region for each line the URL spans
            int start = 0;
            // Each newline closes one region, running from that line's first character to the
            // character before the newline, with both looked up in positions at offsets from
            // matchStart.
            int end = url.indexOf('\n');
            while (end != -1) {
                Rectangle leftBounds = positions.get(matchStart + start);
                Rectangle rightBounds = positions.get(matchStart + end - 1);
                Rectangle hyperlinkBounds = unionRect(leftBounds, rightBounds);
                links.add(new LinkRegion(link, hyperlinkBounds));
                start = end + 1;
                end = url.indexOf('\n', start);
            }
            // The last or only line runs up to the match's final character.
            Rectangle leftBounds = positions.get(matchStart + start);
            Rectangle rightBounds = positions.get(matchEnd - 1);
            Rectangle hyperlinkBounds = unionRect(leftBounds, rightBounds);
            links.add(new LinkRegion(link, hyperlinkBounds));
        }
        linksDetected = true;
    }

    public final List<LinkRegion> getLinks()
    {
        return links;
    }

    // check recent text for the end of a URL
    private boolean isEndOfUrl(String token)
    {
        String previous = String.join("", recentTokens);
        return !"#".equals(token) && !"?".equals(token) && (previous.endsWith(".html") || previous.endsWith("ar.gz"));
    }

    /**
     * A capitalised sentence start forces a break only when the current glyph's first-corner x is
     * not within 0.1 of the previous glyph's second-corner x, or when the two are not on the same
     * baseline.
     */
    private boolean isBreakBefore(String token, ImageTransform currentGlyph)
    {
        return startsSentence(token) && (!alignedX(currentGlyph, previousGlyph) || !sameBaseline(currentGlyph, previousGlyph));
    }

    // punctuation, unsafe URL characters and whitespace do not continue a URL
    private static boolean isSeparator(String token)
    {
        char first = token.charAt(0);
        switch (Character.getType(first)) {
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
                return true;
            case Character.OTHER_PUNCTUATION:
            case Character.MATH_SYMBOL:
                return Arrays.asList(unsafeChars).contains(token);
            default:
                return Character.isWhitespace(first);
        }
    }

    // check for sentence start with heuristics to avoid uppercase words and special cases
    private boolean startsSentence(String token)
    {
        if (token.length() <= 0) {
            return true;
        } else {
            String[] allTokens = recentTokens.toArray(new String[0]);
            return token.charAt(0) >= 'A' && token.charAt(0) <= 'Z' &&
                    ((".".equals(allTokens[4])
                            && !"w".equals(allTokens[3])
                            && !"w".equals(allTokens[2])
                            && !"w".equals(allTokens[1]))
                    ||
                    "!".equals(allTokens[3]));
        }
    }

    /**
     * The first-corner y values must lie within 0.1 of each other.
     */
    private static boolean sameBaseline(ImageTransform a, ImageTransform b)
    {
        float[][] aCorners = a.getCorners();
        float[][] bCorners = b.getCorners();
        return Math.abs(aCorners[0][1] - bCorners[0][1]) < .1f;
    }

    /**
     * The current glyph's first-corner x must lie within 0.1 of the previous glyph's second-corner
     * x.
     */
    private static boolean alignedX(ImageTransform a, ImageTransform b)
    {
        float[][] aCorners = a.getCorners();
        float[][] bCorners = b.getCorners();
        return Math.abs(aCorners[0][0] - bCorners[1][0]) < .1f;
    }

    // check for large gap below previous line
    private static boolean isLargeGapBelow(ImageTransform a, ImageTransform b)
    {
        float[][] aCorners = a.getCorners();
        float[][] bCorners = b.getCorners();
        float result = bCorners[0][1] > aCorners[0][1] ? bCorners[0][1] - aCorners[0][1] : aCorners[0][1] - bCorners[0][1];
        return result - .1f > ((double)a.getScaleY() * 1.4); // 140% line spacing
    }

    // check if the Y coordinate of corners of previous line
    // is within the upper half of the current line
    private static boolean isInUpperHalf(ImageTransform a, ImageTransform b)
    {
        float[][] aCorners = a.getCorners();
        float[][] bCorners = b.getCorners();
        return aCorners[0][1] <= bCorners[0][1];
    }

    /**
     * The threshold is the mean of height times x scale for the two glyphs, and direction is
     * ignored. Heights of 1 at scales 10 and 12 give 11, so with times 2 the first-corner x
     * distance must exceed 22.
     */
    private static boolean isGapWider(float times, ImageTransform transformA, ImageTransform transformB) {
        float spaceThreshold = (transformA.getHeight() * transformA.getScaleX() + transformB.getHeight() * transformB.getScaleX()) / 2;

        float[][] aCorners = transformA.getCorners();
        float[][] bCorners = transformB.getCorners();
        float distance = (aCorners[0][0] > bCorners[0][0]) ? aCorners[0][0] - bCorners[0][0] : bCorners[0][0] - aCorners[0][0];
        return distance > (spaceThreshold * times);
    }

    /**
     * Merge two rectangles.
     *
     * Returns a new rect starting at the left one, spanning both,
     * with the greater height of the two.
     */
    private static Rectangle unionRect(Rectangle p, Rectangle q)
    {
        // The y comes from the left rectangle only. For example, p (10,5,4,8) and q (30,6,4,9)
        // give (10,5,30-10+4,9) = (10,5,24,9).
        int x, y, width;
        if (q.x > p.x) {
            x = p.x;
            y = p.y;
            width = q.x - p.x + q.width;
        } else {
            x = q.x;
            y = q.y;
            width = p.x + p.width - q.x;
        }
        return new Rectangle(x, y, width, Math.max(p.height, q.height));
    }
}
