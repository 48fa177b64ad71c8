/*
 * Converts one or more raster images into a minimal PDF, putting each image on its own page sized
 * to the image's pixel dimensions. Each public write resets the shared numbering state and writes
 * the header. For every page it then writes a page dictionary, a resources dictionary, a content
 * stream that paints the image, the image XObject and, for images with alpha, a grayscale soft
 * mask. registerObject hands out object numbers in write order and records each byte offset, and
 * later objects are referenced by arithmetic on objectCount, so the per-page write order must not
 * change. writeFooter then emits the Catalog and Pages into the reserved numbers 1 and 2, followed
 * by the cross-reference table and trailer built from the recorded offsets.
 */
package com.fenrevia.image.pdf;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageType;
import com.fenrevia.image.ImageWriter;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.convert.ImageConverter;
import com.fenrevia.image.encoder.format.FormatProvider;
import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import com.fenrevia.image.pdf.format.PdfFormatProvider;
import com.fenrevia.image.raster.BufferedFileWriter;
import com.fenrevia.image.raster.ByteSink;
import com.fenrevia.image.tiff.TiffDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes images into a PDF document, one image per page.
 */
public class PdfEncoder extends ConverterBase implements ImageWriter {

    /**
     * Byte offset of each object, where index i holds object number i + 1; entries 0 and 1 stay
     * placeholders for the Catalog and Pages until writeFooter fills them.
     */
    private final List<Integer> offsets = new ArrayList<>();
    /**
     * Object numbers of the page dictionaries in page order, listed as /Kids of the Pages object.
     */
    private final List<Integer> pageObjects = new ArrayList<>();
    /**
     * objectCount is the highest object number assigned so far in the current document; imageIndex
     * counts pages already written and names each page's image /Im0, /Im1 and so on, so a page's
     * resources and content stream agree on the name.
     */
    private int objectCount, imageIndex;
    private PdfFormatProvider encoderOptions;

    /**
     * Initializes a PdfEncoder with specified Encoding options
     * @param options encoder options, or null for the defaults
     */
    public PdfEncoder(final FormatProvider options){
        super();
        encoderOptions = new PdfFormatProvider();
        // A non-null options object must be a PdfFormatProvider, otherwise the cast throws
        // ClassCastException; null keeps the defaults created just above.
        if(options != null) {
            encoderOptions = (PdfFormatProvider) options;
        }
    }

    public PdfFormatProvider getEncoderOptions() {
        return encoderOptions;
    }

    public PdfEncoder(){
        super();
        encoderOptions = new PdfFormatProvider();
    }

    /**
     * Writes a single-page PDF to the file, restarting object numbering so an encoder can be
     * reused.
     */
    public void write(final BufferedImage img, final File output) throws IOException {
        if (img == null) {
            throw new NullPointerException("BufferedImage must not be null.");
        }

        optimiseImage(img);

        // Must run before writePage: it reserves objects 1 and 2, so the first page object becomes
        // number 3.
        resetDocumentState();

        final BufferedFileWriter sink = new BufferedFileWriter(output);
        // The header is 9 bytes long, so the first page object is recorded at offset 9.
        sink.writeBytes("%PDF-1.6\n".getBytes());
        writePage(img, sink);
        writeFooter(sink);
        sink.close();
    }

    /**
     * Write image into PDF document
     */
    public void write(final File input, final File output) throws Exception {
        if (!input.exists()) {
            throw new FileNotFoundException("Unable to find image file. " + input.getAbsolutePath());
        }

        // Only the first 140 bytes, or the whole file if it is shorter, are passed to
        // ImageTypeDetector.
        final byte[] bytes;
        try (final FileInputStream inputStream = new FileInputStream(input)) {
            bytes = new byte[Math.min(140, (int) input.length())];
            inputStream.read(bytes);
        }

        final ImageType imageType = ImageTypeDetector.detect(bytes);

        BufferedImage bi;
        if (imageType == ImageType.TIFF_IMAGE) {       //TIFF images may hold several pages, each written as its own page
            final RandomAccessFile raf = new RandomAccessFile(input, "r");
            try {
                final TiffDecoder decoder = new TiffDecoder();
                decoder.read(raf);

                // State is reset once for the whole TIFF so all its pages share one object
                // numbering and one Pages object.
                resetDocumentState();

                final BufferedFileWriter sink = new BufferedFileWriter(output);
                try {
                    sink.writeBytes("%PDF-1.6\n".getBytes());
                    // TIFF pages are numbered from 1 to getPageCount(); each decoded page becomes
                    // one PDF page in the same order, so a 3-page TIFF yields /Count 3.
                    for (int i = 1; i <= decoder.getPageCount(); i++) {
                        bi = decoder.read(i);
                        optimiseImage(bi);

                        writePage(bi, sink);
                    }
                    writeFooter(sink);
                } finally {
                    sink.close();
                }
            } finally {
                raf.close();
            }
        } else{
            bi = JDeli.read(input);        //standard image types
            optimiseImage(bi);

            // The single-image overload resets the state and writes header, page and footer
            // itself.
            write(bi, output);      //call write which will take a bufferedImage
        }
    }

    //reset any global variables which may have been modified by previous writes
    private void resetDocumentState(){
        offsets.clear();
        pageObjects.clear();
        objectCount = imageIndex = 0;

        // Reserves numbers 1 and 2 with offset 0 for the Catalog and Pages, which writeFooter
        // writes last and whose offsets it then fills in; afterwards objectCount is 2.
        for(int i=0; i < 2; i++){
            registerObject(0);
        }
    }

    //write a page to the file
    private void writePage(final BufferedImage bi, final ByteSink sink) throws IOException {

        // These calls must keep this order because each registers the next number and the earlier
        // dictionaries refer ahead: for page object N, resources are N+1, content N+2, image N+3
        // and an optional soft mask N+4.
        writePageObject(sink, bi.getWidth(), bi.getHeight());
        writeResources(sink);
        writeContent(sink, bi);
        writeImageObject(sink, bi);

        // Incremented only after the image is written, so this page's resources, content and image
        // all used the same /Im name.
        imageIndex++;
    }

    //write page information into object
    private void writePageObject(final ByteSink sink, final int width, final int height) throws IOException {
        registerObject(sink.size());
        pageObjects.add(objectCount);
        // Resources and content are not written yet; they take the next two numbers because
        // writeResources and writeContent run right after this.
        final int refResources = objectCount + 1;
        final int refContent = objectCount + 2;
        // MediaBox uses pixel counts as PDF units, so a 640x480 image gives a 640 by 480 point
        // page; Parent is always object 2, the Pages object written in the footer.
        sink.writeBytes((objectHeader(objectCount) + '\n' +
                "<</Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + ' ' + height + "] /Rotate 0 " +
                "/Resources " + reference(refResources) + " /Contents " + reference(refContent) + ">>\n" +
                "endobj\n").getBytes());
    }

    //write resources object
    private void writeResources(final ByteSink sink) throws IOException {
        registerObject(sink.size());
        // objectCount is now the resources number N+1, so N+3 is the image object that
        // writeImageObject registers after the content stream.
        final int refX = objectCount + 2;
        sink.writeBytes((objectHeader(objectCount) + '\n' + "<</XObject <</Im" + imageIndex + ' ' + reference(refX) + ">> >>" + "endobj\n").getBytes());
    }

    //generate the part of the object which will draw our image to page
    private void writeContent(final ByteSink sink, final BufferedImage bi) throws IOException {

        registerObject(sink.size());
        // The cm operator scales the unit square to the page size before Do paints the image, so
        // the image fills the page; for 640x480 and Im0 the stream is q, 640 0 0 480 0 0 cm, /Im0
        // Do and Q on separate lines, 31 bytes.
        byte[] bytes = ("q\n" + bi.getWidth() + " 0 0 " + bi.getHeight() + " 0 0 cm\n/Im" + imageIndex + " Do\nQ\n").getBytes();

        // /Length counts only the operator bytes; the newline after stream and the one before
        // endstream are not part of it.
        sink.writeBytes((objectHeader(objectCount) + '\n' + "<</Length " + bytes.length + ">>\n").getBytes());
        sink.writeBytes("stream\n".getBytes());
        sink.writeBytes(bytes);
        sink.writeBytes("\nendstream\n".getBytes());
        sink.writeBytes("endobj\n".getBytes());
    }

    //write the image into the PDF as a new object
    private void writeImageObject(final ByteSink sink, BufferedImage bi) throws IOException {
        registerObject(sink.size());

        final StringBuilder sb = new StringBuilder();
        sb.append(objectHeader(objectCount)).append('\n');
        sb.append("<< /Type /XObject /Subtype /Image /Name /X");
        sb.append(" /Width ").append(bi.getWidth());
        sb.append(" /Height ").append(bi.getHeight());

        byte[] alphaBytes = null;
        final byte[] bytes;
        // Only the two ARGB branches fill alphaBytes, which later makes a soft mask object follow
        // the image.
        switch(bi.getType()){
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                //premultiplied colours are converted to straight colours, then handled as ARGB
                bi = ImageConverter.toArgb(bi);
            // Converted premultiplied images also reach this branch by fall-through and are then
            // read as int pixels.
            case BufferedImage.TYPE_INT_ARGB:
                //alpha values are collected separately for the soft mask
                alphaBytes = new byte[bi.getWidth() * bi.getHeight()];
                bytes = writeIntAlphaData(bi, alphaBytes, sb);
                break;

            case BufferedImage.TYPE_4BYTE_ABGR:
                //alpha values are collected separately for the soft mask
                alphaBytes = new byte[bi.getWidth() * bi.getHeight()];
                bytes = writeAlphaRgbData(bi, alphaBytes, sb);
                break;

            case BufferedImage.TYPE_BYTE_GRAY:
                bytes = writeGray8Data(bi, sb);
                break;

            case BufferedImage.TYPE_BYTE_BINARY:
                bytes = writeGrayData(bi, sb);
                break;

            default:
                bytes = writeRgbData(bi, sb);
                break;
        }

        // The dictionary is written only after the helper has appended /Length and the colour
        // space, since the length is known only once the data is deflated.
        sink.writeBytes(sb.toString().getBytes());
        sink.writeBytes("stream\n".getBytes());
        sink.writeBytes(bytes);
        sink.writeBytes("\nendstream\n".getBytes());
        sink.writeBytes("endobj\n".getBytes());
        // The soft mask is registered right after the image, so it receives the number objectCount
        // + 1 that the ARGB helpers put into /SMask.
        if (alphaBytes != null) {
            writeSoftMask(sink, bi, ImageTypeDetector.deflate(alphaBytes, 9));
        }
    }

    /**
     * Used for every type not matched above: toPixelBytes gives 8-bit RGB triples, which are
     * deflated and declared as DeviceRGB.
     */
    private static byte[] writeRgbData(final BufferedImage bi, final StringBuilder sb) throws IOException {
        final byte[] bytes = toPixelBytes(bi);
        final byte[] newBytes = ImageTypeDetector.deflate(bytes, 9);

        sb.append(" /Length ").append(newBytes.length);
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return newBytes;
    }

    //write ARGB data
    private byte[] writeAlphaRgbData(final BufferedImage bi, final byte[] alphaBytes, final StringBuilder sb) throws IOException {
        int rgbCount = 0;
        int count = 0;
        int index = 0;
        final byte[] rgbBytes = new byte[bi.getWidth() * bi.getHeight() * 3];
        final byte[] data = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();

        final int size = (bi.getWidth() * bi.getHeight());
        for (int i = 0; i < size; i++) {
            // TYPE_4BYTE_ABGR stores each pixel as A, B, G, R bytes, so alpha comes from offset 0
            // and red, green, blue from offsets 3, 2, 1; bytes 80 10 20 30 give mask 80 and RGB 30
            // 20 10.
            alphaBytes[rgbCount++] = data[index];

            rgbBytes[count++] = data[index + 3];
            rgbBytes[count++] = data[index + 2];
            rgbBytes[count++] = data[index + 1];

            index += 4;
        }

        final byte[] newBytes = ImageTypeDetector.deflate(rgbBytes, 9);

        sb.append(" /Length ").append(newBytes.length);
        // objectCount is this image's own number here, so + 1 points at the soft mask written
        // next.
        sb.append(" /SMask ").append(reference(objectCount + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return newBytes;
    }

    //write ARGB data
    private byte[] writeIntAlphaData(final BufferedImage bi, final byte[] alphaBytes, final StringBuilder sb) throws IOException {
        int rgbCount = 0;
        int count = 0;
        final byte[] rgbBytes = new byte[bi.getWidth() * bi.getHeight() * 3];
        final int[] data = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        final int size = (bi.getWidth() * bi.getHeight());
        for (int i = 0; i < size; i++) {
            // A packed ARGB int splits into A, R, G, B, so 0x80102030 gives alpha 0x80 and RGB 10
            // 20 30.
            final byte[] bytes = intToBytes(data[i]);
            alphaBytes[rgbCount++] = bytes[0];

            rgbBytes[count++] = bytes[1];
            rgbBytes[count++] = bytes[2];
            rgbBytes[count++] = bytes[3];
        }

        final byte[] newBytes = ImageTypeDetector.deflate(rgbBytes, 9);

        sb.append(" /Length ").append(newBytes.length);
        sb.append(" /SMask ").append(reference(objectCount + 1));
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return newBytes;
    }

    /**
     * Used for TYPE_BYTE_BINARY: the packed sample bytes are kept as they are and declared with
     * the colour model's bits per pixel, for example 1 for a two-colour image.
     */
    private static byte[] writeGrayData(final BufferedImage bi, final StringBuilder sb) throws IOException {
        final byte[] bytes = toPixelBytes(bi);
        final byte[] newBytes = ImageTypeDetector.deflate(bytes, 9);

        sb.append(" /Length ").append(newBytes.length);
        sb.append(" /BitsPerComponent ").append(bi.getColorModel().getPixelSize());
        // the samples are indices into the image's palette
        final IndexColorModel palette = (IndexColorModel) bi.getColorModel();
        // The Indexed colour space takes the highest palette index and a hex string of RGB
        // triples, so a black and white palette gives 1 <000000FFFFFF>.
        sb.append(" /Filter /FlateDecode /ColorSpace [/Indexed /DeviceRGB ").append(palette.getMapSize() - 1).append(" <");
        for (int i = 0; i < palette.getMapSize(); i++) {
            // Masking with 0xFFFFFF drops the alpha byte so every entry is exactly six hex digits.
            sb.append(String.format("%06X", palette.getRGB(i) & 0xFFFFFF));
        }
        sb.append(">] >>\n");
        return newBytes;
    }

    /**
     * TYPE_BYTE_GRAY samples are already one byte per pixel, so they are deflated directly and
     * declared as DeviceGray.
     */
    private static byte[] writeGray8Data(final BufferedImage bi, final StringBuilder sb) throws IOException {
        final byte[] bytes = toPixelBytes(bi);
        final byte[] newBytes = ImageTypeDetector.deflate(bytes, 9);

        sb.append(" /Length ").append(newBytes.length);
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
        return newBytes;
    }

    //write out greyscale soft mask (transparency) data
    private void writeSoftMask(final ByteSink sink, final BufferedImage bi, final byte[] newBytes) throws IOException {
        // The mask repeats the image's width and height; its one-byte alpha samples serve as gray
        // levels, 0 fully transparent and 255 opaque.
        registerObject(sink.size());
        sink.writeBytes((objectHeader(objectCount) + '\n' + "<< /Type /XObject /Subtype /Image /Name /X" +
                " /Width " + bi.getWidth() + " /Height " + bi.getHeight() + " /Length " + newBytes.length +
                " /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n").getBytes());
        sink.writeBytes("stream\n".getBytes());
        sink.writeBytes(newBytes);
        sink.writeBytes("\nendstream\n".getBytes());
        sink.writeBytes("endobj\n".getBytes());
    }

    /**
     * Every object passes through here, so object number k always has its offset at index k - 1,
     * which the xref table relies on.
     */
    private void registerObject(int offset){
        objectCount++;
        offsets.add(offset);
    }

    private static String reference(int refX) {
        return refX + " 0 R";
    }


    private static String objectHeader(int objectCount) {
        return objectCount + " 0 obj";
    }


    /**
     * Returns packed 8-bit RGB triples for colour types, or the raster's own sample bytes for gray
     * and binary images.
     */
    private static byte[] toPixelBytes(final BufferedImage bi)  {
        final byte[] bytes;
        switch (bi.getType()) {
            case BufferedImage.TYPE_INT_BGR:
                bytes = intToBgrBytes(bi);
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                bytes = bgrToRgbBytes(bi);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
                // The raster's backing array is returned as-is rather than copied.
                bytes = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_INT_RGB:
                bytes = intToRgbBytes(bi);
                break;
            default:
                bytes = drawToRgbBytes(bi);
                break;
        }
        return bytes;
    }

    /**
     * Any other pixel layout is drawn by Java2D onto a new TYPE_INT_RGB image and then unpacked,
     * so alpha is not kept.
     */
    private static byte[] drawToRgbBytes(final BufferedImage bi) {
        int count = 0;
        final byte[] bytes = new byte[bi.getWidth() * bi.getHeight() * 3];

        final BufferedImage intImg = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
        intImg.createGraphics().drawImage(bi, 0, 0, null);
        final int[] data = ((DataBufferInt) intImg.getRaster().getDataBuffer()).getData();

        final int size = (bi.getWidth() * bi.getHeight());
        for (int i = 0; i < size; i++) {
            final byte[] vals = intToBytes(data[i]);
            bytes[count++] = vals[1];
            bytes[count++] = vals[2];
            bytes[count++] = vals[3];
        }
        return bytes;
    }

    /**
     * TYPE_3BYTE_BGR stores B, G, R per pixel, so each triple is reversed into R, G, B.
     */
    private static byte[] bgrToRgbBytes(final BufferedImage bi) {
        final int height = bi.getHeight();
        final int width = bi.getWidth();
        int count = 0;
        int i = 0;
        final byte[] bytes = new byte[height * width * 3];

        final byte[] data = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bytes[count++] = data[i+2];
                bytes[count++] = data[i+1];
                bytes[count++] = data[i];
                i += 3;
            }
        }
        return bytes;
    }

    /**
     * TYPE_INT_BGR packs pixels as 0x00BBGGRR with red in the low byte, so 0x00302010 becomes R
     * 10, G 20, B 30.
     */
    private static byte[] intToBgrBytes(final BufferedImage bi) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();
        int count = 0;
        int index = 0;

        final byte[] bytes = new byte[height * width * 3];
        final int[] data = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final byte[] vals = intToBytes(data[index]);
                bytes[count++] = vals[3];
                bytes[count++] = vals[2];
                bytes[count++] = vals[1];
                index++;
            }
        }
        return bytes;
    }

    private static byte[] intToRgbBytes(final BufferedImage bi) {
        final int size = bi.getHeight() * bi.getWidth();
        int count = 0;
        int index = 0;

        final byte[] bytes = new byte[size * 3];
        final int[] data = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < size; i++) {
            final byte[] vals = intToBytes(data[index]);
            bytes[count++] = vals[1];
            bytes[count++] = vals[2];
            bytes[count++] = vals[3];
            index++;
        }
        return bytes;
    }

    /**
     * Big-endian split: index 0 is the top byte, which is alpha in ARGB ints and unused in RGB
     * ones.
     */
    private static byte[] intToBytes(final int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }


    /**
     * Writes the PDF footer out.
     */
    private void writeFooter(final ByteSink sink) throws IOException {

        // Catalog and Pages are written last so /Kids can list every page. Their real offsets
        // replace the placeholders set in resetDocumentState.
        offsets.set(0, sink.size());
        final StringBuilder sb = new StringBuilder();
        sb.append(objectHeader(1));
        sb.append("\n<</Type /Catalog /Pages 2 0 R>>\n");
        sb.append("endobj\n");
        sink.writeBytes(sb.toString().getBytes());

        offsets.set(1, sink.size());
        sb.setLength(0);
        sb.append(objectHeader(2));
        sb.append("\n<</Type /Pages /Kids [ ");

        // Every page registered by writePageObject is listed in page order.
        for (final Integer pageObject : pageObjects) {
            sb.append(reference(pageObject)).append(' ');
        }

        sb.append("] /Count ").append(pageObjects.size());
        sb.append(">>\n");
        sb.append("endobj\n");

        sink.writeBytes(sb.toString().getBytes());

        // Offset of the xref keyword, written after startxref so a reader can find the table.
        final int xref = sink.size();


        sb.setLength(0);
        sb.append("xref\n");
        // The table covers object 0 plus every registered object; one RGB page gives objects 0 to
        // 6 and a count of 7.
        sb.append("0 ").append(offsets.size() + 1);
        // Object 0 heads the free list with generation 65535.
        sb.append("\n0000000000 65535 f \n");

        for (final int offset : offsets) {
            // Each entry is exactly 20 bytes: a ten-digit offset, space, five-digit generation,
            // space, n and a space-newline ending.
            sb.append(padOffset(offset)).append(" 00000 n \n");
        }
        sb.append("trailer <</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>");
        sb.append("\nstartxref\n").append(xref).append("\n%%EOF");
        sink.writeBytes(sb.toString().getBytes());
    }

    /**
     * Left-pads with zeros to ten digits, so 1234 becomes 0000001234; a ten-digit value comes back
     * unchanged.
     */
    private static String padOffset(int offset) {
        final String str = String.valueOf(offset);
        final int len = str.length();
        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < 10 - len; i++) {
            stringBuilder.append('0');
        }
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    /**
     * Same sequence as the File overload, but the PDF bytes go to the caller's stream.
     */
    @Override
    public void write(BufferedImage img, OutputStream outputStream) throws IOException {
        if (img == null) {
            throw new NullPointerException("BufferedImage must not be null.");
        }

        optimiseImage(img);

        resetDocumentState();

        final BufferedFileWriter sink = new BufferedFileWriter(outputStream);
        sink.writeBytes("%PDF-1.6\n".getBytes());
        writePage(img, sink);
        writeFooter(sink);
        sink.close();
    }
}
