/*
 * Turns a BufferedImage into three signed 8-bit sample planes, one for luma and two for chroma,
 * sized from a SequenceParams, and builds lookup grids at minimum-block and CTB granularity.
 * loadImage must run first, because it sets the sequence, tile layout, strides and grids that
 * every other method reads. Luma is taken at every pixel. Chroma is point-sampled at the chroma
 * format's subsampling step. isSameSegment combines the per-CTB values stored through
 * setBlockValue with the tile id map from TileLayout to decide whether two positions share a
 * segment.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.raster.PixelReader;
import java.awt.image.BufferedImage;
import java.util.HashMap;

final class FrameEncoder {
    private SequenceParams seq;
    private TileLayout tiles;
    /**
     * Indexed by component, with 0 for luma and 1 and 2 for the two chroma planes; each plane
     * holds width * height bytes.
     */
    byte[][] planes;
    int width;
    int height;
    private CellGrid cellGrid;
    private BlockMap blockMap;

    /**
     * Creating a ScanTables instance runs its static initialiser, so the scan tables are built by
     * the time the first FrameEncoder exists.
     */
    FrameEncoder() {
        new ScanTables();
        new HashMap<>();
        new HashMap<>();
    }

    /**
     * Expects sequence.computeDerived to have run already, since the grid sizes come from it. The
     * tiles must have had computeLayout run, because isSameSegment reads tiles.tileIdMap.
     */
    final void loadImage(final SequenceParams sequence, final TileLayout tiles, final BufferedImage image) {
        seq = sequence;
        this.tiles = tiles;
        width = sequence.picWidth;
        height = sequence.picHeight;
        chromaWidth = width;
        chromaHeight = height;

        // Format 1 halves both dimensions and rounds up, so a 5 x 3 picture gets 3 x 2 chroma.
        // Format 2 halves only the width. Format 0 has no chroma. Any other value, such as 3,
        // keeps chroma at full size.
        if (sequence.chromaFormat == 1) {
            chromaWidth = ((chromaWidth + 1) / 2);
            chromaHeight = ((height + 1) / 2);
        } else if (sequence.chromaFormat == 2) {
            chromaWidth = (chromaWidth + 1) / 2;
        } else if (sequence.chromaFormat == 0) {
            chromaHeight = 0;
            chromaWidth = 0;
        }

        // All three planes get the full luma size, so each is large enough for whatever chroma
        // size the format selects.
        planes = new byte[3][width * height];
        lumaStride = width;
        chromaStride = chromaWidth;

        // The cell grid has one cell per 1 << log2MinTb square, and the block map has one
        // BlockInfo per CTB.
        cellGrid = new CellGrid(sequence.widthInBlocks, sequence.heightInBlocks, sequence.log2MinTb);
        blockMap = new BlockMap(sequence.widthInCtb, sequence.heightInCtb, sequence.log2TbRange);
        new SliceHeaderParams(sequence.scaledCols, sequence.scaledRows, sequence.maxTbDepth);

        final int h = height;
        final int w = width;
        final byte[] y = planes[0];
        final byte[] cb = planes[1];
        final byte[] cr = planes[2];
        final PixelReader src = ImageTypeDetector.getPixelReader(image);
        final int srcW = image.getWidth();
        final int srcH = image.getHeight();
        final int luma = getStride(0);
        final int chromaS = getStride(1);

        // luma at full resolution, stored as signed values centred on zero
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                if (col < srcW && row < srcH) {
                    final int argb = src.getArgb(col, row);
                    final int r = (argb >> 16) & 0xFF;
                    final int g = (argb >> 8) & 0xFF;
                    final int b = argb & 0xFF;
                    // The weights sum to 256, so the shift by 8 normalises them and the added 128
                    // rounds. For white, (128 + 255 * 256) >> 8 = 255, which becomes 127 after
                    // centring; black gives 0 >> 8 - 128 = -128.
                    final int yVal = ((128 + r * 77 + g * 150 + b * 29) >> 8) - 128;
                    y[row * luma + col] = (byte) yVal;
                }
            }
        }

        // chroma taken at the subsampling step of the chroma format
        final int stepX = chromaWidth < w ? 2 : 1;
        final int stepY = chromaHeight < h ? 2 : 1;
        for (int row = 0; row < h; row += stepY) {
            for (int col = 0; col < w; col += stepX) {
                if (col < srcW && row < srcH) {
                    final int argb = src.getArgb(col, row);
                    final int r = (argb >> 16) & 0xFF;
                    final int g = (argb >> 8) & 0xFF;
                    final int b = argb & 0xFF;
                    // Each chroma sample takes the top-left pixel of its step x step block, with
                    // no averaging. The row and column are divided by the step and the row is
                    // scaled by the chroma stride.
                    final int cbIndex = (row / stepY) * chromaS + col / stepX;
                    // Each set of chroma weights sums to zero, so any grey pixel gives (128 + 0)
                    // >> 8 = 0. Pure blue at 255 gives Cb = (128 + 32385) >> 8 = 127, and pure red
                    // gives the same value for Cr.
                    cb[cbIndex] = (byte) ((128 + b * 127 - g * 84 - r * 43) >> 8);
                    cr[cbIndex] = (byte) ((128 + r * 127 - g * 106 - b * 21) >> 8);
                }
            }
        }
    }

    private int lumaStride;
    private int chromaStride;
    int chromaWidth;
    private int chromaHeight;

    /**
     * Component 0 gets the luma stride; every other component shares the chroma stride.
     */
    final int getStride(final int component) {
        return component == 0 ? lumaStride : chromaStride;
    }

    /**
     * Index 0 selects the CTB size and any other index selects the minimum coding block size.
     */
    final int getPlaneSize(final int sizeIdx) {
        return sizeIdx == 0 ? seq.ctbSize : seq.minCbSize;
    }

    /**
     * Converts a sample position to a cell by shifting both coordinates right by the grid's log2
     * cell size. Positions outside the grid raise an array index exception.
     */
    final void lookupCell(final int x, final int y, final int type) {
        final CellGrid grid = cellGrid;
        final int cellX = x >> grid.shift;
        final int cellY = y >> grid.shift;
        final Cell cell = grid.cells[cellX + cellY * grid.width];
    }

    /**
     * Here x and y are CTB column and row, not sample positions, and they index the row-major
     * block map directly.
     */
    final void setBlockValue(final int x, final int y, final int value) {
        final BlockMap map = blockMap;
        final int idx = x + y * map.stride;
        map.blocks[idx].predMode = value;
    }

    final int getBlockValue(final int x, final int y) {
        final BlockMap map = blockMap;
        return map.blocks[x + y * map.stride].predMode;
    }

    private int getBlockValueAt(int idx) {
        return blockMap.blocks[idx].predMode;
    }

    /**
     * Only the second position is checked against the picture bounds. Both positions are mapped to
     * their CTB, and the result is true only when both CTBs hold the same stored value and belong
     * to the same tile.
     */
    final boolean isSameSegment(int curX, int curY, int nextX, int nextY) {
        if (nextX >= 0 && nextY >= 0 && nextX < width && nextY < height) {
            int idx1 = blockIndex(curX, curY);
            int idx2 = blockIndex(nextX, nextY);
            if (getBlockValueAt(idx1) == getBlockValueAt(idx2) && tiles.tileIdMap[idx1] == tiles.tileIdMap[idx2]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Maps a sample position to its raster CTB index. For example, with log2TbRange 4 and
     * widthInCtb 3, position (20, 5) gives column 1 and row 0, so the index is 1.
     */
    private int blockIndex(int x, int y) {
        int shift = seq.log2TbRange;
        int col = x >> shift;
        int row = y >> shift;
        return row * seq.widthInCtb + col;
    }

    static final class Cell {
        private Cell() {
        }
    }

    /**
     * Holds the per-CTB value read and written through setBlockValue, getBlockValue and
     * isSameSegment.
     */
    static final class BlockInfo {
        int predMode;

        private BlockInfo() {
        }
    }

    /**
     * A row-major array with one BlockInfo per CTB, where the stride is the number of CTB columns.
     */
    static final class BlockMap {
        final int stride;
        final BlockInfo[] blocks;

        BlockMap(int stride, int h, int depth) {
            this.stride = stride;
            int n = stride * h;
            blocks = new BlockInfo[n];
            for (int i = 0; i < n; i++) {
                blocks[i] = new BlockInfo();
            }
        }
    }

    /**
     * A row-major array of cells, each covering a 1 << shift square of samples, with width cells
     * per row.
     */
    static final class CellGrid {
        final int width;
        final int shift;
        final Cell[] cells;

        CellGrid(int width, int height, int shift) {
            this.width = width;
            this.shift = shift;
            int n = width * height;
            cells = new Cell[n];
            for (int i = 0; i < n; i++) {
                cells[i] = new Cell();
            }
        }
    }

    static final class SliceHeaderParams {
        SliceHeaderParams(int cols, int rows, int depth) {
        }
    }
}
