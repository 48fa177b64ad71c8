package com.fenrevia.image.heic.encoder;

/**
 * Grid of {@link BlockNode} quadtree roots.
 * <p>
 * Looks up the node covering a sample position by shifting the coordinates
 * into the grid and descending the quadtree.
 */
final class NodeGrid {

    BlockNode[] nodes;


    int stride;
    int depth;
    int shift;

    /**
     * Coordinates are shifted by shift to find the root cell, then the code descends while the
     * node's isSplit flag is set, in the same quadrant order as CodingTree.findLeaf.
     */
    final BlockNode getNode(int x, int y) {
        int index = (x >> this.shift) + (y >> this.shift) * this.stride;
        BlockNode node = this.nodes[index];
        // An empty cell or a missing child gives null, so callers get no fallback node.
        if (node == null) {
            return null;
        }
        while (node.isSplit) {
            int midX = node.x + (1 << (node.depth - 1));
            int midY = node.y + (1 << (node.depth - 1));
            if (x < midX) {
                if (y < midY) {
                    node = node.children[0];
                } else {
                    node = node.children[2];
                }
            } else if (y < midY) {
                node = node.children[1];
            } else {
                node = node.children[3];
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }


    /**
     * Replaces whatever root the cell held; positions sharing a cell after the shift overwrite
     * each other.
     */
    final void setNode(int x, int y, BlockNode node) {
        int index = (x >> this.shift) + (y >> this.shift) * this.stride;
        this.nodes[index] = node;
    }
}
