/*
 * A quadtree node for one square coding block. findLeaf descends from it to the leaf that covers a
 * sample position. mergeCbf ORs the four children's per-component flags into this node.
 * allocatePlane and freePlane manage per-component sample arrays, and freePlane clears the slot
 * across the whole subtree. Children are indexed 0 top-left, 1 top-right, 2 bottom-left, 3
 * bottom-right.
 */
package com.fenrevia.image.heic.encoder;

/**
 * Per-CU coding tree node.
 * Stores CU geometry (x, y, log2Size), split flag, intra prediction modes,
 * per-component CBF flags, sample planes, and references to four child CUs for quad-tree recursion.
 */
final class CodingTree {

    final short x;
    final short y;

    boolean split;

    final byte log2Size;

    byte scaleX = 1;
    byte scaleY = 1;
    byte flags;
    byte mode;

    final int[] cbfFlags = {0, 0, 0};

    final BlockNode treeNode;

    final CodingTree[] children = new CodingTree[4];
    CodingTree parent;

    int[][] planes;

    CodingTree(int x, int y, byte log2Size, BlockNode treeNode) {

        this.x = (short)x;
        this.y = (short)y;
        this.log2Size = log2Size;
        this.treeNode = treeNode;
    }


    /**
     * Creates the three-slot planes array on first use; each plane holds blockSize*blockSize
     * samples, e.g. 64 for blockSize 8.
     */
    final void allocatePlane(int plane, int blockSize) {

        if (this.planes == null) {
            this.planes = new int[3][];
        }

        this.planes[plane] = new int[blockSize * blockSize];
    }


    /**
     * Needs all four children to be present; clearing the flags first keeps stale bits from
     * surviving the OR.
     */
    final void mergeCbf() {

        this.cbfFlags[0] = 0;
        this.cbfFlags[1] = 0;
        this.cbfFlags[2] = 0;

        for (int i = 0; i < 4; i++) {

            this.cbfFlags[0] |= this.children[i].cbfFlags[0];
            this.cbfFlags[1] |= this.children[i].cbfFlags[1];
            this.cbfFlags[2] |= this.children[i].cbfFlags[2];
        }
    }


    /**
     * The block splits at its midpoint; e.g. a node at (0,0) with log2Size 4 splits at 8, so
     * (10,3) goes to child 1. A missing child yields null.
     */
    final CodingTree findLeaf(int holdX, int holdY) {

        CodingTree node = this;

        while (node.split) {

            int midX = node.x + (1 << (node.log2Size - 1));
            int midY = node.y + (1 << (node.log2Size - 1));
            CodingTree nextNode;

            if (holdX < midX) {
                nextNode = (holdY < midY) ? node.children[0] : node.children[2];
            } else {
                nextNode = (holdY < midY) ? node.children[1] : node.children[3];
            }

            if (nextNode == null) {
                return null;
            }

            node = nextNode;
        }

        return node;
    }

    /**
     * Children are cleared depth-first before this node, and planes is expected to be allocated on
     * every node reached.
     */
    final void freePlane(int holdPlane) {

        CodingTree[] childNodes = this.children;
        int len = childNodes.length;
        for (int i = 0; i < len; i++) {

            CodingTree child = childNodes[i];

            if (child != null) {

                child.freePlane(holdPlane);
            }
        }

        this.planes[holdPlane] = null;

    }

}
