package org.jpedal.render.output;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A run of TextElements that are laid out together as one block of text.
 * A block is checked with process() and may then be split into children.
 */
public final class TextBlock {

    /**
     * Collection of TextElement objects that are contained in this TextBlock.
     */
    private final List<TextElement> items = new ArrayList<>();

    /**
     * When true, tryAppend refuses to append after a one-character whitespace element, and
     * process() splits at any shift that rounds to one line width or more.
     */
    private final boolean strict;

    /**
     * The TextElement whose bounds supply the scale and matrix for this block.
     */
    private TextElement line;

    /**
     * Bounds of the line element.
     */
    private ImageTransform lineBounds;

    /**
     * Any TextBlocks that will be split from this one after further processing.
     */
    private final List<TextBlock> children = new ArrayList<>();

    /**
     * Has process() been called?
     */
    private boolean processed = false;

    /**
     * Are the line element's bounds rotated?
     */
    private boolean vertical;

    /**
     * Horizontal and vertical scale of the line element's bounds.
     */
    private float width;
    private float fontSize;

    /**
     * fontSize / width, used to scale offsets.
     */
    private float ratio;

    private boolean lineEnd;

    private boolean reviewed;


    /**
     * Creates a new TextBlock based on the TextElement passed in.
     * @param item item to use to generate TextBlock
     */
    public TextBlock(final TextElement item, final boolean strict) {
        this.items.add(item);
        useLine(item);
        this.strict = strict;
    }


    /**
     * Create a new TextBlock based on a list of TextElements.
     * @param items list of TextElements to use to generate this TextBlock
     */
    private TextBlock(final List<TextElement> items, final boolean strict) {
        this.items.addAll(items);
        useLine(items.get(0));
        this.strict = strict;
    }

    /**
     * Set the specified line to be the one to use for font calculations.
     */
    private void useLine(final TextElement line) {
        // line is always items.get(0): both constructors pass the first element, and replaceLast
        // only calls this after clearing items down to the new element.
        this.line = line;
        lineBounds = this.line.getBounds();
        width = lineBounds.getScaleX();
        fontSize = lineBounds.getScaleY();
        // Offsets are in the block's horizontal scale, and multiplying by ratio rescales them to
        // font size, e.g. scaleY 12 and scaleX 10 give 1.2. A zero scaleX gives an infinite or NaN
        // ratio.
        ratio = fontSize / width;
        vertical = lineBounds.isRotated();
    }

    /**
     * Returns True if this item has children, False otherwise.
     */
    public final boolean hasChildren() {
        // All of process()'s split decisions are made inside process(), so before it runs children
        // would always be empty.
        if (!processed) {
            throw new RuntimeException("TextBlock::hasChildren() called on unprocessed TextBlock. Call TextBlock::process() first.");
        }
        return !children.isEmpty();
    }

    /**
     * Returns a list of this item's children, or an empty list if this item
     * has no children.
     */
    public final List<TextBlock> getChildren() {
        if (!processed) {
            throw new RuntimeException("TextBlock::getChildren() called on unprocessed TextBlock. Call TextBlock::process() first.");
        }
        // Read-only view of the live list, not a copy.
        return Collections.unmodifiableList(children);
    }

    /**
     * Returns the distance from the start of this block to the end of its last
     * element, multiplied by the ratio.
     */
    public final float getDistance() {
        final TextElement last = items.get(items.size() - 1);
        final float lastHeight = last.getBounds().getHeight();
        final float[][] matrixThis = lineBounds.getMatrix();
        final float[][] matrixLast = last.getBounds().getMatrix();
        float distance;

        // Rotated text: Euclidean length of the offset from this block's origin to the last
        // element, plus that element's extent along the text direction.
        if (vertical) {
            float extraDx = 0;
            float extraDy = 0;

            // If the last element is a space no extra length is added.
            if (!last.startsWithSpace()) {
                // Turn the last element's height into an x and y difference
                // using the rotation part of this block's matrix.
                final float[][] translationMatrix =
                        {{1, 0, 0},
                         {0, 1, 0},
                         {lastHeight, 0, 1}};
                // Rows are vectors, so [lastHeight, 0, 1] times this matrix gives extraDx =
                // lastHeight * m00 and extraDy = lastHeight * m01, e.g. height 5 with m00 0 and
                // m01 2 gives (0, 10).
                float[][] textMatrix =
                        {{matrixThis[0][0], matrixThis[0][1], 0},
                         {matrixThis[1][0], matrixThis[1][1], 0},
                         {0, 0, 1}};
                final float[][] extraMatrix = ImageTypeDetector.multiply(translationMatrix, textMatrix);
                // Translation coordinates are stored in the last row of the matrix.
                extraDx = extraMatrix[2][0];
                extraDy = extraMatrix[2][1];
            }

            final float dx = Math.abs(matrixLast[2][0] - matrixThis[2][0]);
            final float dy = Math.abs(matrixLast[2][1] - matrixThis[2][1]);

            // Absolute values are added, so the extent always lengthens the distance whatever the
            // rotation's sign.
            final float fullDx = dx + Math.abs(extraDx);
            final float fullDy = dy + Math.abs(extraDy);
            distance = (float) Math.sqrt(fullDx * fullDx + fullDy * fullDy);
        }
        else {
            // Not made absolute, so a last element left of the line's origin gives a negative
            // distance.
            distance = matrixLast[2][0] - matrixThis[2][0];
            if (!last.startsWithSpace()) {
                // Add the last element's height scaled by the width.
                distance += lastHeight * width;
            }
        }
        return distance * ratio;
    }

    /**
     * Returns the current font size.
     */
    public final float getFontSize() {
        return lineBounds.getScaleY();
    }

    /**
     * Returns the transformation matrix of the line this TextBlock is built from.
     */
    public final float[][] getMatrix() {
        return lineBounds.getMatrix();
    }

    /**
     * @return the line element's fill colour.
     */
    public final int getFillColor() {
        return line.getFillColor();
    }

    /**
     * @return the line element's stroke colour.
     */
    public final int getStrokeColor() {
        return line.getStrokeColor();
    }

    /**
     * Returns the stroke for drawing text.
     *
     * @return the stroke for drawing text.
     */
    public final Stroke getStroke() {
        return line.getStroke();
    }

    /**
     * Get textual content for entire paragraph.
     *
     * @param fontSpecific
     *            true to use each element's text, false to use each
     *            element's raw text.
     */
    public final String getText(final boolean fontSpecific) {
        final StringBuilder sb = new StringBuilder();

        for (final TextElement item : this.items) {
            // Matches the leading 0 that getCharOffsets emits for shifted elements, keeping
            // offsets aligned with characters.
            if (item.isShifted()) {
                sb.append(' ');
            }
            sb.append(fontSpecific ? item.getText() : item.getRawText());
        }
        return sb.toString();
    }

    /**
     * Returns the live list, so callers can change this block's contents.
     */
    public final List<TextElement> getItems() {
        return items;
    }

    /**
     * Return an offset for each character.
     */
    public final List<Float> getCharOffsets() {
        final List<Float> output = new ArrayList<>();
        float centerTotal = 0;

        for (final TextElement item : this.items) {
            if (item.isShifted()) {
                // Add an initial zero for the space we are adding for
                // this element.
                output.add(0f);
            }
            // Each offset is measured from the previous element's centre offset, so centerTotal
            // carries that value into the next iteration.
            final float currentDistance = item.getAdjustedVerticalOffset(true) - centerTotal;
            centerTotal = item.getCenterOffset();
            output.add((currentDistance + centerTotal) * ratio);

            // If there is more than one character then add 0-offsets for
            // every additional character.
            for (int i = 1; i < item.getText().length(); i++) {
                output.add(0f);
            }
        }

        return output;
    }

    /**
     * Average gap between elements, skipping elements after a space and
     * shifted elements, multiplied by ratio.
     */
    private static float averageGap(final List<TextElement> items, final float ratio, final boolean useMode) {
        float totalOffset = 0;
        // Starts at 1 so that totalLines - 1 counts the gaps actually summed.
        int totalLines = 1;

        // Ignore the last item if it is blank.
        int last = items.size() - 1;
        // items must be non-empty, or get(-1) throws.
        if (items.get(last).startsWithSpace()) {
            last--;
        }

        for (int i = 1; i <= last; i++) {
            final TextElement item = items.get(i);
            final TextElement prev = items.get(i - 1);

            if (!prev.startsWithSpace() && !item.isShifted()) {
                totalOffset += item.getAdjustedVerticalOffset(useMode);
                totalLines++;
            }
        }
        // If no gap was counted this is 0/0, so the result is NaN.
        return totalOffset / (totalLines - 1) * ratio;
    }

    /**
     * Average shift of elements that follow a space or are shifted.
     * @param space space width subtracted from each shift
     * @param ratio multiplier for the result
     * @return average shift multiplied by ratio
     */
    private static float sumIndents(final List<TextElement> items, final float space, final float ratio) {
        int lines = 0;
        float totalShift = 0;
        for (int i = 1; i < items.size(); i++) {
            final TextElement item = items.get(i);
            final TextElement prev = items.get(i - 1);

            // Counts exactly the gaps that averageGap skips.
            if (prev.startsWithSpace() || item.isShifted()) {
                lines++;
                totalShift += item.getAdjustedVerticalOffset(true) - space;

                // Shifted items subtract an additional space.
                if (item.isShifted()) {
                    // A shifted element had a space added for it in getText, so its shift stands
                    // for two spaces.
                    totalShift -= space;
                }
            }
        }
        // With no qualifying element this is 0/0, i.e. NaN.
        return (totalShift /  lines) * ratio;
    }

    /**
     * Returns the indent at the block's word spacing.
     */
    public final float getIndent() {
        // Uses the block's own average word spacing as the space width.
        return getIndentAt(averageGap(this.items, this.ratio, true));
    }

    /**
     * Returns the average indent at a particular space width.
     */
    final float getIndentAt(final float pdfWordSpacing) {
        return sumIndents(this.items, pdfWordSpacing, this.ratio);
    }

    /**
     * Get the average word spacing for this TextBlock.
     */
    public final float getWordSpacing() {
        return averageGap(this.items, this.ratio, true);
    }

    public final String getClipId() {
        return this.line.getClipId();
    }

    /**
     * Replaces last item with obj, by removing it and calling tryAppend.
     * (If this is the only object the block is reset to obj).
     */
    private boolean replaceLast(final TextElement item) {
        // The retry compares item against the new last element. If it fails, the removed element
        // stays removed.
        if (this.items.size() > 1) {
            /* If there are many objects we are appending to, remove the
             * last and use tryAppend.
             */
            this.items.remove(this.items.size() - 1);
            return tryAppend(item);
        }

        /* If only one word in the TextBlock, just delete it and try again.
         */
        this.items.clear();
        this.items.add(item);
        // The line changes to the replacement, so scale, ratio and rotation now come from it.
        useLine(item);

        return true;
    }

    private static boolean isTransparent(final int paint) {
        // Unsigned shift keeps only the top 8 bits, so 0x00FF0000 is transparent and 0xFFFF0000 is
        // not, even though the latter is a negative int.
        return paint >>> 24 == 0;
    }

    /**
     * Try to add a new item.
     *
     * @param item TextElement to try and add to this TextBlock
     * @return Returns true on success; false otherwise.
     */
    public final boolean tryAppend(final TextElement item) {
        final TextStyle style2 = item.getStyle();

        if (style2.isSpecial()) {
            return false;
        }

        final TextElement prevItem = this.items.get(this.items.size() - 1);

        // A one-element block holding a combining element never grows.
        if (this.items.size() == 1 && prevItem.isCombining()) {
            return false;
        }

        // Don't allow different sources to be compared together.
        final String source2 = item.getClipId();
        final String source1 = prevItem.getClipId();
        // A null and a non-null source never mix; two null sources pass both checks.
        if (source1 == null ^ source2 == null) return false;
        if (source2 != null && !source2.equals(source1)) {
            return false;
        }

        final ImageTransform bounds2 = item.getBounds();

        // A different font size is only allowed for type 4 elements when
        // this block's font size is at most 12.
        final boolean isSpace2 = item.getRenderMode() == 4;
        if (this.fontSize != bounds2.getScaleY() && (!isSpace2 || this.fontSize > 12)) {
            return false;
        }

        // Scales are compared with exact float equality.
        if (this.width != bounds2.getScaleX()) {
            return false;
        }

        if (this.vertical != bounds2.isRotated()) {
            return false;
        }

        if (!this.line.getStyle().isCompatible(style2)) {
            return false;
        }

        final String word2 = item.getText();

        // U+2003 (em space) never joins a block. Empty text throws StringIndexOutOfBoundsException
        // here.
        if (word2.charAt(0) == 0x2003) {
            return false;
        }

        final ImageTransform bounds1 = prevItem.getBounds();
        final boolean depthChange = prevItem.getDepth() != item.getDepth();
        // Across a depth change, only an element with matching bounds may join.
        if (depthChange) {
            if (!bounds1.matches(bounds2)) {
                return false;
            }
        }

        final float[][] trm1 = bounds1.getMatrix();
        final float[][] trm2 = bounds2.getMatrix();

        float dX = trm1[2][0] - trm2[2][0];
        float dY = trm1[2][1] - trm2[2][1];

        // If the last item is a space, and we are treated as being in the same place, just replace the space.
        if (prevItem.startsWithSpace() && dX == 0 && dY == 0) {
            return replaceLast(item);
        }

        final float[][] trm1a = this.lineBounds.getMatrix();

        final String word1 = prevItem.getText();

        /* Same matrix, same text, almost the same position, and the previous
         * element's stroke colour is transparent.
         */
        if (trm1a[0][0] == trm2[0][0] && trm1a[0][1] == trm2[0][1]
                && trm1a[1][0] == trm2[1][0] && trm1a[1][1] == trm2[1][1]
                && word2.equals(word1) && Math.abs(dX) < Math.min(1.0f, 0.1f * this.width)
                && Math.abs(dY) < Math.min(1.0f, 0.1f * this.fontSize)
                && isTransparent(prevItem.getStrokeColor())) {
            /* Take over the previous element's values where ours are transparent.
             */
            if (isTransparent(item.getFillColor())) {
                // These setters change the incoming element itself, not a copy.
                item.setFillColor(prevItem.getFillColor());
            }

            if (isTransparent(item.getStrokeColor())) {
                item.setStrokeColor(prevItem.getStrokeColor());

                /* Change stroke to match as well.
                 */
                item.setStroke(prevItem.getStroke());
            }

            return replaceLast(item);
        }

        if (!depthChange && item.startsWithSpace() && prevItem.startsWithSpace()) {
            return false;
        }

        // An element on another baseline (a text rise) starts a new block.
        if (!bounds1.onSameLine(bounds2)) {
            return false;
        }

        // Must come before any getHorizontalOffset call on item, here and later in process().
        item.measureOffsets(prevItem);

        if (prevItem.startsWithSpace()) {
            // If the combined offset of the space and this element cancels the
            // space's indent within a small margin, replace the space.
            final float indent = bounds1.getHeight() * this.width;
            // e.g. height 4 and width 10 give indent 40 and buffer 6, so a combined offset
            // strictly between -46 and -34 replaces the space.
            final float buffer = indent * 0.15f;
            final float twoElementOffset = item.getHorizontalOffset() + prevItem.getHorizontalOffset();

            if (Math.abs(twoElementOffset + indent) < buffer) {
                return replaceLast(item);
            }
        }

        /* In strict mode, don't append after a single white space character.
         */
        if (this.strict && word1.length() == 1 && Character.isWhitespace(word1.charAt(0))) {
            return false;
        }

        // Only this path and replaceLast change items, so line stays items.get(0).
        items.add(item);
        return true;
    }


    /**
     * Returns true if this TextBlock has had process() called on it, false otherwise.
     */
    public final boolean isProcessed() {
        return processed;
    }

    /**
     * @return isStrongDirectional() of the first element that is not
     *         right-to-left, or false if there is none
     */
    private boolean isLeadingStyleSet() {
        for (final TextElement item : items) {
            if (item.isRightToLeft()) {
                continue;
            }
            // Only the first non-right-to-left element decides, and right-to-left elements never
            // trigger the direction split below.
            return item.isStrongDirectional();
        }
        return false;
    }

    /**
     * Check if this TextBlock needs to be split, generating a list of children
     * if necessary.
     */
    public final void process() {
        if (this.processed) {
            throw new RuntimeException("TextBlock::process() incorrectly called multiple times.");
        }
        // Set before any work, so an exception part-way still leaves the block marked processed.
        this.processed = true;

        // Remove trailing spaces
        while (this.items.size() > 1 && this.items.get(this.items.size() - 1).startsWithSpace() &&
                this.items.get(this.items.size() - 2).startsWithSpace()) {
            // Stops while the last two both start with a space, so one trailing space can remain.
            this.items.remove(this.items.size() - 1);
        }

        // Average horizontal offset of items that follow a space
        int labelItems = 0;
        float totalSpaceOffsets = 0f;
        for (int i = 1; i < this.items.size(); i++) {
            final TextElement item = this.items.get(i);
            final TextElement prev = this.items.get(i - 1);

            if (prev.startsWithSpace()) {
                totalSpaceOffsets += item.getHorizontalOffset();
                labelItems++;
            }
        }
        float averageSpaceOffset = totalSpaceOffsets;
        // Stays 0 when no element follows a space.
        if (labelItems > 0) { averageSpaceOffset /= labelItems; }


        // Tracks runs of '.' elements (leaders)
        int labelLeaderStart = -1;
        int labelLeaderLen = 0;
        // Throws if the first element's text is empty.
        if (items.get(0).getText().charAt(0) == '.') {
            labelLeaderLen++;
            labelLeaderStart = 0;
        }

        final boolean isLeadingStringStrong = isLeadingStyleSet();

        // Check if this entire item should be split.
        for (int i = 1; i < this.items.size(); i++) {
            final TextElement item = this.items.get(i);
            final TextElement prev = this.items.get(i - 1);
            final ImageTransform bounds = item.getBounds();
            final ImageTransform prevBounds = prev.getBounds();

            final String s = item.getText();
            if (!item.isRightToLeft() && isLeadingStringStrong != item.isStrongDirectional()) {
                split(i);
                return;
            }
            // Split where a non-space element's fill or stroke colour differs from the line's.
            if (!item.startsWithSpace() && (this.line.getFillColor() != item.getFillColor() || this.line.getStrokeColor() != item.getStrokeColor())) {
                // Every non-space element must share the line's fill and stroke colours.
                split(i);
                return;
            }
            if (s.charAt(0) == '.') {
                if (labelLeaderLen == 0) {
                    labelLeaderStart = i;
                }
                labelLeaderLen++;
                // A dot run starting at index 0 is never split off here, which also keeps the
                // split point at 1 or more.
                if (labelLeaderLen > 3 && labelLeaderStart != 0) {
                    // More than 3 dots are split off.
                    split(labelLeaderStart);
                    return;
                }
            } else if (s.charAt(0) != ' ') {
                // A non-space character after more than 3 dots starts a new block.
                if (labelLeaderLen > 3) {
                    split(i);
                    return;
                }
                // Spaces neither end nor reset a dot run.
                labelLeaderLen = 0;
                labelLeaderStart = -1;
            }

            // Split if the horizontal offset is not larger than the negated
            // scaled height of the element or its predecessor.
            final float height = bounds.getHeight() * this.width;
            final float prevHeight = prevBounds.getHeight() * this.width;
            // The smaller of the two heights sets the limit, e.g. heights 5 and 3 give -3, and a
            // zero height defers to the other one.
            final float overlap = prevHeight == 0 ? -height : height == 0 ? -prevHeight : Math.max(-height, -prevHeight);

            final float horizontalOffset = item.getHorizontalOffset();

            // Splits when the element backs up by at least that much, i.e. overlaps its
            // predecessor.
            if (horizontalOffset <= overlap) {
                split(i);
                return;
            }
        }

        final float refLineWidth = width * this.line.getLineWidth();

        // Split on large horizontal shifts, measured in line widths.
        for (int i = 1; i < this.items.size(); i++) {
            final float shift = this.items.get(i).getHorizontalOffset();
            final float shiftFraction = shift / refLineWidth;
            // Rounds up above .595, e.g. 1.6 becomes 2 but 1.5 stays 1. The cast truncates toward
            // zero, so negative shifts never count.
            int shiftIntegral = (int) shiftFraction;
            if (shiftFraction - shiftIntegral > 0.595f) {
                shiftIntegral++;
            }
            // With space-following elements present, a shift of one line width or more splits only
            // if it exceeds 1.23 times a line width plus the average space offset.
            if (shiftIntegral > 0 && labelItems > 0 && shift > (refLineWidth + averageSpaceOffset) * 1.23f) {
                split(i);
                return;
            }
            if (shiftIntegral > 2) {
                split(i);
                return;
            }

            if(this.strict) {
                if (shiftIntegral > 0) {
                    split(i);
                    return;
                }
            }
        }

        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < i; j++) {
                final TextElement temp = items.get(i);
                final TextElement otherTemp = items.get(j);
                // Splits at the first element whose text repeats an earlier element's with a
                // different order value. Cost grows with the square of the element count.
                if (temp.getText().equals(otherTemp.getText())) {
                    if (temp.getGlyphId() != otherTemp.getGlyphId()) {
                        split(i);
                        return;
                    }
                }
            }
        }

        // Mark shifted elements using the threshold with the lowest spacing cost.
        final float bestSamePx = findBestSpacing(this.items, this.ratio, refLineWidth);

        // Marks made by findBestSpacing are cleared, so only this call's marks remain.
        markSplits(items, bestSamePx, refLineWidth);
    }

    private static float findBestSpacing(final List<TextElement> items, final float ratio, final float refLineWidth) {
        // Float.MAX_VALUE marks nothing, giving the no-shift cost as the baseline.
        markSplits(items, Float.MAX_VALUE, refLineWidth);
        final float samePxCost = computeCost(items, ratio, refLineWidth);
        clearSplits(items);
        float bestSCost = samePxCost;
        float bestSamePx = Float.MAX_VALUE;

        // About 19 thresholds from 1.2 down to 0.3. Float steps accumulate error, so the last
        // value may fall just above or below 0.3.
        for (float f = 1.2f; f >= 0.3f; f -= 0.05f) {
            markSplits(items, f, refLineWidth);
            final float sCost = computeCost(items, ratio, refLineWidth);
            // Strictly lower only, so on a tie the baseline or the higher threshold wins.
            if (sCost < bestSCost) {
                bestSamePx = f;
                bestSCost = sCost;
            }
            clearSplits(items);
        }
        return bestSamePx;
    }

    private static void clearSplits(final List<TextElement> items) {
        items.forEach(item -> item.setShifted(false));
    }

    private static void markSplits(final List<TextElement> items, final float splitSW, final float refLineWidth) {
        for (int i = 1; i < items.size(); i++) {
            final TextElement item = items.get(i);
            final float shift = item.getHorizontalOffset();
            // shift is compared in line widths, e.g. 15 against a line width of 10 gives 1.5.
            final boolean fullPixel = (shift / refLineWidth) > splitSW;

            // Elements next to a space are never marked.
            if (fullPixel && !item.startsWithSpace() && !items.get(i - 1).startsWithSpace()) {
                item.setShifted(true);
            }
        }
    }

    private static float computeCost(final List<TextElement> items, final float ratio, final float refLineWidth) {
        final float avgSpace = averageGap(items, ratio, false);
        float sTotal = 0;

        for (int i = 1; i < items.size(); i++) {
            // Measures unshifted elements against one average space and shifted ones against a
            // line width plus a space.
            final float shift = items.get(i).getHorizontalOffset() - avgSpace;
            if (!items.get(i).isShifted()) {
                sTotal += Math.abs(shift);
            } else {
                final float t2 = Math.abs(shift - (refLineWidth + avgSpace));
                sTotal += t2;
            }
        }
        return sTotal;
    }

    /**
     * Splits this TextBlock into a prefix and suffix, skipping white space elements at splitPoint.
     * @param splitPoint sublist boundaries as a paramater to List::subList
     */
    private void split(final int splitPoint) {
        // Clears marks so the children start unmarked, since getText and getCharOffsets read them.
        for (final TextElement item : this.items) {
            item.setShifted(false);
        }
        TextBlock left;
        // subList is a view, but the constructor copies it into the child's own list. splitPoint
        // is always 1 or more, so the left child is never empty.
        final List<TextElement> items = this.items.subList(0, splitPoint);
        left = new TextBlock(items, this.strict);
        this.children.add(left);

        // Skip white space characters
        int splitPoint2 = splitPoint;
        // Throws if a skipped element has empty text.
        while (splitPoint2 < this.items.size() && Character.isWhitespace(this.items.get(splitPoint2).getText().charAt(0))) {
            splitPoint2++;
        }
        // If everything after the split point is whitespace, only the left child is created.
        if (splitPoint2 < this.items.size()) {
            TextBlock right;
            final List<TextElement> items2 = this.items.subList(splitPoint2,this.items.size());
            right = new TextBlock(items2, this.strict);
            this.children.add(right);
        }
    }

    /**
     * Returns a rectangular area that bounds the TextBlock's contents.
     * @return an array of floats: {min x, min y, width, height}
     */
    public final float[] getBounds() {
        // Starts from the line's extent, which is items.get(0), so the loop begins at 1. Extents
        // are read as {minX, minY, maxX, maxY}.
        final float[] outerBounds = line.getBounds().getExtent();
        float minX = outerBounds[0];
        float minY = outerBounds[1];
        float maxX = outerBounds[2];
        float maxY = outerBounds[3];
        for (int i = 1; i < items.size(); i++) {
            final float[] bounds = items.get(i).getBounds().getExtent();

            if (minX > bounds[0]) {
                minX = bounds[0];
            }
            if (minY > bounds[1]) {
                minY = bounds[1];
            }

            if (maxX < bounds[2]) {
                maxX = bounds[2];
            }
            if (maxY < bounds[3]) {
                maxY = bounds[3];
            }
        }
        return new float[]{minX, minY, maxX - minX, maxY - minY};
    }

    public final TextStyle getTextStyle() {
        return this.line.getStyle();
    }

    public final boolean hasRightToLeftItem() {
        for (final TextElement item : this.items) {
            if (item.isStrongDirectional()) return true;
        }
        return false;
    }

    public final boolean hasSpecialItem() {
        for (final TextElement item : items) {
            if (item.isCombining())
                return true;
        }
        return false;
    }

    final void setLineEnd() {
        this.lineEnd = true;
    }
    public final boolean isLineEnd() {
        return lineEnd;
    }
    final void setReviewed() {
        this.reviewed = true;
    }
    public final boolean isReviewed() {
        return reviewed;
    }

    /**
     * Gets the bounds of the line element of this block.
     */
    final ImageTransform getLineBounds() {
        return lineBounds;
    }

    /**
     * Gets the bounds of the last element in this TextBlock.
     */
    final ImageTransform getLastStyle() {
        // Throws IndexOutOfBoundsException on an empty block.
        return items.get(items.size() - 1).getBounds();
    }

    final boolean lastIsSpace() {
        return items.get(items.size() - 1).startsWithSpace();
    }

    /** True when a space element stands between words of the block. */
    final boolean hasWordSpacing() {
        for (int i = 1; i < items.size() - 1; i++) {
            if (items.get(i).startsWithSpace()) {
                return true;
            }
        }
        return false;
    }

    final boolean isLineStyleSpecial() {
        return line.getStyle().isSpecial();
    }
}
