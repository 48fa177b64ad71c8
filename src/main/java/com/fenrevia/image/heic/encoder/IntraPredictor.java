/*
 * Builds an H.265 intra prediction block for one transform block. predictIntra decides which
 * neighbours may be used from picture edges, frame block values, tile ids and coding order in
 * blockIndexMap. It gathers those neighbour samples from the frame plane into a reference line,
 * pads gaps, optionally smooths the line, and runs the planar, DC or angular rule into pred. The
 * reference line lives in ref, available and filtered, all centred on index 130 (2 + 32*4), with
 * left samples below it, the above-left corner at it and above samples after it. The static
 * deriveMostProbableModes separately builds three candidate modes from the neighbours' stored luma
 * modes.
 */
package com.fenrevia.image.heic.encoder;

import java.util.Arrays;

/**
 * Intra-frame prediction processor.
 * Generates a prediction block from neighboring reconstructed samples using
 * planar, DC, or angular mode (2-34) per H.265.
 */
final class IntraPredictor {

    /**
     * Multipliers from component coordinates back to luma sample positions: 1 for luma, and the
     * sequence's chroma shift values for chroma.
     */
    private int scaleX;
    private int scaleY;
    /**
     * 260 entries cover offsets from -128 to +129 around index 130, so 2*blockSize entries fit on
     * each side when blockSize is up to 64.
     */
    private final boolean[] available = new boolean[260];


    /**
     * The left sample of row k sits at 130-(k+1), the corner at 130, and the above sample of
     * column k at 130+(k+1).
     */
    private final int[] ref = new int[260];


    /**
     * Projected reference line for angular modes: the main direction is at non-negative indices
     * and projected side samples are at negative ones.
     */
    private final int[] filtered = new int[260];

    /**
     * Fills the three most probable intra mode candidates from the left and above neighbours.
     * An unavailable neighbour counts as DC.
     */
    static void deriveMostProbableModes(int[] candidates, int x, int y, boolean leftAvailable, boolean aboveAvailable, NodeGrid nodeGrid, SequenceParams seq) {
        byte leftMode;
        if (!leftAvailable) {
            leftMode = 1;
        } else {
            // The left neighbour's luma mode is read from the scaleX field of the leaf covering
            // (x-1, y), the same field predictIntra uses as the luma mode.
            leftMode = nodeGrid.getNode(x - 1, y).findLeaf(x - 1, y).scaleX;
        }
        byte aboveMode;
        if (!aboveAvailable) {
            aboveMode = 1;
        } else {
            // With log2TbRange 4 and y 16, (16>>4)<<4 is 16 and 15 < 16, so the above neighbour
            // counts as DC; at y 20 the row start is 16, 19 is not below it, and the real mode is
            // read.
            BlockNode aboveNode = nodeGrid.getNode(x, y - 1);
            // an above neighbour in the previous row of blocks counts as DC
            if (y - 1 < y >> seq.log2TbRange << seq.log2TbRange) {
                aboveMode = 1;
            } else {
                aboveMode = aboveNode.findLeaf(x, y - 1).scaleX;
            }
        }
        if (leftMode == aboveMode) {
            // Equal angular modes give the mode and its two neighbours wrapped inside 2..33; e.g.
            // mode 2 gives 2, 33, 3, and mode 33 gives 33, 32, 2.
            if (leftMode >= 2) {
                candidates[0] = leftMode;
                candidates[1] = 2 + (leftMode - 2 - 1 + 32) % 32;
                candidates[2] = 2 + (leftMode - 2 + 1) % 32;
                return;
            }
            // Equal planar or DC modes end with candidates 0, 1, 26.
            candidates[0] = 0;
            candidates[1] = 1;
        } else {
            candidates[0] = leftMode;
            candidates[1] = aboveMode;
            // For distinct modes the third candidate is planar unless one side is planar, then DC
            // unless one side is DC; 26 is left only for the planar and DC pair.
            if (leftMode != 0 && aboveMode != 0) {
                candidates[2] = 0;
                return;
            }
            if (leftMode != 1 && aboveMode != 1) {
                candidates[2] = 1;
                return;
            }
        }
        candidates[2] = 26;
    }

    /**
     * Intra prediction for one transform block of the given colour component.
     */
    final void predictIntra(FrameEncoder frame, SequenceParams seq, TileLayout tileLayout, CodingTree tree, int[] pred, NodeGrid nodeGrid, int cIdx) {
        int intraPredMode;

        // Luma reads its mode from the node's scaleX and chroma from its scaleY.
        if(cIdx == 0){
            intraPredMode = tree.scaleX;
        }
        else{
            intraPredMode = tree.scaleY;
        }

        int nTbS = 1 << tree.log2Size;


        // For chromaIdc 1, chroma is half the luma size, except that 4x4 luma blocks keep a chroma
        // size of 4.
        if(cIdx > 0){
            if(tree.log2Size > 2){
                if(seq.chromaIdc == 1){
                    nTbS = nTbS>>1;
                }
            }
        }

        int predStride = nTbS;
        Arrays.fill(this.ref, 0);

        this.blockSize = 1 << tree.log2Size;

        this.x0 = tree.x;
        this.y0 = tree.y;

        // Chroma outside chromaIdc 3 halves position and size; a 4x4 luma block instead takes its
        // parent's halved origin with size 4, so one chroma block serves the parent area.
        if (seq.chromaIdc != 3) {
            if (cIdx > 0) {
                this.x0 = this.x0 >> 1;
                this.y0 = this.y0 >> 1;
                this.blockSize = this.blockSize >> 1;

                if (tree.log2Size == 2) {
                    this.x0 = tree.parent.x >> 1;
                    this.y0 = tree.parent.y >> 1;
                    this.blockSize = 1 << 2;
                }
            }
        }

        this.cIdx = cIdx;
        this.hasLeft = true;
        this.hasTop = true;
        this.hasTopRight = true;
        this.hasBottomLeft = true;

        if(this.cIdx == 0){
            this.scaleX = 1;
        }
        else{
            this.scaleX = seq.chromaShiftX;
        }
        if(this.cIdx == 0){
            this.scaleY = 1;
        }
        else{
            this.scaleY = seq.chromaShiftY;
        }

        // Neighbour checks run in luma positions, so component coordinates are multiplied back by
        // scaleX and scaleY.
        int xPix = this.x0 * this.scaleX;
        int yPix = this.y0 * this.scaleY;
        int log2TbRange = seq.log2TbRange;
        int widthInCtb = seq.widthInCtb;


        // hasBottomLeft gates the above-left corner sample at (x0-1, y0-1), so both the left edge
        // and the top edge clear it.
        if(xPix == 0)
        {
            this.hasLeft = false;
            this.hasBottomLeft = false;
        }


        if(yPix == 0)
        {
            this.hasTop = false;
            this.hasBottomLeft = false;
            this.hasTopRight = false;
        }


        // Above-right samples are dropped when the block reaches the right picture edge.
        if((xPix + (this.blockSize * this.scaleX)) >= seq.picWidth)
        {
            this.hasTopRight = false;
        }



        int ctbX = xPix >> log2TbRange;
        int ctbY = yPix >> log2TbRange;

        int leftI = ((xPix - 1) >> log2TbRange);
        int topJ = ((yPix - 1) >> log2TbRange);

        int aboveRightI = (xPix + (this.blockSize * this.scaleX)) >> log2TbRange;


        // A neighbouring CTB must carry the same frame block value and tileIdMap entry as the
        // current CTB; neighbours already ruled out get -1, so the comparisons below clear them.
        int curTile = frame.getBlockValue(ctbX, ctbY);
        int leftTile = (this.hasLeft) ? frame.getBlockValue(leftI, ctbY) : -1;
        int aboveTile = (this.hasTop) ? frame.getBlockValue(ctbX, topJ) : -1;
        int aboveRightTile = (this.hasTopRight) ? frame.getBlockValue(aboveRightI, topJ) : -1;
        int aboveLeftTile = (this.hasBottomLeft) ? frame.getBlockValue(leftI, topJ) : -1;


        int curTileMap = tileLayout.tileIdMap[ctbX + ctbY * widthInCtb];
        int leftTileMap = (this.hasLeft) ? tileLayout.tileIdMap[leftI + ctbY * widthInCtb] : -1;
        int aboveTileMap = (this.hasTop) ? tileLayout.tileIdMap[ctbX + topJ * widthInCtb] : -1;
        int aboveRightTileMap = (this.hasTopRight) ? tileLayout.tileIdMap[aboveRightI + topJ * widthInCtb] : -1;
        int aboveLeftTileMap = (this.hasBottomLeft) ? tileLayout.tileIdMap[leftI + topJ * widthInCtb] : -1;


        if(leftTile != curTile || leftTileMap != curTileMap){
            this.hasLeft = false;
        }
        if(aboveTile != curTile || aboveTileMap != curTileMap){
            this.hasTop = false;
        }
        if(aboveLeftTile != curTile || aboveLeftTileMap != curTileMap){
            this.hasBottomLeft = false;
        }
        if(aboveRightTile != curTile || aboveRightTileMap != curTileMap){
            this.hasTopRight = false;
        }

        // Counts of samples below and to the right of the origin, in component units with ceiling
        // division, capped at twice the block size; e.g. height 100, luma y0 48 and blockSize 16
        // give 52, capped to 32.
        this.bottomCount = frame.height - (this.y0 * this.scaleY);
        this.bottomCount = (this.bottomCount + this.scaleY-1)/this.scaleY;

        if(this.bottomCount > (2 * this.blockSize)){
            this.bottomCount = 2 * this.blockSize;
        }
        this.rightCount = frame.width - (this.x0 * this.scaleX);
        this.rightCount = (this.rightCount + this.scaleX-1)/this.scaleX;

        if (this.rightCount > (2 * this.blockSize)) {
            this.rightCount = 2 * this.blockSize;
        }
        this.availableCount = 0;
        // Clears flags from 130-2*blockSize through 130+2*blockSize (4*blockSize+1 entries), since
        // the fill's end index is exclusive.
        Arrays.fill(this.available, (32 * 4 + 2) - (2 * this.blockSize), 1 + (32 * 4 + 2) - (2 * this.blockSize) + (4 * this.blockSize), false);


        // s is the component plane and fStride its row stride; sample reads below index it in
        // component coordinates.
        int pIdx = this.cIdx;
        byte[] s = frame.planes[pIdx];
        int fStride = frame.getStride(this.cIdx);
        //Start block image
        int xPixBlock = this.x0 * this.scaleX;
        int yPixBlock = this.y0 * this.scaleY;
        // currTbIdx is the coding-order index of the block holding the origin; a neighbour counts
        // as already reconstructed when its index is not larger.
        int currTbCol = xPixBlock >> seq.maxTbDepth;
        int currTbRow = yPixBlock >> seq.maxTbDepth;
        int currTbIdx = tileLayout.blockIndexMap[currTbCol + currTbRow * seq.scaledCols];
        //end block image

        //Start left block image
        for (int dy = this.bottomCount - 1; dy >= 0; dy = dy - 4) {
            if (this.hasLeft) {
                int tbCol = ((this.x0-1) * this.scaleX) >> seq.maxTbDepth;
                int tbRow = ((this.y0+dy) * this.scaleY) >> seq.maxTbDepth;
                int tileId = tileLayout.blockIndexMap[tbCol + tbRow * seq.scaledCols];


                boolean availableLeft = (tileId <= currTbIdx);
                BlockNode leftNode = nodeGrid.getNode((this.x0-1) * this.scaleX, (this.y0+dy) * this.scaleY);
                boolean isAvail = availableLeft;


                if (isAvail) {
                    // cornerSample keeps the first available sample in scan order (left column
                    // upward, then corner, then above row rightward), which later seeds a missing
                    // lowest entry.
                    if (this.availableCount == 0) {
                        this.cornerSample = s[(this.x0-1) + (this.y0+dy) * fStride];
                    }
                    for (int i = 0; i < 4; i++) {
                        this.ref[2 + 32 * 4 - dy + i - 1] = s[(this.x0-1) + ((this.y0+dy) - i) * fStride];
                        this.available[2 + 32 * 4 - dy + i - 1] = true;
                    }
                    this.availableCount += 4;
                }
            }
        }
        //end left block image

        int leftTbCol;
        int leftTbRow;
        int leftTileIdx;
        // Corner
        if (this.hasBottomLeft) {
            leftTbCol = ((this.x0-1) * this.scaleX) >> seq.maxTbDepth;
            leftTbRow = ((this.y0-1) * this.scaleY) >> seq.maxTbDepth;
            leftTileIdx = tileLayout.blockIndexMap[leftTbCol + leftTbRow * seq.scaledCols];

            boolean avail = (leftTileIdx <= currTbIdx);

            BlockNode cornerNode = nodeGrid.getNode((this.x0-1) * this.scaleX, (this.y0-1) * this.scaleY);
            if (avail) {
                this.ref[2 + 32 * 4] = s[(this.x0-1) + (this.y0-1) * fStride];
                this.available[2 + 32 * 4] = true;
                if (this.availableCount == 0) {
                    this.cornerSample = this.ref[2 + 32 * 4];
                }
                this.availableCount++;
            }
        }

        // Above and above-right
        for (int dx = 0; dx < this.rightCount; dx = dx + 4) {
            boolean availableX;
            if (dx < this.blockSize) {
                availableX = this.hasTop;
            } else {
                availableX = this.hasTopRight;
            }

            if (availableX) {
                int topTbCol = ((this.x0+dx) * this.scaleX) >> seq.maxTbDepth;
                int topTbRow = ((this.y0-1) * this.scaleY) >> seq.maxTbDepth;
                int topTileIdx = tileLayout.blockIndexMap[topTbCol + topTbRow * seq.scaledCols];

                boolean avail = (topTileIdx <= currTbIdx);

                BlockNode topNode = nodeGrid.getNode((this.x0+dx) * this.scaleX, (this.y0-1) * this.scaleY);
                boolean isAvail = avail;

                if (isAvail) {
                    if (this.availableCount == 0) {
                        this.cornerSample = s[(this.x0+dx) + (this.y0-1) * fStride];
                    }
                    for (int i = 0; i < 4; i++) {
                        this.ref[2 + 32 * 4 + dx + i + 1] = s[(this.x0+dx + i) + (this.y0-1) * fStride];
                        this.available[2 + 32 * 4 + dx + i + 1] = true;
                    }
                    this.availableCount += 4;
                }
            }
        }

        // Full availability means all 4*blockSize+1 entries were filled.
        if (this.availableCount == (4 * this.blockSize) + 1) {
            //full sample in, do nothing
        } else if (this.availableCount == 0) {
            Arrays.fill(this.ref, (32 * 4 + 2) - (2 * this.blockSize), 1 + (32 * 4 + 2) + (2 * this.blockSize), 0);//neighbours unavailable, use zero
        } else {
            // Substitute last available value for unavailable samples
            if (!this.available[2 + 32 * 4 + ((-2) * this.blockSize)]) { // Lowest left sample
                this.ref[2 + 32 * 4 + ((-2) * this.blockSize)] = this.cornerSample;
            }
            int limit = (this.blockSize << 1);

            // The walk runs up the left entries, through the corner, then rightward along the
            // above row, so each gap takes the nearest available value before it.
            for (int i = ((-2) * this.blockSize) + 1; i <= limit; i++) {
                // Check for available sample for every position, repeat the last available
                // eg: A B x x x C D -> A B B B B C D
                if (!this.available[i + 2 + 32 * 4]) {
                    this.ref[i + 2 + 32 * 4] = this.ref[i + 2 + 32 * 4 - 1];
                }
            }
        }




        boolean filterFlag;
        // Smoothing is for luma or chromaFormat 3, never for DC or size 4; the distance from mode
        // 10 or 26 must exceed 7, 1 or 0 for sizes 8, 16 or 32. E.g. mode 18 at size 16 has
        // distance 8 and is smoothed; mode 11 has distance 1 and is not; size 64 falls to the
        // default and is not.
        if(cIdx == 0 || seq.chromaFormat == 3){
            if(intraPredMode == 1 || nTbS == 4){
                filterFlag = false;
            }
            else{

                int distance = Math.min(Math.abs(intraPredMode - 26), Math.abs(intraPredMode - 10));

                switch(nTbS){
                    case 8:
                        filterFlag = (distance > 7);

                        break;
                    case 16:
                        filterFlag = (distance > 1);
                        break;
                    case 32:
                        filterFlag = (distance > 0);
                        break;
                    default:
                        filterFlag = false;
                        break;
                }


            }
        }
        else{
            filterFlag = false;
        }

        if(filterFlag){
            // A [1 2 1]/4 filter over the interior keeps both outer ends; e.g. neighbours 100,
            // 104, 108 give (108+208+100+2)>>2 = 104. It writes to a separate array so every
            // output uses unfiltered inputs, then copies 1+4*nTbS entries back.
            int[] filt = new int[259];
            filt[2 + 32 * 4 + (-2) * nTbS] = this.ref[2 + 32 * 4 - 2 * nTbS];
            filt[2 + 32 * 4 + 2 * nTbS] = this.ref[2 + 32 * 4 + 2 * nTbS];
            int limit =(2 * nTbS - 1);
            for (int i = -(2 * nTbS - 1); i <= limit; i++) {
                filt[2 + 32 * 4 + i] = (this.ref[2 + 32 * 4 + i + 1] + 2 * this.ref[2 + 32 * 4 + i] + this.ref[2 + 32 * 4 + i - 1] + 2) >> 2;
            }
            System.arraycopy(filt, 2 + 32 * 4 - 2 * nTbS, this.ref, 2 + 32 * 4 - 2 * nTbS, 1 + 4 * nTbS);
        }



        switch(intraPredMode){
            case 0:

                // Planar blends each sample's left and above references with the top-right
                // ref[131+nTbS] and bottom-left ref[129-nTbS]; the weights total 2*nTbS, so the
                // shift is log2(nTbS)+1, e.g. 4 with rounding 8 at nTbS 8.
                final int bitShift = NalBitReader.floorLog2(nTbS);

                for (int y = 0; y < nTbS; y++) {
                    for (int x = 0; x < nTbS; x++) {
                        pred[y * predStride + (x + 0)] = (((nTbS - 1 - x) * (this.ref[2 + 32 * 4 - (1 + y)]) + (x + 1) * (this.ref[2 + 32 * 4 + nTbS + 1]) + (nTbS - 1 - y) * (this.ref[2 + 32 * 4 + x + 1]) + (y + 1) * (this.ref[2 + 32 * 4 - (1 + nTbS)]) + nTbS) >> (bitShift + 1));
                    }
                }

                return;

            case 1:

                // Averages nTbS above and nTbS left samples with rounding; e.g. nTbS 4 with a sum
                // of 800 gives (800+4)>>3 = 100.
                int dcVal = 0;
                final int bitShift2 = NalBitReader.floorLog2(nTbS);

                for (int i = 0; i < nTbS; i++) {
                    dcVal += this.ref[2 + 32 * 4 + i + 1] + this.ref[2 + 32 * 4 - (i + 1)];
                }
                dcVal += nTbS;
                dcVal = dcVal >> (bitShift2 + 1);

                // Small luma blocks soften the first row and column: the corner mixes both
                // neighbours with 2*dcVal, and other edge samples mix one neighbour with 3*dcVal.
                if (cIdx == 0 && nTbS < 32) {
                    pred[0 * predStride + (0 + 0)] = (this.ref[2 + 32 * 4 - 1] + 2 * dcVal + this.ref[2 + 32 * 4 + 1] + 2) >> 2;
                    for (int x = 1; x < nTbS; x++) {
                        pred[0 * predStride + (x + 0)] = (this.ref[2 + 32 * 4 + x + 1] + 3 * dcVal + 2) >> 2;
                    }
                    for (int y = 1; y < nTbS; y++) {
                        pred[y * predStride + (0 + 0)] = (this.ref[2 + 32 * 4 - (y + 1)] + 3 * dcVal + 2) >> 2;
                    }

                    for (int y = 1; y < nTbS; y++) {
                        for (int x = 1; x < nTbS; x++) {
                            pred[y * predStride + (x + 0)] = dcVal;
                        }
                    }

                } else {
                    for (int y = 0; y < nTbS; y++) {
                        for (int x = 0; x < nTbS; x++) {
                            pred[y * predStride + (x + 0)] = dcVal;
                        }
                    }
                }
                return;

            default:

                int intraPredAngle;
                int invAngle;


                // The value from getPlaneSize is passed as the bit count when clipping the
                // edge-adjusted samples below.
                int bitDepth = frame.getPlaneSize(this.cIdx);

                final int mode = intraPredMode;
                final int n = nTbS;

                Arrays.fill(this.filtered, 0);


                intraPredAngle = AngleTables.angles[mode];

                // Modes from 18 up project from the above row; lower modes mirror the left column
                // into the same positive indices and use the same interpolation with rows and
                // columns swapped.
                if(mode >= 18){


                    for (int i = 0; i <= n; i++) {
                        this.filtered[2 + 32 * 4 + i] = this.ref[2 + 32 * 4 + i];
                    }

                    // Negative angles take samples past the corner from the left column through
                    // invAngle (inverseAngles indexed from mode 11), only when (n*angle)>>5 is
                    // below -1; positive angles instead extend with above-right samples up to 2n.
                    if (intraPredAngle < 0) {

                        invAngle = AngleTables.inverseAngles[mode - 11];

                        if (((n * intraPredAngle) >> 5) < -1) {
                            for (int i = ((n * intraPredAngle) >> 5); i < 0; i++) {
                                this.filtered[2 + 32 * 4 + i] = this.ref[2 + 32 * 4 - ((i * invAngle + 128) >> 8)];
                            }
                        }

                    } else {

                        for (int i = n + 1; i <= (2 * n); i++) {

                            this.filtered[2 + 32 * 4 + i] = this.ref[2 + 32 * 4 + i];
                        }
                    }

                    for (int y = 0; y < n; y++) {
                        for (int x = 0; x < n; x++) {

                            // Each row steps (y+1)*angle in 1/32-sample units, with idx the whole
                            // part and fact the fraction; e.g. angle 13 at y 0 gives (19*a + 13*b
                            // + 16)>>5 of the two nearest references, and fact 0 copies one
                            // sample.
                            int idx = ((y + 1) * intraPredAngle) >> 5;
                            int fact = ((y + 1) * intraPredAngle) & 31;
                            if (fact != 0) {
                                pred[y * predStride + (x + 0)] = ((32 - fact) * this.filtered[2 + 32 * 4 + x + idx + 1] + fact * this.filtered[2 + 32 * 4 + x + idx + 2] + 16) >> 5;
                            } else {
                                pred[y * predStride + (x + 0)] = this.filtered[2 + 32 * 4 + x + idx + 1];
                            }
                        }
                    }

                    // Pure vertical luma below size 32 without smoothing adds half the left
                    // column's change from the corner to the first column, clipped to the bit
                    // count.
                    if (mode == 26 && cIdx == 0 && n < 32 && !filterFlag) {

                        for (int y = 0; y < n; y++) {
                            pred[y * predStride + (0 + 0)] = NalBitReader.clipToBits(this.ref[2 + 32 * 4 + 1] + ((this.ref[2 + 32 * 4 - (1 + y)] - this.ref[2 + 32 * 4]) >> 1), bitDepth);
                        }
                    }


                }
                else{

                    for( int j=0; j<=n; j++ ) {
                        this.filtered[2 + 32 * 4 + j] = this.ref[2 + 32 * 4 - j];
                    }

                    if (intraPredAngle < 0) {

                        invAngle= AngleTables.inverseAngles[mode - 11];

                        if(((n * intraPredAngle) >> 5) < -1) {
                            for(int j=((n * intraPredAngle) >> 5); j<0; j++ ) {
                                this.filtered[2 + 32 * 4 + j] = this.ref[2 + 32 * 4 + ((j * invAngle + 128) >> 8)];
                            }
                        }

                    } else {

                        for( int j=n + 1; j<=( 2 * n ); j++ ){

                            this.filtered[2 + 32 * 4 + j] = this.ref[2 + 32 * 4 - j];
                        }
                    }

                    for(int j=0; j<n; j++ ) {
                        for(int k=0; k<n; k++ ) {
                            int idx= ((k + 1) * intraPredAngle) >> 5;
                            int fact= ((k + 1) * intraPredAngle) & 31;

                            if(fact != 0) {
                                pred[j * predStride + (k + 0)] = ((32 - fact) *this.filtered[2 + 32 * 4 + j + idx+1] + fact * this.filtered[2 + 32 * 4 + j + idx + 2] + 16) >> 5;
                            } else {
                                pred[j * predStride + (k + 0)] = this.filtered[2 + 32 * 4 + j + idx + 1];
                            }
                        }
                    }
                    // Pure horizontal luma below size 32 without smoothing adds half the above
                    // row's change from the corner to the first row, clipped to the bit count.
                    if(mode == 10 && cIdx == 0 && n < 32 && !filterFlag) {
                        for(int k=0; k<n; k++ ) {

                            pred[k + 0] = NalBitReader.clipToBits(this.ref[2 + 32 * 4 - 1] + ((this.ref[2 + 32 * 4 + k + 1] - this.ref[2 + 32 * 4 + 0]) >> 1),bitDepth);

                        }
                    }
                }
                return;

        }
    }

    /**
     * Working values are set afresh at the start of each predictIntra call and carry data only
     * between its steps.
     */
    private int blockSize;
    private int x0;
    private int y0;
    private int cIdx;
    private boolean hasLeft;
    private boolean hasTop;
    private boolean hasTopRight;
    private boolean hasBottomLeft;
    private int bottomCount;
    private int rightCount;
    private int availableCount;
    private int cornerSample;

}
