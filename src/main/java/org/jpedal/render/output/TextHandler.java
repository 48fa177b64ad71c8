package org.jpedal.render.output;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Groups TextElements into TextBlocks and queues the processed blocks.
 */
final class TextHandler {
    private final boolean strictMode;
    private final boolean keepGlyphsSeparate;
    private final Queue<TextBlock> ready = new LinkedList<>();
    private TextBlock current;

    TextHandler(final boolean strict, final boolean keepGlyphsSeparate) {
        this.strictMode = strict;
        this.keepGlyphsSeparate = keepGlyphsSeparate;
    }

    /**
     * Add a TextElement for this class to add to TextBlocks.
     */
    public final void addLine(final TextElement line) {
        boolean merged = false;
        // When keepGlyphsSeparate is true, every element ends the current block.
        if(!keepGlyphsSeparate) {
            if (current != null && current.tryAppend(line)) {
                merged = true;
            }
        }
        if (!merged) {
            if (current != null) {
                enqueueBlock(current);
                current = null;
            }
            // An element whose text starts with whitespace never starts a block, though it still
            // ends the previous one. Empty text throws here.
            if (!Character.isWhitespace(line.getText().charAt(0))) {
                current = new TextBlock(line, strictMode);
            }
        }
    }

    /**
     * Queues the current TextBlock, if there is one.
     */
    public final void flush() {
        // Without this call the last block is never queued.
        if (current != null) {
            enqueueBlock(current);
            current = null;
        }
    }

    /**
     * Process the given TextBlock and split it if necessary, enqueueing the result.
     */
    private void enqueueBlock(final org.jpedal.render.output.TextBlock item) {
        // Each child is smaller than its parent, so this recursion ends. Depth-first order keeps
        // the text in order in the queue.
        item.process();
        if (item.hasChildren()) {
            // TextBlock is split into multiple children.
            for (final TextBlock chunk : item.getChildren()) {
                enqueueBlock(chunk);
            }
        } else {
            ready.add(item);
        }
    }

    public final boolean hasBlocks() {
        return !ready.isEmpty();
    }

    /**
     * Returns the next queued TextBlock.
     * @return next TextBlock that is ready, or null if none is queued.
     */
    public final org.jpedal.render.output.TextBlock nextBlock() {
        if (ready.isEmpty()) {
            return null;
        }
        final TextBlock block = ready.remove();
        if (!block.isProcessed()) {
            throw new RuntimeException("TextBlock has been incorrectly added to the queue directly. " +
                    "Call TextHandler::addTextBlockToQueue instead.");
        }
        return block;
    }
}
