package com.fenrevia.image.heic.encoder;

/**
 * Quadtree block node.
 * Stores block position, size, split flag, mode, and pointers to four children.
 */
final class BlockNode {

    short x;
    short y;

    byte depth = 3;

    boolean isSplit;

    byte flags;
    int count = 0;

    byte mode;

    BlockNode[] children = new BlockNode[4];
    CodingTree tree;


    /**
     * The tree field must be set before this is called.
     */
    final CodingTree findLeaf(int holdX, int holdY) {
        return this.tree.findLeaf(holdX, holdY);
    }
}
