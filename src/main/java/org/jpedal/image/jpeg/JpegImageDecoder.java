/*
 * Decodes the entropy-coded scans of a JPEG stream into per-component coefficient blocks. It also
 * offers static helpers that turn decoded pixel data and masks into ARGB images or RGBA byte
 * arrays, and that paint soft-masked images through a renderer. decodeScan walks restart intervals
 * and MCUs and picks one of five block modes for each block: baseline, DC or AC first pass, DC
 * refinement or AC refinement. The block decoders read Huffman codes through decodeHuffman and
 * readBit, which share the position, bitsLeft and currentByte fields; eobRun and scanState are
 * also fields because an end-of-band run or a refinement state spans several blocks. The static
 * helpers share no state: buildImageBytes and createImageFromBytes merge color data with color
 * keys or mask bytes, while paintMaskedImage, applySoftMask and applyAlphaMask render a mask,
 * combine its alpha or luminosity with the image and hand the result to a GlyphRenderer.
 */
package org.jpedal.image.jpeg;

import com.fenrevia.image.heic.encoder.ImageHelper;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.ColorSpaceConverter;
import com.fenrevia.shading.BitReader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.List;

import org.jpedal.color.ColorComponent;
import org.jpedal.color.ColorSpaceFactory;
import org.jpedal.color.GenericColorSpace;
import org.jpedal.display.jpeg.JpegFrame;
import org.jpedal.formimage.RenderState;
import org.jpedal.formimage.PdfStreamDecoder;
import org.jpedal.image.ImageData;
import org.jpedal.function.PdfFunction;
import org.jpedal.io.HuffmanNode;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.FunctionObject;
import org.jpedal.i.f.PdfArray;
import org.jpedal.i.f.PdfObject;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.render.ImageRenderer;
import org.jpedal.utils.LogWriter;

/**
 * One instance is bound to one compressed byte array; each decodeScan call resumes at the start
 * offset it is given and returns where the next marker begins, while the static methods never
 * touch instance state.
 */
public class JpegImageDecoder {

    /**
     * bitsLeft counts the bits of currentByte that readBit has not yet returned, and 0 makes the
     * next readBit load a new byte; eobRun counts blocks still covered by a progressive
     * end-of-band run and is cleared at each restart interval.
     */
    private int bitsLeft, currentByte, eobRun;

    /**
     * The whole compressed stream as passed to the constructor; every bit the block decoders
     * consume comes from here.
     */
    private final byte[] data;
    /**
     * Index of the next byte readBit will load; it moves two bytes for a stuffed 0xFF, is moved by
     * the marker search in decodeScan and is what decodeScan returns.
     */
    private int position;

    /**
     * MCUs per line of the frame, set by decodeScan; decodeInterleavedBlock splits an MCU index
     * with it, e.g. mcu 13 with 5 per line is row 2, column 3.
     */
    private int blocksPerLine;

    /**
     * State of the AC refinement machine in decodeAcRefine: 0 reads the next code, 1 skips 16 zero
     * coefficients after a ZRL code, 2 skips a run of zeros before a new coefficient, 3 places
     * pendingValue at the next zero, 4 is inside an end-of-band run where only nonzero
     * coefficients get correction bits. Kept in a field so a state left at the end of one block
     * continues in the next call.
     */
    private int scanState;
    /**
     * Value decoded by receiveExtend in state 0 of decodeAcRefine, held until state 3 writes it,
     * shifted by successiveShift, at the next coefficient that is still zero.
     */
    private int pendingValue;
    /**
     * Bit position of the current successive-approximation pass; decoded DC values, new AC values
     * and correction bits are shifted left by it, e.g. 1 with a shift of 2 stores 4.
     */
    private int successiveShift;
    /**
     * First and last zigzag index of the band a progressive AC scan covers; decodeAcFirst and
     * decodeAcRefine loop from spectralStart to spectralEnd inclusive.
     */
    private int spectralStart;
    private int spectralEnd;

    /**
     * application of alpha mask
     */
    public static BufferedImage applyAlphaMask(BufferedImage img, BufferedImage mask, int[] gray, boolean isMatte, int matte) {

        // Replaces the alpha of img with its own alpha scaled by the mask's luminosity, optionally
        // through the gray transfer table and a matte color; with no mask img comes back untouched
        // and unconverted.
        if (mask == null) {
            return img;
        }

        // Both images are forced to INT_ARGB so their pixels can be read as packed ints from a
        // DataBufferInt below; since img may be replaced here or by the resize, callers must use
        // the returned image.
        if (mask.getType() != BufferedImage.TYPE_INT_ARGB) {
            mask = ImageHelper.toArgb(mask);
        }

        if (img.getType() != BufferedImage.TYPE_INT_ARGB) {
            img = ImageHelper.toArgb(img);
        }

        int width = img.getWidth();
        int height = img.getHeight();

        int imgSize = width * height;

        int m_width = mask.getWidth();
        int m_height = mask.getHeight();
        int m_size = m_width * m_height;

        // Only pixel counts are compared; the image with fewer pixels is stretched to the other's
        // width and height so both int arrays line up index by index, and equal counts leave both
        // as they are.
        if (imgSize < m_size) {
            img = resizeImage(img, m_width, m_height);
        } else if (m_size < imgSize) {
            mask = resizeImage(mask, width, height);
        }

        int[] imgInt = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        int[] maskInt = ((DataBufferInt) mask.getRaster().getDataBuffer()).getData();


        // Splits the packed matte RGB into channels for the blend below; the matte's top byte is
        // ignored.
        int mr=((matte >> 16) & 0xFF),mg=((matte >> 8) & 0xFF),mb=((matte) & 0xFF);

        int rgb, r, g, b, a,ia, idx;
        for (int i = 0; i < imgInt.length; i++) {
            rgb = maskInt[i];
            a = rgb >>> 24;
            r = (rgb >> 16) & 0xFF;
            g = (rgb >> 8) & 0xFF;
            b = (rgb) & 0xFF;

            //apply matte
            if (isMatte) {
                // A fully transparent mask pixel takes the matte color; a partly transparent one
                // is mixed toward it, e.g. r=200, a=128, mr=0 gives (25600+0)>>8 = 100. Opaque
                // mask pixels keep their color.
                if(a==0){
                    r = mr;
                    g = mg;
                    b = mb;
                }else if(a<255){
                    ia=255-a;
                    r = (r*a + mr * ia) >> 8;
                    g = (g*a + mg * ia) >> 8;
                    b = (b*a + mb * ia) >> 8;
                }
            }

            // luminosity of the mask pixel
            a=(r * 77 + g * 152 + b * 28);

            rgb = imgInt[i];
            idx=rgb>>>24;

            // a is a 16-bit luminosity, since the weights 77+152+28 sum to 257 and white gives
            // 65535. Without a table the image alpha is scaled by a/65536, e.g. idx 255 with a
            // white mask gives 254; with gray, a>>8 (0..255) picks the transfer entry and the
            // product is divided by 256.
            if(gray==null) {
                a= idx*a>>16;
            } else {
                a= idx*gray[a>>8]>>8;
            }

            // Keeps the image's RGB and writes only the new alpha, in place in img's buffer.
            imgInt[i] = (a << 24) | (rgb & 0x00FFFFFF);
        }

        return img;
    }

    /**
     * Draws originalImage into a new INT_ARGB image of the given size with bilinear interpolation;
     * used to bring a mask and an image to a common size.
     */
    private static BufferedImage resizeImage(final BufferedImage originalImage, final int width, final int height) {

        final BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = resizedImage.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g.drawImage(originalImage, 0, 0, width, height, null);
        g.dispose();
        return resizedImage;
    }

    /**
     convert element to BufferedImage with alpha
     */
    public static BufferedImage toBufferedImage(final ImageData jp2, final int[] decode) {

        // Builds an INT_ARGB image from the decoded samples, using decode as color-key ranges:
        // componentCount is decode.length/2, and a pixel whose every component lies inside its
        // [low, high] pair is left at 0, fully transparent. Depths 1, 2 and 4 go through the bit
        // reader, depth 8 handles 1, 3 or 4 components, and any other depth or component count
        // returns the blank image.
        int bpc = jp2.getBitsPerComponent();
        final int componentCount = decode.length / 2;
        final int imgSize = jp2.getWidth() * jp2.getHeight();

        final BufferedImage image = new BufferedImage(jp2.getWidth(), jp2.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final byte[] dataBuffer = jp2.getPixelData();

        switch (bpc) {
            case 1:
            case 2:
            case 4:

                // Bits skipped after each row so the reader restarts on a byte boundary, e.g.
                // width 10 gives 8-2 = 6; a width that is a multiple of 8 gives 8, which is reset
                // to 0.
                int extra = 8 - (jp2.getWidth() % 8);
                if(extra==8){
                    extra=0;
                }

                fillBitPackedPixels(decode, bpc, componentCount, imgSize, pixels, dataBuffer, jp2.getWidth(), extra);

                break;

            case 8:

                switch (componentCount) {
                    case 1:
                 fillGrayPixels(decode, imgSize, pixels, dataBuffer);
                        break;

                    case 3:
                        //use int RGB value
                        fillRgb3Pixels(decode, imgSize, pixels, dataBuffer);

                        break;

                    // After filling, case 4 continues into default and returns the same image the
                    // final return would.
                    case 4:
                        fillRgba4Pixels(imgSize, dataBuffer, decode, pixels);

                    default:
                        return image;
                }
                break;
        }

        return image;
    }

    /**
     process data into correct part of image map - add alpha
     */
    private static void fillRgba4Pixels(int imgSize, byte[] dataBuffer, int[] decode, int[] pixels) {

        // Reads four bytes per pixel; a pixel is skipped only when all four lie in their decode
        // pairs, so decode needs at least eight entries. Other pixels go through
        // ColorSpaceConverter.toRgb and are forced opaque by setting the top byte.
        int ptr = 0;
        final ColorSpaceConverter yCC = new ColorSpaceConverter();

        int r, g, b, a;
        boolean jump;
        for (int ii = 0; ii < imgSize; ii++) {
            r = (dataBuffer[ptr++] & 0xff);
            g = (dataBuffer[ptr++] & 0xff);
            b = (dataBuffer[ptr++] & 0xff);
            a = (dataBuffer[ptr++] & 0xff);
            // skip pixels inside the decode ranges
            jump = r >= decode[0] && r <= decode[1] && g >= decode[2] && g <= decode[3] && b >= decode[4] && b <= decode[5] &&
                    a >= decode[6] && a <= decode[7];

            if (!jump) {
                pixels[ii] = (0xff000000) | yCC.toRgb(r,g,b,a);
            }
        }
    }

    /**
     process data into correct part of image map - no alpha
     */
    private static void fillRgb3Pixels(int[] decode, int imgSize, int[] pixels, byte[] dataBuffer) {

        // Three bytes per pixel, packed as opaque 0xFFRRGGBB; skipped pixels stay transparent
        // black, and dataBuffer must hold at least 3*imgSize bytes.
        int ptr = 0;
        int r, g, b;
        boolean jump;
        for (int ii = 0; ii < imgSize; ii++) {

            r = (dataBuffer[ptr++] & 0xff);
            g = (dataBuffer[ptr++] & 0xff);
            b = (dataBuffer[ptr++] & 0xff);

            jump = r >= decode[0] && r <= decode[1] && g >= decode[2] && g <= decode[3] && b >= decode[4] && b <= decode[5];

            if (!jump) {
                pixels[ii] = ((255 << 24) | (r << 16) | (g << 8) | b);
            }
        }
    }

    /**
     process data into correct part of image map - no alpha
     */
    private static void fillGrayPixels(int[] decode, int imgSize, int[] pixels, byte[] dataBuffer) {
        // One byte per pixel copied into R, G and B, e.g. 0x80 gives 0xFF808080; values in
        // [decode[0], decode[1]] are skipped.
        int ptr = 0;
        int gray;
        boolean jump;
        for (int ii = 0; ii < imgSize; ii++) {
            gray = (dataBuffer[ptr++] & 0xff);

            jump = gray >= decode[0] && gray <= decode[1];
            if (!jump) {
                pixels[ii] = (255 << 24) | gray << 16 | gray << 8 | gray;
            }
        }
    }

    /**
     process data into correct part of image map - no alpha
     */
    private static void fillBitPackedPixels(final int[] decode, final int bpc, final int componentCount, final int imgSize, final int[] pixels, final byte[] dataBuffer, final int width, final int extra) {

        boolean jump;

        // Each sample is bpc bits taken in order from the BitReader. Gray samples are used
        // unscaled, so a 4-bit value of 15 gives 0xFF0F0F0F; color samples are compared to decode
        // before each is XORed with 0xff, e.g. a 1-bit r of 1 becomes 0xFE.
        final BitReader bit= new BitReader(dataBuffer, true);
        int gray, r, g, b;

        for (int ii = 0; ii < imgSize; ii++) {
            if (componentCount == 1) {
                gray = bit.readUnsigned(bpc);

                jump = gray >= decode[0] && gray <= decode[1];

                if (!jump) {

                    pixels[ii] = (255 << 24) | gray << 16 | gray << 8 | gray;
                }
            } else {
                r = bit.readUnsigned(bpc);
                g = bit.readUnsigned(bpc);
                b = bit.readUnsigned(bpc);

                jump = r >= decode[0] && r <= decode[1] && g >= decode[2] && g <= decode[3] && b >= decode[4] && b <= decode[5];

                if (!jump) {
                    pixels[ii] = (255 << 24) | ((r ^ 0xff) << 16) | ((g ^ 0xff) << 8) | b ^ 0xff;
                }
            }
            // After the last pixel of each row the padding bits are read and discarded; extra 0
            // skips nothing.
            if (extra != 0 && ((ii + 1) % width) == 0) {
                bit.readUnsigned(extra);
            }//skip to byte boundary
        }
    }

    /**
     * Keeps a reference to data; all scan decoding reads from this array, and decodeScan sets
     * position for each scan.
     */
    public JpegImageDecoder(final byte[] data){
        this.data=data;
    }

    /**
     * Start of Scan (SOS)
     */
    public int decodeScan(int startPos, final JpegFrame currentImage, final List<ColorComponent> component, final int resetInterval, final int spectralStart, final int spectralEnd, final int successivePrev, final int successive) {
        // Decodes one scan starting at startPos and returns the offset of the marker that follows
        // it, or the position reached when the data runs out. The scan fields are set first
        // because every block decoder reads them.
        blocksPerLine = currentImage.mcusPerLine;
        position=startPos;
        successiveShift = successive;
        this.spectralStart = spectralStart;
        this.spectralEnd = spectralEnd;

        int mcu = 0;

        // Block mode for decodeBlockByType: 0 DC first pass, 1 DC refinement, 2 AC first pass, 3
        // AC refinement, 4 baseline. spectralStart 0 marks a DC scan and successivePrev 0 a first
        // pass, e.g. a progressive scan with spectralStart 1 and successivePrev 2 gets 3.
        int progressive = 4;
        if (currentImage.progressive) {
            if (spectralStart == 0) {
                progressive = successivePrev == 0 ? 0 : 1;
            } else {
                progressive = successivePrev == 0 ? 2 : 3;
            }
        }

        final int componentCount = component.size();
        int mcuExpected;
        // A scan of one component codes its blocks alone, so the count is that component's blocks
        // per line times per column; interleaved scans count whole MCUs of the frame.
        if (componentCount == 1) {
            mcuExpected = component.get(0).blocksPerLine * component.get(0).blocksPerColumn;
        } else {
            mcuExpected = blocksPerLine * currentImage.mcusPerColumn;
        }

        while (mcu < mcuExpected) {
            // Each pass of the outer loop is one restart interval, e.g. 10 expected MCUs with a
            // reset interval of 4 are read as 4, 4 and 2; an interval of 0 reads them all at once.
            int mcuToRead = resetInterval != 0 ? Math.min(mcuExpected - mcu, resetInterval) : mcuExpected;
            // DC predictors and any end-of-band run start fresh in every interval, as restart
            // markers require; without this, DC values after a restart would carry the previous
            // interval's sum.
            for (int k = 0; k < componentCount; k++) {
                component.get(k).pred = 0;
            }


            eobRun = 0;

            if (componentCount == 1) {
                for (int n = 0; n < mcuToRead; n++) {
                    this.decodeSingleBlock(component.get(0), progressive, mcu);
                    mcu++;
                }

            } else {
                for (int n = 0; n < mcuToRead; n++) {
                    for (int i = 0; i < componentCount; i++) {

                        final ColorComponent currentComponent = component.get(i);
                        final int optimalCodingWidth = currentComponent.hSampling;
                        final int optimalCodingHeight = currentComponent.vSampling;

                        // hi walks the vSampling rows and vi the hSampling columns of this
                        // component's blocks within the MCU.
                        for (int hi = 0; hi < optimalCodingHeight; hi++) {
                            for (int vi = 0; vi < optimalCodingWidth; vi++) {
                                this.decodeInterleavedBlock(currentComponent, progressive, mcu, hi, vi);
                            }
                        }
                    }
                    mcu++;
                }
            }

            // Stops when fewer than three bytes remain, since the marker check below reads two.
            if(position+2>=data.length){
                break;
            }
            // Drops the unread bits of the current byte so the marker search starts byte-aligned.
            bitsLeft = 0;

            final int[] retVal={0,position};

            int nextSpec = (data[retVal[1]] & 0xff) << 8 | (data[retVal[1] + 1] & 0xff);

            // When the two bytes at position are not a marker in 0xFFC0..0xFFFE, scans forward one
            // byte at a time until one is found or the data ends; on reaching the end the last
            // pair read is kept as the marker.
            if(nextSpec<0xffc0 || nextSpec>0xfffe){

                nextSpec=(data[retVal[1]]&0xff)<<8 | (data[retVal[1]+1]&0xff);
                while (!(nextSpec >= 0xffc0 && nextSpec <= 0xfffe)) {
                    retVal[1]++;
                    if(retVal[1]<data.length-1){
                        nextSpec=(data[retVal[1]]&0xff)<<8 | (data[retVal[1]+1]&0xff);
                    }else{
                        break;
                    }
                }
                retVal[0]=nextSpec;
            }else{
                retVal[0]=nextSpec;
            }

            final int marker = retVal[0];
            position=retVal[1];

            // A value at or below 0xFF00 can only come from a search that hit the end of the data;
            // the position is returned as it stands.
            if (marker <= 0xff00) {
                return position;
            }

            // Restart markers RST0..RST7 are stepped over and the next interval decoded; any other
            // marker ends the scan with position on it, for the caller to parse.
            if (marker >= 0xffd0 && marker <= 0xffd7) {
                position += 2;
            } else {
                break;
            }
        }

        return position;
    }

    /**
     * Decode a Huffman code
     */
    private int decodeHuffman(final HuffmanNode dc) {
        // Starts at the root passed in, which may be a DC or an AC table, and follows one child
        // per bit until a leaf, whose value is the decoded symbol; a code of n bits reads n bits.
        HuffmanNode node = dc;
        while (!(node = node.children[readBit()]).isLeaf) {
            // walk down the tree until a leaf is reached
        }
        return node.value;
    }

    /**
     * Read a bit from the data stream
     */
    private int readBit() {
        // Returns bits most significant first. When the current byte is used up the next one is
        // loaded; (currentByte+1)>>8 is 1 only for 0xFF, so the 0x00 stuffed after a data 0xFF is
        // skipped, e.g. bytes FF 00 3A yield the eight bits of FF and then those of 3A.
        if (bitsLeft > 0) {
            bitsLeft--;
            return (currentByte >> bitsLeft) & 1;
        }
        currentByte = data[position++] & 0xff;
        position += ((currentByte + 1) >> 8); // byte stuffing
        bitsLeft = 7;
        return currentByte >> 7;

    }

    /**
     * Read a number of bits
     */
    private int readBits(int length) {
        // Assembles length bits most significant first, e.g. bits 1, 0, 1 give 5; a length of 0
        // gives 0.
        int val = 0;
        while (length > 0) {
            val = (val << 1) | readBit();
            length--;
        }
        return val;
    }

    /**
     * Receive and extend
     */
    private int receiveExtend(int length) {
        // Turns a length-bit code into a signed value: codes below 2^(length-1) are negative, n -
        // 2^length + 1. With length 3, n=5 stays 5 and n=2 becomes 2-8+1 = -5; with length 1 a 1
        // bit gives 1 and a 0 bit gives -1.
        if (length == 1) {
            return readBit() == 1 ? 1 : -1;
        }
        final int n = readBits(length);
        return (n >= 1 << (length - 1)) ? n : n + (-1 << length) + 1;
    }

    /**
     * Finds the block at row hi and column vi inside the component's part of MCU mcu and decodes
     * it, e.g. mcu 7 with 3 MCUs per line and 2x2 sampling, hi 1, vi 0 gives block row 2*2+1 = 5
     * and column 1*2+0 = 2.
     */
    private void decodeInterleavedBlock(final ColorComponent component, final int progressive, final int mcu, final int hi, final int vi) {
        final int mcuRow = (mcu / blocksPerLine);
        final int mcuCol = mcu % blocksPerLine;
        final int offset = blockOffset(component, mcuRow * component.vSampling + hi, mcuCol * component.hSampling + vi);

        decodeBlockByType(component, offset, progressive);
    }

    /**
     * In a non-interleaved scan mcu counts the component's own blocks, so row and column come from
     * its blocksPerLine, e.g. block 9 with 4 per line is row 2, column 1.
     */
    private void decodeSingleBlock(final ColorComponent component, final int progressive, final int mcu) {
        final int offset = blockOffset(component, mcu / component.blocksPerLine, mcu % component.blocksPerLine);

        decodeBlockByType(component, offset, progressive);
    }

    /**
     * Dispatches on the mode chosen in decodeScan; offset is the first of the block's 64
     * coefficients in blockData, and index offset itself holds the DC value.
     */
    private void decodeBlockByType(final ColorComponent component, final int offset, final int progressive) {

        switch (progressive) {

            case 0:
                // DC first pass: pred accumulates the differences already shifted by
                // successiveShift and is stored as is, e.g. pred 8, diff 3 and shift 1 give 14;
                // category 0 means no change.
                final int dcCategory = decodeHuffman(component.dcTable);
                final int bits = (dcCategory == 0) ? 0 : receiveExtend(dcCategory);
                component.blockData[offset] = (short)((component.pred += (bits << successiveShift)));
                break;
            case 1:
                // DC refinement: one more bit is ORed in at the successive-approximation position,
                // and nothing else of the block is read.
                component.blockData[offset] |= (readBit() << successiveShift);
                break;

            case 2:
                // Inside an end-of-band run this block's AC band is left as it is and only the
                // counter moves.
                if (eobRun > 0) {
                    eobRun--;
                    break;
                }
                decodeAcFirst(component, offset);
                break;

            case 3:
                decodeAcRefine(component, offset);
                break;

            case 4:
                decodeBaselineBlock(component, offset);
                break;
        }
    }

    /**
     * Refines one block's AC band by stepping z through spectralStart..spectralEnd with the
     * scanState machine. Branches that consume a code use continue, so z stays put and the same
     * coefficient is handled in the new state. Nonzero coefficients always take a correction bit
     * pushed away from zero, e.g. -4 with bit 1 and shift 2 becomes -8.
     */
    private void decodeAcRefine(final ColorComponent component, final int offset) {
        int acCategory;
        int z = spectralStart;

        final int se = spectralEnd;
        byte q;
        int r = 0;

        while (z <= se) {
            q= JpegDecoder.ZIGZAG[z];
            switch (scanState) {
                case 0:
                    int rs = decodeHuffman(component.acTable);
                    acCategory = rs & 0x0F;
                    r = rs >> 4;
                    if (acCategory == 0) {
                        if (r < 15) {
                            // End of band: the run covers this block and readBits(r) + 2^r - 1
                            // later ones, e.g. r=2 with bits 01 gives eobRun 5, this block and
                            // four more; state 4 then finishes this block refining only nonzero
                            // coefficients.
                            eobRun = readBits(r)+(1 << r);
                            scanState = 4;
                            continue;
                        } else {
                            // ZRL code: skip 16 zero-history coefficients, then read a new code.
                            r = 16;
                            scanState = 1;
                            continue;
                        }
                    } else {
                        // A new coefficient: skip r zero-history coefficients first (state 2), or
                        // place it at the next zero right away when r is 0 (state 3).
                        pendingValue = receiveExtend(acCategory);
                        scanState = (r != 0) ? 2 : 3;
                        continue;
                    }
                case 1:
                case 2:
                    if (component.blockData[offset + q] != 0) {
                        component.blockData[offset + q] += (component.blockData[offset + q] < 0 ? -1 : 1) * (readBit() << successiveShift);
                    } else {
                        // Zero coefficients only count down the run; in state 2 the last one hands
                        // over to state 3 so the value lands on the next zero, while in state 1 it
                        // returns to reading codes.
                        r--;
                        if (r == 0) {
                            scanState = (scanState == 2) ? 3 : 0;
                        }
                    }
                    break;
                case 3:
                    if (component.blockData[offset + q] != 0) {
                        component.blockData[offset + q] += (component.blockData[offset + q] < 0 ? -1 : 1) * (readBit() << successiveShift);
                    } else {
                        // The new coefficient takes pendingValue at the current bit position, then
                        // the next code is read.
                        component.blockData[offset + q] = (short)(pendingValue << successiveShift);
                        scanState = 0;
                    }
                    break;
                case 4:
                    if (component.blockData[offset + q] != 0) {
                        component.blockData[offset + q] += (component.blockData[offset + q] < 0 ? -1 : 1) * (readBit() << successiveShift);
                    }
                    break;
            }
            z++;
        }
        // Each block finished inside a run uses up one count; when the count reaches 0, normal
        // decoding resumes with the next block.
        if (scanState == 4) {
            eobRun--;
            if (eobRun == 0) {
                scanState = 0;
            }
        }
    }

    /**
     * Baseline block: the DC difference is added to pred unshifted, then AC codes fill positions
     * 1..63. Each code gives a run r and a size s: s 0 with r below 15 ends the block, r 15 skips
     * 16 zeros, and otherwise r positions are skipped and the value stored at the in-block index
     * JpegDecoder.ZIGZAG gives for k. Positions no code names are not written.
     */
    private void decodeBaselineBlock(final ColorComponent component, final int offset) {
        final int t = decodeHuffman(component.dcTable);
        final int diff = t == 0 ? 0 : receiveExtend(t);
        component.blockData[offset] = (short)((component.pred += diff));
        int k = 1;
        int rs, s, r;
        byte f;

        while (k < 64) {
            rs = decodeHuffman(component.acTable);
            s = rs & 0x0F;
            r = rs >> 4;
            if (s == 0) {
                if (r < 15) {
                    break;
                }
                k += 16;
            } else {
                k += r;
                // A run past the last coefficient ends the block rather than indexing past
                // position 63.
                if (k > 63) {
                    break;
                }
                f = JpegDecoder.ZIGZAG[k];
                component.blockData[offset + f] =(short)(receiveExtend(s));
                k++;
            }
        }
    }

    /**
     * AC first pass over spectralStart..spectralEnd: values are scaled by r0 = 2^successiveShift,
     * e.g. -3 with shift 1 stores -6. An end-of-band code sets eobRun to the number of later
     * blocks to skip, readBits(r) + 2^r - 1 (r=0 gives 0), and ends this block; decodeBlockByType
     * then skips that many blocks.
     */
    private void decodeAcFirst(final ColorComponent component, final int offset) {
        int k = spectralStart;
        final int r0 = 1 << successiveShift;
        int r, s,s0, rs;
        byte p1;
        final int se = spectralEnd;

        while (k <= se) {

            rs = decodeHuffman(component.acTable);
            s0 = rs & 0x0f;
            r = rs >> 4;

            if (s0 == 0) {

                if (r < 15) {
                    eobRun = readBits(r) + (1 << r) - 1;
                    break;
                }
                k += 16;

            } else {

                k += r;
                if (k > 63) {
                    break;
                }
                s = s0;
                p1 = JpegDecoder.ZIGZAG[k];
                component.blockData[offset + p1] = (short)((receiveExtend(s) * (r0)));
                k++;

            }
        }
    }

    /**
     * Calculate offset into block
     */
    public static int blockOffset(final ColorComponent component, final int row, final int col) {
        // Rows are laid out blocksPerLine+1 blocks wide at 64 coefficients per block, e.g.
        // blocksPerLine 4, row 1, col 2 gives 64*(5+2) = 448.
        return 64 * ((component.blocksPerLine + 1) * row + col);
    }


    /**
     * create BufferedImage from byte stream and any alpha channel
     */
    public static byte[] buildImageBytes(final ImageData jp2k, final GenericColorSpace sp, final PdfObject optionalMask, final PdfObject pdfIC, final byte[] objectData) {

        // Produces RGB or RGBA bytes for a decoded image: the color data is converted through sp,
        // then either keyed against the color range built from pdfIC's int array 489767739 or
        // merged with optionalMask's alpha bytes in objectData. pdfIC's entry -1344207655 is set
        // to 8 on every path, and the mask path may resize the result to the mask.
        byte[] mainBytes = null;

        int[] RGB;
        int[] decode = pdfIC.getIntArray(489767739);
        if (decode != null) {
            final byte[] map = sp.getIndexedMap();
            // With an indexed color space the first two entries are palette indices; each becomes
            // the RGB triple from the expanded palette, giving six ints. The bytes are signed, so
            // components above 127 come out negative.
            if (map != null) {
                final byte[] ref = sp.convertIndexToRGB(map);
                final int[] old = decode;
                decode = new int[6];

                for (int i = 0; i < 2; i++) {
                    final int index = old[i];
                    decode[(i * 3)] = ref[index * 3];
                    decode[(i * 3) + 1] = ref[(index * 3) + 1];
                    decode[(i * 3) + 2] = ref[(index * 3) + 2];
                }
            }

            // For i 0 and then 1, gathers entry i of every component pair, runs it through sp and
            // stores the resulting RGB as signed bytes in RGB[i*3..i*3+2].
            final int cmpCount = decode.length / 2;
            RGB = new int[6];

            int[] inputs = new int[cmpCount];

            for (int i = 0; i < 2; i++) {
                for (int comp = 0; comp < cmpCount; comp++) {
                    inputs[comp] = decode[comp * 2 + i];
                }

                sp.setColorValues(inputs);
                int rgb = sp.getColor().getRGB();

                for (int comp = 0; comp < cmpCount; comp++) {
                    RGB[(i * 3)] = (byte)(rgb >> 16);
                    RGB[(i * 3) + 1] = (byte)(rgb >> 8);
                    RGB[(i * 3) + 2] = (byte)(rgb);
                }
            }

        } else {

            RGB = null;

        }

        final byte[] pixelOutputs = jp2k.getPixelData();

        final int w = jp2k.getWidth();
        final int h = jp2k.getHeight();
        int bpc = jp2k.getBitsPerComponent();

        // Missing pixel data at 8 bits gives a zeroed w*h buffer; 1-bit gray is widened to 8 bits
        // per sample and bpc updated so the bpc>1 conversion below runs on it; anything else is
        // used as decoded.
        if (pixelOutputs == null && bpc == 8) {
            mainBytes = new byte[w * h];
        } else if (pixelOutputs != null && bpc == 1 && (sp.getID()) == GenericColorSpace.DEVICE_GRAY)
        {
            mainBytes = ImageHelper.convertBitDepth(1, 1, w, h, pixelOutputs);
            bpc = 8;
        } else {
            mainBytes = pixelOutputs;
        }

        final byte[] imageMapping = sp.getIndexedMap();
        if (imageMapping != null) {

            final byte[] newData = sp.convertIndexToRGB(imageMapping);

            // Indexed data is mapped through the expanded palette using the bit depth from jp2k,
            // not the local bpc.
            mainBytes = ImageHelper.mapIndexedData(newData, w, h, jp2k.getBitsPerComponent(), mainBytes, false, false);

        } else if (bpc > 1) {
            mainBytes = sp.dataToRGBByteArray(mainBytes, w, h);

            // When every converted byte is 0..15 at 8 bits, each is multiplied by 16, e.g. 15
            // becomes 240; a single byte of 16 or more, or of 128 or more (negative as a Java
            // byte), leaves the data as it is.
            if (bpc == 8) {
                boolean allValid = true;
                for (byte b : mainBytes) {
                    if (b < 0 || b > 15) {
                        allValid = false;
                        break;
                    }
                }
                if (allValid) {
                    int mbLength = mainBytes.length;
                    for (int i = 0; i < mbLength; i++) {
                        mainBytes[i] = (byte)(mainBytes[i] << 4);
                    }
                }
            }
        }

        pdfIC.setIntNumber(-1344207655, 8);

        byte[] result;

        // With a color key, transparency is decided in expandRgbaWithKey; otherwise optionalMask
        // must be present and objectData holds its samples.
        if (RGB != null) {
            result = expandRgbaWithKey(w, h, mainBytes, RGB);

        } else {

            byte[] alphaData=objectData;
            final byte[] colorData = mainBytes;

                final int origWidth = jp2k.getWidth();
                final int origHeight = jp2k.getHeight();

                final int rasterWidth = optionalMask.getInt(959726687);
                final int rasterHeight = optionalMask.getInt(959926393);

                int alphBPC = optionalMask.getInt(-1344207655);
                boolean imIsMask = optionalMask.getBoolean(1516403337);

                // An image-mask flag forces 1-bit mask samples, and any depth other than 8 is
                // widened to one byte per sample.
                if (imIsMask) {
                    alphBPC = 1;
                }

                if (alphBPC != 8) {
                    alphaData = ImageHelper.convertBitDepth(1, alphBPC, rasterWidth, rasterHeight, alphaData);
                }

                final float[] alphaDecode = optionalMask.getFloatArray(859785322);

                final float diff;
                if (alphaDecode != null) {

                    diff = alphaDecode[1] - alphaDecode[0];

                    // A decode array whose high minus low is -1 flips every mask byte, e.g. 0x00
                    // becomes 0xFF; the bytes change in place, and with 8-bit samples that array
                    // is objectData itself.
                    if (diff == -1.0f) {
                        for (int i = 0; i < alphaData.length; i++) {
                            alphaData[i] ^= 0xFF;    // invert bits

                        }

                    }
                }
                // Equal sizes merge pixel for pixel; a mask wider than the image gives output at
                // mask size and writes rasterWidth and rasterHeight to pdfIC under the keys they
                // were read from; otherwise the output keeps the image size and samples the mask.
                if (origWidth == rasterWidth && origHeight == rasterHeight) {
                    result = applyMaskBytes(origWidth, origHeight, colorData, alphaData);

                } else if (origWidth < rasterWidth) {
                    result = scaleRgbBytes(origWidth, origHeight, rasterWidth, rasterHeight, colorData, alphaData);

                    pdfIC.setIntNumber(959726687, rasterWidth);
                    pdfIC.setIntNumber(959926393, rasterHeight);

                } else {
                    result = scaleMaskBytes(origWidth, origHeight, rasterWidth, rasterHeight, colorData, alphaData);

                }

                pdfIC.setIntNumber(-1344207655, 8);
        }

        return result;
    }

    /**
     * Expands three color bytes per pixel to four. Only pure white and pure black triples become
     * transparent: white gives 255,255,255,0 and black gives 255,0,0,0; every other pixel is
     * copied with alpha 255. Source bytes past colorData's end leave zeros, and any exception is
     * logged and the partly filled array returned.
     */
    private static byte[] expandRgbaWithKey(final int width, final int height, final byte[] colorData, final int[] alphaData) {
        int imageDataCount = 0;
        final int outputCount = (width * height) << 2;

        final byte[] imageData = new byte[outputCount];
        final int sourceLength = colorData.length;

        final float[] nc = new float[3];
        if (alphaData != null) {
            for (int i = 0; i < 3; i++) {
                nc[i] = alphaData[1] - alphaData[0];
                if (nc[i] > 1) {
                    nc[i] /= 255f;
                }
            }
        }

        try {
            for (int p = 0; p < outputCount; p += 4) {
                if (imageDataCount + 3 <= sourceLength
                        && colorData[imageDataCount] == (byte)255 && colorData[imageDataCount + 1] == (byte)255 && colorData[imageDataCount + 2] == (byte)255) {
                    imageDataCount += 3;
                    imageData[p] = (byte)255;
                    imageData[p + 1] = (byte)255;
                    imageData[p + 2] = (byte)255;
                    imageData[p + 3] = 0;

                } else if (imageDataCount + 3 <= sourceLength
                        && colorData[imageDataCount] == 0 && colorData[imageDataCount + 1] == 0 && colorData[imageDataCount + 2] == 0) {
                    imageDataCount += 3;
                    imageData[p] = (byte) 255;
                    imageData[p + 1] = 0;
                    imageData[p + 2] = 0;
                    imageData[p + 3] = 0;
                } else {
                    //write RGB Value
                    for (int ii = 0; ii < 3; ii++) {
                        if (imageDataCount < sourceLength) {

                            imageData[p + ii] = colorData[imageDataCount];
                        }
                        imageDataCount++;
                    }

                    //write alpha Value
                    imageData[p + 3] = (byte) 255;
                }
            }
        } catch (final Exception e) {
            LogWriter.writeLog(e);
        }
        return imageData;
    }

    /**
     * Builds the image for decoded bytes: data that carries alpha is read as interleaved R, G, B,
     * A bytes, four per pixel; otherwise the mask color maskRef drives masking. Returns null when
     * there is no alpha and no maskRef, or, for non-JPX data, when the data counts as all
     * transparent, in which case jp2k is marked transparent.
     */
    public static BufferedImage createImageFromBytes(final boolean isJPX, final byte[] objectData, final int w, final int h, final ImageData jp2k, final int bpc, final GenericColorSpace sp, final byte[] maskRef) {

        BufferedImage img = null;

        if (jp2k.hasAlpha()) {

            final DataBufferByte dataBufferByte = new DataBufferByte(objectData, objectData.length);

            // define how bands map to image
            final int[] bandOffsets = {0, 1, 2, 3};

            // create raster
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // Scanline stride w<<2 and band offsets 0..3 describe tightly packed RGBA, and setData
            // copies the samples into the INT_ARGB image.
            img.setData(Raster.createInterleavedRaster(dataBufferByte, w, h, w << 2, 4, bandOffsets, null));
        } else {

            boolean rasterBuilt = false, allTransparent = false;

            if (maskRef != null && bpc == 1 && (sp.getID()) == GenericColorSpace.DEVICE_RGB)
            {
                // For 1-bit RGB data with maskRef's first three bytes all 0, the data counts as
                // all transparent only when every byte is 0xFF, e.g. a single 0xFE byte clears the
                // flag.
                if (maskRef[0] == 0 && maskRef[1] == 0 && maskRef[2] == 0) {
                    allTransparent = true;
                    byte[] dataArray = objectData;
                    int dataLength = objectData.length;
                    for (int i = 0; i < dataLength; i++) {
                        byte datum = dataArray[i];
                        if (datum != (byte)255) {
                            allTransparent = false;
                            break;
                        }
                    }
                    if (isJPX) {

                        // JPX data is wrapped as a one-band, 1-bit packed raster and kept as a
                        // binary image without applying the mask.
                        final WritableRaster raster2 = Raster.createPackedRaster(new DataBufferByte(objectData, objectData.length), w, h, 1, null);
                        img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);

                        img.setData(raster2);
                        rasterBuilt = true;

                    } else if (allTransparent) {

                        img = null;
                        jp2k.setTransparent(true);

                    } else {
                        // The mask color pair is maskRef's RGB followed by white.
                        img = ImageHelper.createMaskedImage(1, w, h, objectData, new byte[]{maskRef[0], maskRef[1], maskRef[2], (byte)255, (byte)255, (byte)255}, true, true);
                        rasterBuilt = true;
                    }
                }
            }

            // Fallback for any other masked case: the same color pair, with the last flag false.
            if (!allTransparent && !rasterBuilt && maskRef != null) {
                img = ImageHelper.createMaskedImage(1, w, h, objectData, new byte[]{maskRef[0], maskRef[1], maskRef[2],
                                (byte)255, (byte)255, (byte)255}, true
                        , false);
            }
        }

        return img;
    }

    /**
     * One mask byte per pixel: 0xFF makes the pixel white and fully transparent, and any other
     * value copies the three color bytes with alpha 255. The color index moves by three either
     * way, keeping it aligned with the mask. A short alphaData throws inside the try, which is
     * logged and the array filled so far returned.
     */
    private static byte[] applyMaskBytes(final int origWidth, final int origHeight, final byte[] colorData, final byte[] alphaData) {
        int alphaCount = 0;
        int imageDataCount = 0;
        final int outputCount = (origWidth * origHeight) << 2;

        final byte[] imageData = new byte[outputCount];
        final int sourceLength = colorData.length;

        try {
            for (int p = 0; p < outputCount; p += 4) {
                if (alphaData[alphaCount] == (byte)255) {
                    for (int ii = 0; ii < 3; ii++) {
                        if (imageDataCount < sourceLength) {
                            imageData[p + ii] = (byte)255;
                        }
                        imageDataCount++;
                    }
                    //write alpha Value
                    imageData[p + 3] = 0;
                } else {
                    //write RGB Value
                    for (int ii = 0; ii < 3; ii++) {
                        if (imageDataCount < sourceLength) {
                            imageData[p + ii] = colorData[imageDataCount];
                        }
                        imageDataCount++;
                    }
                    //write alpha Value
                    imageData[p + 3] = (byte)255;
                }
                alphaCount++;
            }

        } catch (final Exception e) {
            //catch and move on
            LogWriter.writeLog(e);
        }

        return imageData;
    }

    /**
     * Output stays at image size; the mask is sampled nearest-neighbour while color is read in
     * order, e.g. an image 200x100 with a mask 100x50 gives scale 0.5, so pixel (3,4) reads mask
     * index 1 + 2*100 = 201.
     */
    private static byte[] scaleMaskBytes(final int origWidth, final int origHeight, final int width, final int height, final byte[] colorData, final byte[] alphaData) {
        int imageDataCount =0;
        int p=0;

        final float scaleX = (float) width / (float) origWidth;
        final float scaleY = (float) height / (float) origHeight;

        final byte[] imageData = new byte[(origWidth * origHeight) << 2];
        final int sourceLength = colorData.length;

        try {
            for (int y = 0; y < origHeight; y++) {
                for (int x = 0; x < origWidth; x++) {

                    final int alphaCount = ((int) (x * scaleX)) + ((int) (y * scaleY)) * width;
                    if (alphaData[alphaCount] == (byte)255) {
                        for (int ii = 0; ii < 3; ii++) {
                            if (imageDataCount < sourceLength) {
                                imageData[p + ii] = (byte)255;
                            }
                            imageDataCount++;
                        }
                        //write alpha Value
                        imageData[p + 3] = 0;
                    } else {
                        //write RGB Value
                        for (int ii = 0; ii < 3; ii++) {
                            if (imageDataCount < sourceLength) {
                                imageData[p + ii] = colorData[imageDataCount];
                            }
                            imageDataCount++;
                        }
                        //write alpha Value
                        imageData[p + 3] = (byte)255;
                    }
                    p += 4;
                }
            }
        } catch (final Exception e) {
            //catch and move on
            LogWriter.writeLog(e);
        }

        return imageData;
    }

    /**
     * Output takes the mask's size; the mask is read in order and color is sampled
     * nearest-neighbour from the smaller image, e.g. image 100x50 and mask 200x100 give scale 0.5,
     * so output (5,3) reads source pixel (2,1) at byte 2*3 + 1*100*3 = 306.
     */
    private static byte[] scaleRgbBytes(final int origWidth, final int origHeight, final int width, final int height, final byte[] colorData, final byte[] alphaData) {
        int alphaCount=0;
        int p=0;
        int ptr=0;
        final float scaleX = (float) origWidth / (float) width;
        final float scaleY = (float) origHeight / (float) height;

        final byte[] imageData = new byte[(width * height) << 2];
        final int sourceLength = colorData.length;

        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    ptr = ((int) (x * scaleX) * 3) + ((int) (y * scaleY)) * origWidth * 3;
                    if (alphaData[alphaCount] == (byte)255) {
                        for (int ii = 0; ii < 3; ii++) {
                            if (ptr < sourceLength) {
                                imageData[p + ii] = (byte)255;
                            }
                            ptr++;
                        }
                        //write alpha Value
                        imageData[p + 3] = 0;
                    } else {
                        //write RGB Value
                        for (int ii = 0; ii < 3; ii++) {
                            if (ptr < sourceLength) {
                                imageData[p + ii] = colorData[ptr];
                            }
                            ptr++;
                        }
                        //write alpha Value
                        imageData[p + 3] = (byte)255;
                    }
                    alphaCount++;
                    p += 4;
                }
            }
        } catch (final Exception e) {
            //catch and move on
            LogWriter.writeLog(e);
        }

        return imageData;
    }

    /**
     * draw the mask
     */
    public static void paintMaskedImage(final PdfObject pdfImage, final String cs, final PdfObject SMask,
                                        final GraphicsState gs, final GlyphRenderer renderer, final PdfObjectReader currentPdfFile, final RenderState glyphCache,
                                        final int pageRotation, final float scaling, final boolean renderImage, final int alpha) {

        // Renders the mask at imageScaling pixels per unit over its transformed bounding box,
        // applies any soft mask, and draws the result through renderer with a CTM built here from
        // gs's scale and translation; alpha sets the alpha mode for the draw.
        final float[][] CTM = gs.CTM;

        final float[] boundingBox = pdfImage.getFloatArray(303185736);
        final float[] bboxCoords;
        final float[] Matte = pdfImage.getFloatArray(1145198201);

        // When the array under key 1145198201 is present, ImageHelper.transformBounds gives the
        // box; otherwise the four corners are transformed by ImageHelper's default matrix and
        // their axis-aligned bounds are used.
        if (Matte != null) {
            bboxCoords = ImageHelper.transformBounds(boundingBox, Matte);
        } else {
            final float[][] CTM1 = ImageHelper.getDefaultMatrix();
            final AffineTransform AF = ImageHelper.toAffineTransform(CTM1);
            final GeneralPath path = new GeneralPath();
            path.moveTo(boundingBox[0], boundingBox[1]);
            path.lineTo(boundingBox[2], boundingBox[1]);
            path.lineTo(boundingBox[2], boundingBox[3]);
            path.lineTo(boundingBox[0], boundingBox[3]);
            path.lineTo(boundingBox[0], boundingBox[1]);
            path.closePath();

            final Shape rectMatte = AF.createTransformedShape(path);
            final Rectangle2D bounds = rectMatte.getBounds2D();
            bboxCoords = new float[4];
            bboxCoords[0] = (float) bounds.getMinX();
            bboxCoords[1] = (float) bounds.getMinY();
            bboxCoords[2] = (float) bounds.getMaxX();
            bboxCoords[3] = (float) bounds.getMaxY();
        }

        //ensure any -0 flipped to 0 or not drawn
        int originX = (int) bboxCoords[0];
        int originY = (int) bboxCoords[1];
        int bboxX2 = (int) bboxCoords[2];
        int bboxY2 = (int) bboxCoords[3];

        final float imageScaling = maskScaling();

        // Casting truncates toward zero, and origins still negative are clamped to 0 so
        // createMaskImage gets no negative origin.
        if(originX<0){
            originX=0;
        }
        if(originY<0){
            originY=0;
        }

        BufferedImage image = ImageHelper.createMaskImage(pdfImage, originX, bboxX2, originY, bboxY2, currentPdfFile,
                glyphCache, pageRotation, scaling,
                SMask == null && renderImage,imageScaling);

        // if soft mask, apply it
        if (SMask != null) {

            image = applySmaskImage(SMask, gs, currentPdfFile, glyphCache, pageRotation, scaling, originX,
                    originY, bboxX2, bboxY2,imageScaling,image);
        }

        //get dimensions
        final int iw = (int) (image.getWidth()/imageScaling);
        // iw and ih turn pixel size back into units, e.g. a 400-pixel-wide mask at scaling 4 gives
        // iw 100.
        final int ih = (int) (image.getHeight()/imageScaling);

        boolean isAlphaSet = false;

        GraphicsState gsAlphaChanged;
        // Without a soft mask, a fill alpha below 1 is carried on a fresh state holding only the
        // two alpha values, and the renderer's states are set for the draw and reset at the end;
        // otherwise a copy of gs is used.
        if (SMask == null && gs.getAlpha(2) < 1.0f) {

                isAlphaSet = true;
                gsAlphaChanged = new GraphicsState();
                gsAlphaChanged.setAlpha(2, gs.getAlpha(2));
                gsAlphaChanged.setAlpha(1, gs.getAlpha(1));

                //and set fill color/ alpha for G2
                renderer.setGraphicsState(1, gs.getMaxAlpha(1), 1111314299);
                renderer.setGraphicsState(2, gs.getMaxAlpha(2), alpha);
        } else {
            //use copy as normal
            gsAlphaChanged = new GraphicsState(gs);
        }

        // The alpha mode is saved, replaced by alpha for this draw and put back afterwards.
        final int s = gsAlphaChanged.getAlphaMode();

        gsAlphaChanged.setAlphaMode(alpha);

        //move 0,0 to right position
        gsAlphaChanged.CTM = new float[][]{{iw, 0, 0}, {0, ih, 0}, {0, 0, 1}};

        gsAlphaChanged.x = originX;
        // When the origin is at or beyond the box's other y edge, the image is placed ih lower so
        // it still covers the box.
        if (originY < bboxY2) {
            gsAlphaChanged.y = originY;
        } else {
            gsAlphaChanged.y = originY - ih;
        }

        //flip image
        final int xScaling = Math.abs(bboxX2 - originX)/iw;
        // Integer ratios of box size to image size in units, e.g. a box 200 wide with iw 100 gives
        // 2.
        final int yScaling =  Math.abs(bboxY2 - originY)/ih;

        // Only gs's scale and translation entries are used: the origin is mapped through them, the
        // size is scaled by them, and the y scale is negated to flip the image.
        gsAlphaChanged.CTM[2][0] = gsAlphaChanged.x * CTM[0][0] + CTM[2][0];
        gsAlphaChanged.CTM[2][1] = gsAlphaChanged.y * CTM[1][1] + CTM[2][1];

        gsAlphaChanged.CTM[0][0] = gsAlphaChanged.CTM[0][0] * CTM[0][0];
        gsAlphaChanged.CTM[1][1] = -gsAlphaChanged.CTM[1][1] * CTM[1][1];

        gsAlphaChanged.CTM[0][0] = gsAlphaChanged.CTM[0][0] * xScaling;
        gsAlphaChanged.CTM[1][1] = gsAlphaChanged.CTM[1][1] * yScaling;

        // After the flip CTM[1][1] is negative for a positive gs scale, so subtracting it moves
        // the origin up by the image height, e.g. ih 50 with scales of 1 adds 50 to CTM[2][1].
        gsAlphaChanged.CTM[2][1] -= gsAlphaChanged.CTM[1][1];

/** now draw new image */
        if (renderer.isVectorOutput()) {

            // Vector output gets gs's clip on the drawing state and code -2; raster output gets
            // the translation copied into x and y and code -1.
            final Area currentPath = gs.getClippingShape();
            if (currentPath != null) {
                gsAlphaChanged.setClippingShape(currentPath);

            }

            renderer.drawImage(glyphCache.getPageIndex(), image, gsAlphaChanged, false, cs, -2);
        } else {

            gsAlphaChanged.x = gsAlphaChanged.CTM[2][0];
            gsAlphaChanged.y = gsAlphaChanged.CTM[2][1];

            renderer.drawImage(glyphCache.getPageIndex(), image, gsAlphaChanged, false, cs, -1);
        }

        //reset alpha value
        gsAlphaChanged.setAlphaMode(s);

        // Puts the renderer's two states back to gs's own alpha and alpha mode after the alpha set
        // above.
        if (isAlphaSet) {
            renderer.setGraphicsState(1, gs.getMaxAlpha(1), gs.getAlphaMode());	//reset color
            renderer.setGraphicsState(2, gs.getMaxAlpha(2), gs.getAlphaMode()); //reset fill and alpha
        }
    }

    /** The pixels per unit soft masks and the content they mask are drawn at (4, or 1 with org.jpedal.upscaleMasks false). */
    public static float maskScaling() {
        // Unset, or true in any letter case, gives 4; any other value, such as false or yes, gives
        // 1.
        final String upscale = System.getProperty("org.jpedal.upscaleMasks");

        final float imageScaling;
        if (upscale == null || "true".equalsIgnoreCase(upscale)) {
            imageScaling=4;
        } else {
            imageScaling=1;
        }
        return imageScaling;
    }

    /**
     * Renders the soft mask over the same box, scaling and pixel density as the image, with the
     * render-image flag false, so the two images line up before applySoftMask combines them.
     */
    private static BufferedImage applySmaskImage(final PdfObject SMask, final GraphicsState gs, final PdfObjectReader currentPdfFile, final RenderState glyphCache,
                                                 final int pageRotation, final float scaling, final int originX, final int originY, final int bboxX2, final int bboxY2, final float imageScaling, BufferedImage image) {

        final BufferedImage sMaskImage = ImageHelper.createMaskImage(SMask, originX, bboxX2, originY, bboxY2, currentPdfFile, glyphCache, pageRotation, scaling, false, imageScaling);

        return applySoftMask(gs, currentPdfFile, image, sMaskImage);
    }

    /**
     * Applies the soft mask of gs to image: sMaskImage, the mask's group drawn over the same area,
     * gives the alpha by its luminosity (over the backdrop BC) or by its own alpha, through the
     * transfer function TR.
     */
    public static BufferedImage applySoftMask(final GraphicsState gs, final PdfObjectReader currentPdfFile, BufferedImage image,
                                              final BufferedImage sMaskImage) {

        // The transfer function TR, if present, is read by reference and built once; the
        // luminosity path samples it into a 256-entry table while the alpha path evaluates it per
        // pixel.
        PdfFunction transfer=null;

        final BufferedImage sourceImage = image;

        final PdfObject TR = gs.softMask.getDictionary(9250);
        if (TR != null) {
            final FunctionObject function = new FunctionObject(TR.getObjectReference());
            currentPdfFile.readFunctionObject(function);
            transfer = ImageHelper.createFunction(function, currentPdfFile);
        }

        final int maskType = gs.softMask.getNameId(35);
        // Name ID -2139971891 takes the luminosity path through applyAlphaMask; any other mask
        // type uses the mask's own alpha.
        if (maskType == -2139971891) {
            int[] gray = null;
            final float[] matteColor = gs.softMask.getFloatArray(4627);

            if (transfer != null) {
                gray = new int[256];
                // Entry i is TR at i/255 scaled to 0..255 and truncated; outputs outside 0..1 are
                // not clamped.
                for (int i = 0; i < 256; i++) {
                    gray[i] = (int)(transfer.compute(new float[]{i / 255.0f})[0] * 255);
                }
            }

            // Apply the SMask with or without matte
            if (matteColor != null) {
                // The components from the soft mask's array 4627 are converted by getMaskColor
                // into packed RGB for the matte blend.
                image =applyAlphaMask(sourceImage, sMaskImage, gray, true, getMaskColor(gs, currentPdfFile, matteColor));
            } else {
                image =applyAlphaMask(sourceImage, sMaskImage, gray, false, 0);
            }

        } else {
            int alpha;

            BufferedImage maskImage = sMaskImage;
            image = sourceImage;
            // Without a mask image the source is returned unchanged; otherwise both images are
            // brought to INT_ARGB and, when pixel counts differ, the smaller one is stretched to
            // the larger's size, as in applyAlphaMask.
            if (maskImage != null) {
                if (maskImage.getType() != BufferedImage.TYPE_INT_ARGB) {
                    maskImage = ImageHelper.toArgb(maskImage);
                }

                if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
                    image = ImageHelper.toArgb(image);
                }

                int width = image.getWidth();
                int height = image.getHeight();

                int imgSize = width * height;

                int m_width = maskImage.getWidth();
                int m_height = maskImage.getHeight();
                int m_size = m_width * m_height;

                if (imgSize < m_size) {
                    image = resizeImage(image, m_width, m_height);
                } else if (m_size < imgSize) {
                    maskImage = resizeImage(maskImage, width, height);
                }

                int[] imgInt = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                int[] maskInt = ((DataBufferInt) maskImage.getRaster().getDataBuffer()).getData();

                int rgb, idx;
                for (int i = 0; i < imgInt.length; i++) {
                    rgb = maskInt[i];
                    idx = imgInt[i];
                    alpha = rgb >>> 24;

                    if (transfer != null) {
                        alpha = (int) (255 * (transfer.compute(new float[]{alpha / 255.0f})[0]));
                    }

                    // Multiplies image alpha by mask alpha and divides by 255 (0.003921569 is
                    // 1/255), e.g. 255 and 128 give 128; RGB is kept.
                    alpha = (int) ((idx >> 24 & 0xff) * alpha * 0.003921569F);

                    imgInt[i] = (alpha << 24) | (idx & 0x00FFFFFF);
                }

            }
        }
        // Releases the mask image's resources once it has been combined into the result.
        if(sMaskImage!=null){
            sMaskImage.flush();
        }

        return image;
    }

    /**
     * Converts the given components to packed RGB in the color space found through pdfResources
     * (key 23), its dictionary 1111442775 and that dictionary's array 2087749783; when any of
     * these is missing or the array is empty, a default GenericColorSpace is used.
     */
    public static int getMaskColor(final GraphicsState gs, final PdfObjectReader currentPdfFile, final float[] baseMaskColorComponents) {

        GenericColorSpace sp = new GenericColorSpace();
        final PdfObject res;
        final PdfObject pdfResources = gs.softMask.getDictionary(23);
        if (pdfResources != null && (res = pdfResources.getDictionary(1111442775)) != null) {

            currentPdfFile.readObject(res);

            final PdfArray resCS = res.getArray(2087749783);

            if (resCS != null && resCS.size() > 0) {
                sp = ColorSpaceFactory.createFromArray(currentPdfFile, resCS);
            }
        }
        sp.setColor(baseMaskColorComponents);

        return sp.getColor().getRGB();
    }

    /**
     * create image from shape and fill
     */
    public static BufferedImage renderMask(final PdfObject pdfObject, final int maxY, final int width,
                                           final int minY, final PdfObjectReader currentPdfFile, final int pageRotation, final float scaling) {

        //mask data
        final byte[] data = currentPdfFile.readStream(pdfObject, true, true, false, false, false, pdfObject.getCacheName(currentPdfFile.getObjectLoader()));

        // Decodes the mask's content stream into an ImageRenderer, then paints it into an INT_ARGB
        // image of width by height units at the scale computeScale picks, flipped so content y
        // grows upward; a stream that reads as null leaves the image blank.
        final ObjectStore current = currentPdfFile.getObjectStore();
        final ImageRenderer renderer = new ImageRenderer(0, false, 20, current);

        //ensure correct image parameters
        final PdfStreamDecoder decodeParameters = new PdfStreamDecoder(currentPdfFile);
        decodeParameters.setParameters(true, true, 3, 65, false);
        decodeParameters.setObjectValue(-8, current);

        //add in current rotation for unrotated mask
        decodeParameters.setRotation(pageRotation);
        decodeParameters.setScaling(scaling);

        decodeParameters.setRenderer(renderer);

        // A failure reading the resources is only logged, and the stream is still decoded without
        // them.
        try {

            final PdfObject colorSpaceObj = pdfObject.getDictionary(2004251818);

            if (colorSpaceObj != null) {
                decodeParameters.readResources(colorSpaceObj, false);
            }

        } catch (final Exception e) {

            LogWriter.writeLog("Exception: " + e.getMessage());

        }

        if (data != null) {
            decodeParameters.decodeStream(data, false, false);
        }

        float dpY=computeScale(width);
        // The height is maxY-minY when maxY is larger, else minY itself, e.g. maxY 300 and minY
        // 100 give 200.
        int max = minY;
        if(maxY>minY){
            max=maxY-minY;
        }

        //rescale
        final BufferedImage image = new BufferedImage((int) (width * dpY), (int) (max * dpY), BufferedImage.TYPE_INT_ARGB);

        final Graphics2D g2 = image.createGraphics();
        // Order matters: the translation by the scaled height is in pixels, then comes the flip,
        // then the scaling, so content y 0 lands on the bottom row, e.g. height 200 at scale 4
        // puts it at pixel 800.
        g2.translate(0, dpY * max);//move for y

        /**
         *  flip
         */
        g2.scale(1, -1);

        /**
         * scale image to screen size
         */
        g2.scale(dpY, dpY);

        // Replays everything decoded into the renderer onto the transformed graphics.
        renderer.paint(g2);		//tell renderer and draw what was decoded

        g2.dispose();
        return image;
    }

    /**
     * Starts at 4 pixels per unit and halves until width*scale is at most 4000, e.g. width 1500
     * gives 6000 and then 3000, so 2; widths up to 1000 keep 4.
     */
    private static float computeScale(final int width) {

        float scale=4;
        while((width*scale)>4000){
            scale=scale/2;
        }
        return scale;
    }
}
