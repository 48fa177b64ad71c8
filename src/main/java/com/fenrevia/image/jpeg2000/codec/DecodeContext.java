/*
 * Holds the decoding state for one codestream: coding styles, image geometry, the tile table, the
 * read position in the data and working buffers, plus one MQ encoder. createTiles fills the tile
 * table from the geometry and must run after imageGeometry is set. splitIntoCodeBlocks cuts one
 * band into code-blocks and records which precinct each belongs to, building that band's precinct
 * list as it goes. convertToArgb is a standalone helper that turns a BufferedImage into one int
 * per pixel with red and blue swapped.
 */
package com.fenrevia.image.jpeg2000.codec;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jpedal.render.CodingParameters;
import org.jpedal.utils.CodeBlock;

/**
 * Decoding state shared by the tiles of a codestream
 */
public class DecodeContext {
    public CodingStyle codingStyle;
    public CodingStyle[] componentStyles;
    public ImageGeometry imageGeometry;
    public final int[] bandIndices = new int[8];
    public SubbandLayout layout;
    /**
     * Tiles are keyed by raster index from 0, so tile ty, tx is stored under ty * tilesAcross +
     * tx.
     */
    public final HashMap<Integer, Tile> tiles = new HashMap<>();
    public boolean hasSop;
    public final HashMap<Integer, Integer> tileIndexMap = new HashMap<>();

    public int tileIndex;

    public byte[] data;
    public int position;
    public final List<Integer> tileOffsets = new ArrayList<>();
    public Tile currentTile;
    public org.jpedal.render.h renderData;
    public CodingParameters renderer;

    public int[] coefficientBuffer = new int[4096];
    public byte[] flagBuffer = new byte[4096];
    public byte[] signBuffer = new byte[4096];
    public byte[] passBuffer = new byte[4096];
    public byte[] scratchBuffer = new byte[4096];
    public final byte[] outputBuffer = new byte[4096];
    public final byte[] segmentBuffer = new byte[4096];
    /**
     * A single encoder is shared by every user of this context, so one reset, encode and flush
     * sequence must finish before another begins.
     */
    public final MqEncoder mqEncoder = new MqEncoder();

    /**
     * Splits the image area into tiles and each tile into its components
     */
    public final void createTiles() {
        // The tile count rounds up, so a partial tile at the edge is kept; for example, a width of
        // 1000 with offset 0 and tile width 256 gives ceil(3.906) = 4 tiles across, the last
        // spanning 768 to 1000.
        final int tilesAcross = (int) Math.ceil(1.0 * (imageGeometry.width - imageGeometry.tileOffsetX) / imageGeometry.tileWidth);
        final int tilesDown = (int) Math.ceil(1.0 * (imageGeometry.height - imageGeometry.tileOffsetY) / imageGeometry.tileHeight);
        int tileIdx = 0;
        for (int ty = 0; ty < tilesDown; ty++) {
            for (int tx = 0; tx < tilesAcross; tx++) {
                final Tile tile = new Tile();
                // Tile edges are clipped to the image area: the left and top edges are raised to
                // the image offset, and the right and bottom edges are lowered to the image width
                // and height.
                tile.x0 = Math.max(imageGeometry.tileOffsetX + tx * imageGeometry.tileWidth, imageGeometry.offsetX);
                tile.y0 = Math.max(imageGeometry.tileOffsetY + ty * imageGeometry.tileHeight, imageGeometry.offsetY);
                tile.x1 = Math.min(imageGeometry.tileOffsetX + (tx + 1) * imageGeometry.tileWidth, imageGeometry.width);
                tile.y1 = Math.min(imageGeometry.tileOffsetY + (ty + 1) * imageGeometry.tileHeight, imageGeometry.height);
                for (int comp = 0; comp < imageGeometry.numComponents; comp++) {
                    // Entries 1 and 2 of a component's info row are used as its horizontal and
                    // vertical divisors. Each tile edge is divided and rounded up, so tile x
                    // 256..1000 with divisor 3 becomes 86..334.
                    final int dx = imageGeometry.componentInfo[comp][1];
                    final int dy = imageGeometry.componentInfo[comp][2];
                    final TileComponent tileComp = new TileComponent();
                    tileComp.x0 = (int) Math.ceil(1.0 * tile.x0 / dx);
                    tileComp.x1 = (int) Math.ceil(1.0 * tile.x1 / dx);
                    tileComp.y0 = (int) Math.ceil(1.0 * tile.y0 / dy);
                    tileComp.y1 = (int) Math.ceil(1.0 * tile.y1 / dy);
                    tile.components.add(tileComp);
                }
                tiles.put(tileIdx, tile);
                tileIdx++;
            }
        }
    }

    /**
     * Creates the code-blocks of a band and assigns them to precincts
     *
     * @param resolution resolution holding the band
     * @param band band to fill with code-blocks
     * @param xcbExp log2 of the code-block width
     * @param ycbExp log2 of the code-block height
     */
    public static void splitIntoCodeBlocks(final Resolution resolution, final TileBand band, final int xcbExp, final int ycbExp) {
        // The band is covered by a grid aligned to multiples of the code-block size. startX is x0
        // shifted down, and endX rounds x1 up, because + binds tighter than >>. For example, x0 =
        // 10, x1 = 100 and xcbExp = 5 give columns 0 to 3.
        final int cbWidth = 1 << xcbExp;
        final int cbHeight = 1 << ycbExp;
        final int startX = band.x0 >> xcbExp;
        final int startY = band.y0 >> ycbExp;
        final int endX = band.x1 + cbWidth - 1 >> xcbExp;
        final int endY = band.y1 + cbHeight - 1 >> ycbExp;
        final CodeBlockGrid grid = resolution.grid;
        final List<CodeBlock> codeBlocks = band.codeBlocks;
        final List<Precinct> precincts = band.precincts;
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                final CodeBlock codeBlock = new CodeBlock();
                codeBlock.a = x;
                codeBlock.b = y;
                // c, e, d and f receive the full, unclipped cell edges; g, h, i and j below
                // receive the same edges clipped to the band.
                codeBlock.c = cbWidth * x;
                codeBlock.e = cbHeight * y;
                codeBlock.d = cbWidth * (x + 1);
                codeBlock.f = cbHeight * (y + 1);
                // code-block bounds clipped to the band
                codeBlock.g = Math.max(band.x0, codeBlock.c);
                codeBlock.h = Math.max(band.y0, codeBlock.e);
                codeBlock.i = Math.min(band.x1, codeBlock.d);
                codeBlock.j = Math.min(band.y1, codeBlock.f);
                // The precinct index is row-major: the clipped origin's offset from the band
                // origin is divided by the band precinct size. An offset of 64 across and 0 down
                // with a precinct width of 64 gives column 1, row 0, so index 1.
                final int precinctIdx = (int) Math.floor((double) (codeBlock.g - band.x0) / grid.bandPrecinctWidth)
                        + (int) Math.floor((double) (codeBlock.h - band.y0) / grid.bandPrecinctHeight) * grid.precinctsWide;
                codeBlock.k = precinctIdx;
                codeBlock.l = band.bandType;
                codeBlock.m = 3;
                // empty code-blocks are skipped
                if (codeBlock.i > codeBlock.g && codeBlock.j > codeBlock.h) {
                    codeBlocks.add(codeBlock);
                    Precinct precinct;
                    // Precincts are stored by list position. An index at or past the current size
                    // appends a new precinct at the end, so lookups by precinctIdx depend on
                    // indices first appearing in ascending order.
                    if (precincts.size() > precinctIdx) {
                        precinct = precincts.get(precinctIdx);
                        // An existing precinct's column range is widened to take in x. Because of
                        // the else-if, one call moves at most one end of the range.
                        if (x < precinct.minX) {
                            precinct.minX = x;
                        } else if (x > precinct.maxX) {
                            precinct.maxX = x;
                        }
                        if (y < precinct.minY) {
                            precinct.minX = y;
                        } else if (y > precinct.maxY) {
                            precinct.maxY = y;
                        }
                    } else {
                        precinct = new Precinct();
                        precinct.minY = y;
                        precinct.maxY = y;
                        precinct.minX = x;
                        precinct.maxX = x;
                        precincts.add(precinct);
                    }
                    // Each code-block that is kept points to its precinct, whether that precinct
                    // was just created or found in the list.
                    codeBlock.n = precinct;
                }
            }
        }
    }

    /**
     * Writes each pixel into raw as alpha in the top byte, then blue, green and red, so 0xFF112233
     * read as ARGB becomes 0xFF332211. Most cases loop over the whole data buffer, so raw must be
     * at least as long as that buffer or pixel count.
     */
    public static void convertToArgb(final BufferedImage img, final int[] raw) {

        // a sub-image shares its parent's buffer, so its pixels are read one by one
        switch (img.getRaster().getParent() == null ? img.getType() : BufferedImage.TYPE_CUSTOM) {

            case BufferedImage.TYPE_INT_RGB :
            case BufferedImage.TYPE_INT_ARGB :
            case BufferedImage.TYPE_INT_ARGB_PRE :

                // swap red and blue, keep alpha
                final int[] intData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                // For TYPE_INT_RGB the top byte is copied through unchanged, so alpha is whatever
                // the buffer holds there.
                for (int i = 0; i < intData.length; i++) {
                    final int d = intData[i];
                    raw[i] = (d >>> 24 << 24 | ((0xFF & d) << 16) | ((0xFF & (d >> 8)) << 8) | ((0xFF & (d >> 16))));
                }
                break;

            case BufferedImage.TYPE_INT_BGR :

                final int[] bgrData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                // TYPE_INT_BGR already stores blue, green and red from high byte to low, so the
                // ints are copied as they are; exactly raw.length ints are taken.
                System.arraycopy(bgrData, 0, raw, 0, raw.length);
                break;

            case BufferedImage.TYPE_BYTE_GRAY :

                final byte[] B = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                for (int k = 0; k < B.length; k++) {
                    // Only the low byte is set, so gray pixels come out with zero alpha and the
                    // gray value in the red position.
                    raw[k] = B[k] & 0xFF;
                }
                break;

            case BufferedImage.TYPE_3BYTE_BGR :

                final byte[] C = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                int counter =0;
                // Bytes arrive as blue, green, red per pixel, so three bytes make one output int
                // with zero alpha.
                for (int k = 0; k < C.length; k += 3) {
                    final int blue = C[k] & 0xFF;
                    final int green = C[k + 1] & 0xFF;
                    final int red = C[k + 2] & 0xFF;
                    raw[counter++] = (blue << 16) + (green << 8) + (red);
                }
                break;

            case BufferedImage.TYPE_4BYTE_ABGR :
            case BufferedImage.TYPE_4BYTE_ABGR_PRE :

                final byte[] C2 = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                int counter2 = 0;
                for (int k = 0; k < C2.length; k += 4) {
                    int a = C2[k] & 0xFF;
                    int b = C2[k + 1] & 0xFF;
                    int g = C2[k + 2] & 0xFF;
                    int r = C2[k + 3] & 0xFF;
                    raw[counter2++] = (a << 24) | (b << 16) | (g << 8) | r;
                }
                break;

            case BufferedImage.TYPE_USHORT_GRAY :
                final short[] buffer = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();

                for (int j = 0; j < buffer.length; j++) {
                    // Only the top 8 of the 16 sample bits are kept, so 0xABCD becomes 0xAB in the
                    // low byte.
                    raw[j] = (buffer[j] & 0xFFFF) >> 8;
                }
                break;

            case BufferedImage.TYPE_BYTE_INDEXED :
                // Each index byte is looked up in a 256-entry palette copy, and the ARGB entry
                // then gets the same red-blue swap as the other cases.
                final IndexColorModel icm = (IndexColorModel) img.getColorModel();
                final int[] rgb = new int[256];
                icm.getRGBs(rgb);
                final byte[] buffer2 = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                //swap values
                for (int k = 0; k < buffer2.length; k++) {
                    int kValue = buffer2[k] & 0xFF;

                    int c = rgb[kValue];

                    int aa = c >>> 24, r = ((c & 0xFF) << 16), g = ((c >> 8) & 0xFF) << 8, b = (c >> 16) & 0xFF;

                    raw[k] = aa << 24 | r | g | b;

                }
                break;

            default :
                // Sub-images and other types are read pixel by pixel through getRGB in row order,
                // which works for any raster layout.
                int cc=0;
                for (int k = 0; k < img.getHeight(); k++) {
                    for (int r = 0; r < img.getWidth(); r++) {
                        final int i2 = img.getRGB(r, k);
                        final int i12 = i2 >>> 24, r3 = (0xFF & i2) << 16, g3 = (0xFF & (i2 >> 8)) << 8, b3 = (0xFF & (i2 >> 16));

                        raw[cc++] = i12 << 24 | r3 | g3 | b3;
                    }
                }
                break;
        }
    }

}
