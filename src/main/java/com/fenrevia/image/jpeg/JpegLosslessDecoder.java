/*
 * Decodes a lossless JPEG stream, read from a byte array or a file, into a gray or RGB
 * BufferedImage. Each public entry point sets the shared reader, then decodeImage creates fresh
 * header objects and calls decodeScans. decodeScans walks the markers, validates the frame and
 * scan headers, and loops over restart intervals; for each pixel, decodeMcu predicts a value from
 * neighbours and adds Huffman-coded differences. The column and row cursor, the sample planes and
 * the bit-buffer marker state are instance fields shared by the predictors, the decoders and the
 * store methods, so one instance can't decode two images at once. The planes are then packed into
 * an image whose type is chosen by component count and precision.
 */
package com.fenrevia.image.jpeg;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageDecoder;
import com.fenrevia.image.jpeg.header.ComponentInfo;
import com.fenrevia.image.jpeg.header.FrameHeader;
import com.fenrevia.image.jpeg.header.HuffmanTable;
import com.fenrevia.image.jpeg.header.QuantTable;
import com.fenrevia.image.jpeg.header.ScanHeader;
import com.fenrevia.image.raster.BigEndianFileReader;
import com.fenrevia.image.raster.ByteArrayReader;
import com.fenrevia.image.raster.ByteSource;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * decode an image in  jpegless format into a BufferedImage
 */
public final class JpegLosslessDecoder extends ConverterBase implements ImageDecoder {

  /**
   * Set by each public entry point before decodeImage runs; every marker, header and entropy byte
   * is read through it.
   */
  private ByteSource reader;
  private FrameHeader frameHeader;
  private HuffmanTable huffmanTables;
  private QuantTable quantTables;
  private ScanHeader scanHeader;

  /**
   * Filled in place by HuffmanTable.readDefinitions on each DHT marker. The first index is a table
   * id (0 to 3, enforced by checkComponents) and the second picks the DC (0) or AC (1) lookup used
   * by setupComponents. Each entry is read by decodeHuffman: the low byte is the symbol, entry >>
   * 8 is the code length, and a set sign bit means a second lookup is needed.
   */
  private final int[][][] huffTables = new int[4][2][12800];
  private final int block[] = new int[64];
  /**
   * Per scan component, vertical times horizontal sampling, which is how many differences are
   * decoded per MCU. Its length of 10 also caps componentCount.
   */
  private final int mcuBlocks[] = new int[10];
  private final int[][] acTables = new int[10][];
  private final int[][] dcTables = new int[10][];
  private final int[][] quantTable = new int[10][];

  /**
   * Set true at the start of each restart interval so that decodeGray resets its prediction to the
   * midpoint instead of using neighbours.
   */
  private boolean firstPixel;

  /**
   * marker holds the byte that followed a 0xFF in the entropy data. markerPending becomes 9 when
   * that byte is nonzero (0xFF00 is stuffing) and is compared with bitCount, so the marker is
   * reported only once the bits before it are used up.
   */
  private int marker;
  private int markerPending;
  private int componentCount;
  private int restartInterval;
  private int predictor;
  private int width;
  private int height;
  /**
   * 0xff for 8-bit precision, otherwise 0xffff; only storeGray applies it.
   */
  private int sampleMask;

  /**
   * Cursor of the next sample to store: the predictors read neighbours relative to it, and
   * storeGray/storeColor advance it in raster order.
   */
  private int column;
  private int row;

  /**
   * One int per pixel (width * height). firstPlane is always allocated; the other two only when
   * there are three components.
   */
  private int[] firstPlane;
  private int[] secondPlane;
  private int[] thirdPlane;

  @Override
  public final BufferedImage read(byte[] bytes) throws IOException {
    reader = new ByteArrayReader(bytes);
    // The decoded image, or null, is passed to optimiseImage, which returns it after possibly
    // drawing lines and text over it.
    return optimiseImage(decodeImage());
  }

  @Override
  public final BufferedImage read(File file) throws IOException {
    reader = new BigEndianFileReader(file);
    final BufferedImage img;
    try {
      img = decodeImage();
    } finally {
      // Closing in finally releases the file even when decoding throws; optimiseImage runs only
      // after a successful decode.
      reader.close();
    }

    return optimiseImage(img);
  }

  private BufferedImage decodeImage() throws IOException {

    // Header and table objects are recreated on every call so that a second read does not reuse
    // headers from a previous image.
    frameHeader = new FrameHeader();
    scanHeader = new ScanHeader();
    quantTables = new QuantTable();
    huffmanTables = new HuffmanTable();

    final int[][] data = decodeScans();

    final int w = frameHeader.width;
    final int h = frameHeader.height;

    // One component with precision 8, 12 or 16 gives a gray image, and three components give RGB.
    // Any other combination, such as one component at precision 10, falls through and returns
    // null.
    if (componentCount == 1) {
      switch (frameHeader.precision) {
        case 8:
          return createImage8(data, w, h);
        case 12:
          return createImage12(data, w, h);
        case 16:
          return createImage16(data, w, h);
      }
    }
    
    if(componentCount==3){
      return createRgbImage(data,w,h);
    }
    
    return null;
  }

  private static BufferedImage createImage16(final int[][] data, final int w, final int h) {
    final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
    final DataBufferUShort bb = (DataBufferUShort) img.getRaster().getDataBuffer();
    final short[] shrtes = bb.getData();

    for (int i = 0; i < shrtes.length; i++) {
      // The cast keeps the low 16 bits, so a sample of 40000 lands as the unsigned value 40000 in
      // the USHORT buffer.
      shrtes[i] = (short) data[0][i];
    }

    return img;
  }

  private static BufferedImage createImage12(final int[][] data, final int w, final int h) {
    final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
    final DataBufferUShort bb = (DataBufferUShort) img.getRaster().getDataBuffer();
    final short[] shrtes = bb.getData();

    for (int i = 0; i < shrtes.length; i++) {
      // Shifting left by 4 spreads the 12-bit range over 16 bits; for example, 4095 becomes 65520.
      shrtes[i] = (short) (data[0][i] << 4);
    }

    return img;
  }

  private static BufferedImage createImage8(final int[][] data, final int w, final int h) {
    final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    final DataBufferByte bb = (DataBufferByte) img.getRaster().getDataBuffer();
    final byte[] bytes = bb.getData();

    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) data[0][i];
    }

    return img;
  }
  
    private static BufferedImage createRgbImage(final int[][] data, final int w, final int h) {
    final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    final DataBufferInt bb = (DataBufferInt) img.getRaster().getDataBuffer();
    final int[] ints = bb.getData();
    
    for (int i = 0; i < ints.length; i++) {
      // Packs the planes as 0xRRGGBB. Each plane fits its 8 bits only if its samples are below
      // 256, because storeColor does not mask them.
      ints[i] = data[0][i] << 16 | data[1][i] << 8 | data[2][i];
    }
    
    return img;
  }

  private int[][] decodeScans() throws IOException {

    // Current prediction per component; these starting values are overwritten by the Arrays.fill
    // at the top of each interval.
    int[] prevDC = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    int segment;
    column = 0;
    row = 0;

    segment = reader.readUnsignedShort();

    //SOI
    if (segment != 0xFFD8) {
      throw new IOException("Not a JPEG file");
    }

    //process markers until a Start Of Frame (0xFFC0-0xFFCF, except DHT 0xFFC4)
    segment = reader.readUnsignedShort();
    // (segment >> 4) != 0x0ffc keeps looping outside 0xFFC0-0xFFCF. DHT (0xFFC4) lies inside that
    // range but is a table, so it is processed. Other codes such as 0xFFC9 end the loop and are
    // rejected by the range check below.
    while ((segment >> 4) != 0x0ffc || segment == 0xFFC4) {
      processMarker(segment);
      segment = reader.readUnsignedShort();
    }

    //check the Start Of Frame is in supported format (SOF0-SOF7)
    if (segment < 0xFFC0 || segment > 0xFFC7) {
      throw new IOException("Arithmetic Decoding is not supported yet");
    }

    //read rest of header information
    frameHeader.readFrom(reader);

    // Tables and settings may also appear between the frame header and the start of scan, so
    // markers are processed until SOS.
    int solution = reader.readUnsignedShort();

    //SOS
    while (solution != 0xFFDA) {
      processMarker(solution);
      solution = reader.readUnsignedShort();
    }

    final int precision = frameHeader.precision;

    sampleMask = (precision==8) ? 0xff : 0xffff;

    scanHeader.readFrom(reader);

    readFrameInfo();

    // The product is computed as a long so that sizes like 50000 x 50000 (2.5e9) are rejected
    // instead of overflowing the plane allocation.
    if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE) {
      throw new IOException("Invalid image dimensions");
    }

    // Counts 4 to 10 pass this check, but decodeMcu returns -1 for them, so decodeImage ends up
    // returning null.
    if (componentCount < 1 || componentCount == 2 || componentCount > mcuBlocks.length) {
      throw new IOException("Invalid number of components");
    }

    // The indexes must be validated before setupComponents uses them to pick tables.
    checkComponents();
    setupComponents();

    final int[][] data = new int[componentCount][];
    firstPlane = new int[width * height];
    data[0] = firstPlane;

    //read the data
    if (componentCount != 1) {
      secondPlane = new int[width * height];
      data[1] = secondPlane;
      thirdPlane = new int[width * height];
      data[2] = thirdPlane;
    }

    // Runs once per restart interval and repeats while the code that ended the interval is an
    // RST0-RST7 marker.
    do {

      final int[] hold = {0};
      final int[] bitCount = {0};

      // The prediction restarts at the midpoint of the sample range; for precision 8 that is 1 <<
      // 7 = 128.
      Arrays.fill(prevDC, 1 << (precision - 1));

      // Without restarts, MCUs are decoded until one returns a marker or nonzero code, or until
      // the cursor has passed the last pixel.
      if (restartInterval == 0) {

        solution = decodeMcu(prevDC, hold, bitCount);

        while (solution == 0) {
          if (column >= width || row >= height) {
            break;
          }

          storeSample(prevDC);

          solution = decodeMcu(prevDC, hold, bitCount);
        }

        break;

      } else {

        // Decodes exactly restartInterval MCUs, marking only the first so that decodeGray resets
        // its prediction.
        for (int i = 0; i < restartInterval; i++) {
          firstPixel = i == 0;
          solution = decodeMcu(prevDC, hold, bitCount);
          storeSample(prevDC);

          if (solution != 0) {
            break;
          }
        }

        if (solution == 0) {
          // The marker that ends the interval is either one already met inside the entropy data
          // (markerPending) or the next two bytes of the stream.
          solution = (markerPending != 0) ? 0xff00 | marker : reader.readUnsignedShort();
          markerPending = 0;
        }

      }
    }

    //RST0-RST7
    while (solution >= 0xFFD0 && solution <= 0xFFD7);

    //DNL
    if (solution == 0xFFDC) {
      // The DNL segment's value is read with the same length check as DRI and then discarded.
      readRestartInterval();

      reader.readUnsignedShort();
    }

    return data;
  }

  private void readFrameInfo() {

    componentCount = scanHeader.componentCount;
    // In lossless mode, the scan header's spectral-start field selects the predictor (1 to 7);
    // decodeGray and initPredictors use predictLeft for any other value.
    predictor = scanHeader.spectralStart;

    width = frameHeader.width;
    height = frameHeader.height;
  }

  private void checkComponents() throws IOException {

    final ComponentInfo[] frameComponents = frameHeader.getComponents();
    final org.jpedal.a.e[] scanComponents = scanHeader.scanComponents;
    final int[][] tables = quantTables.tables;

    if (frameComponents == null || scanComponents == null || tables == null || scanComponents.length < componentCount) {
      throw new IOException("Invalid component definition");
    }

    // Each scan component's indexes are checked against the arrays they later index in
    // setupComponents, so bad input raises IOException instead of ArrayIndexOutOfBoundsException.
    for (int i = 0; i < componentCount; i++) {
      final int id = scanComponents[i].m;
      if (id < 0 || id >= frameComponents.length || frameComponents[id] == null) {
        throw new IOException("Invalid component definition");
      }
      final int q = frameComponents[id].quantTableId;
      if (q < 0 || q >= tables.length) {
        throw new IOException("Invalid component definition");
      }
      final int dc = scanComponents[i].l;
      final int ac = scanComponents[i].k;
      if (dc < 0 || dc >= huffTables.length || ac < 0 || ac >= huffTables.length) {
        throw new IOException("Invalid component definition");
      }
    }
  }

  private void setupComponents() {

    final ComponentInfo[] scanComponents0 = frameHeader.getComponents();      //Components in frame
    final org.jpedal.a.e[] scanComponents1 = scanHeader.scanComponents; //Components in scan

    //get the table needed to scan components
    final int[][] quantTables0 = quantTables.tables;

    for (int i = 0; i < componentCount; i++) {
      // Slot i of quantTable, mcuBlocks, dcTables and acTables follows scan order, not frame
      // order.
      final int id = scanComponents1[i].m;

      quantTable[i] = quantTables0[scanComponents0[id].quantTableId];
      mcuBlocks[i] = scanComponents0[id].verticalSampling * scanComponents0[id].horizontalSampling;
      dcTables[i] = huffTables[scanComponents1[i].l][0];
      acTables[i] = huffTables[scanComponents1[i].k][1];
    }
  }

  private void processMarker(final int marker) throws IOException {

    switch (marker) {

      case 0xFFC4: //DHT
        // Fills huffTables in place, so a later DHT for the same id overwrites the earlier table.
        huffmanTables.readDefinitions(reader, huffTables);
        break;

      case 0xFFCC: //DAC
        throw new IOException("Arithmetic Decoding is not supported yet");

      case 0xFFDD: //DRI
        restartInterval = readRestartInterval();
        break;

      case 0xFFDB: //DQT
        // zigzag is passed along to reorder the quantisation values as they are read.
        quantTables.readFrom(reader, zigzag);
        break;

      case 0xFFFE: //COM
        skipComment();
        break;

      default:

        //APP0-APP15
        if ((marker >= 0xFFE0) && (marker <= 0xFFEF)) {
          skipAppSegment();

        } else if (marker >> 8 != 0xff) {
          throw new IOException("Invalid Marker Found");
        }
    }
  }

  /**
   * Returns 0 when an MCU was decoded, a value of 0xFF00 or more when a marker was reached, and -1
   * for a component count it can't decode.
   */
  private int decodeMcu(final int[] prevDC, final int[] hold, final int[] bitCount) throws IOException {

    switch (componentCount) {

      case 1:
        //jpegless is using up to 16 bits per component in the sample
        return decodeGray(prevDC, hold, bitCount);

      case 3:
        //jpegless up to 16 bits per component on the sample
        return decodeColor(prevDC, hold, bitCount);

      default:
        break;
    }

    return -1;
  }

  private int decodeGray(final int[] prevDC, final int[] hold, final int[] bitCount) throws IOException {

    if (firstPixel) {
      firstPixel = false;
      // The first sample of an interval is predicted as the midpoint of the sample range.
      prevDC[0] = 1 << (frameHeader.precision - 1);

    } else {

      switch (predictor) {

        case 1:
          prevDC[0] = predictLeft(firstPlane);
          break;

        case 2:
          prevDC[0] = predictUp(firstPlane);
          break;

        case 3:
          prevDC[0] = predictUpperLeft(firstPlane);
          break;

        case 4:
          // Example: left 100, up 120 and upper-left 110 give 100 + 120 - 110 = 110.
          prevDC[0] = predictLeft(firstPlane) + predictUp(firstPlane) - predictUpperLeft(firstPlane);
          break;

        case 5:
          // Example with the same neighbours: 100 + ((120 - 110) >> 1) = 105.
          prevDC[0] = predictLeft(firstPlane) + ((predictUp(firstPlane) - predictUpperLeft(firstPlane)) >> 1);
          break;

        case 6:
          prevDC[0] = predictUp(firstPlane) + ((predictLeft(firstPlane) - predictUpperLeft(firstPlane)) >> 1);
          break;

        case 7:
          // Adding as a long keeps the sum of two large samples from overflowing before it is
          // halved.
          prevDC[0] = (int) (((long) predictLeft(firstPlane) + predictUp(firstPlane)) / 2);
          break;

        default:
          prevDC[0] = predictLeft(firstPlane);
          break;
      }
    }

    int solution;
    int index;
    for (int i = 0; i < mcuBlocks[0]; i++) {

      solution = decodeHuffman(dcTables[0], hold, bitCount);
      // Results of 0xFF00 or more are markers, not symbols.
      if (solution >= 0xff00) {
        return solution;
      }

      index = decodeDifference(prevDC, solution, hold, bitCount);

      //RST0-RST7
      solution = index >> 8;
      if (solution >= 0xFFD0 && solution <= 0xFFD7) {
        return solution;
      }

      // Each decoded difference is added to the prediction, and the sum is the sample that
      // storeSample writes.
      prevDC[0] += index;
    }

    return 0;
  }

  private int decodeColor(final int[] prevDC, final int[] hold, final int[] bitCount) throws IOException {

    // Colour predictions come from each plane's neighbours; firstPixel is not consulted here.
    initPredictors(prevDC);

    for (int i = 0; i < componentCount; i++) {

      final int[] quant = quantTable[i];
      final int[] acTab = acTables[i];
      final int[] dcTab = dcTables[i];

      for (int k = 0; k < mcuBlocks[i]; k++) {

        int j;
        for (j = 0; j < block.length; j++) {
          block[j] = 0;
        }

        int solution;
        solution = decodeHuffman(dcTab, hold, bitCount);
        if (solution >= 0xff00) {
          return solution;
        }
        // prevDC[i] accumulates the DC difference, and storeColor later writes it as the pixel
        // value for plane i.
        prevDC[i] += decodeDifference(bitCount, solution, hold, bitCount);
        block[0] = prevDC[i];
        block[0] *= quant[0];

        for (j = 1; j < 64; j++) {

          solution = decodeHuffman(acTab, hold, bitCount);
          if (solution >= 0xff00) {
            return solution;
          }

          //get zeroes count
          int zeros = solution >> 4;
          j += zeros;
          //break if zeroes 0
          if ((solution & 0x0F) == 0) {
            if (zeros == 0) {
              break;
            }
          } else {
            zeros = decodeDifference(bitCount, solution & 0x0F, hold, bitCount);
            // scanOrder maps the coefficient index to its position in the 64-entry block.
            block[scanOrder[j]] = zeros * quant[j];
          }

        }

      }

    }

    return 0;
  }

  /**
   * Applies the same predictor formulas as decodeGray to each of the three planes.
   */
  private void initPredictors(final int[] prevDC) {

    switch (predictor) {

      case 1:
        prevDC[0] = predictLeft(firstPlane);
        prevDC[1] = predictLeft(secondPlane);
        prevDC[2] = predictLeft(thirdPlane);
        break;

      case 2:
        prevDC[0] = predictUp(firstPlane);
        prevDC[1] = predictUp(secondPlane);
        prevDC[2] = predictUp(thirdPlane);
        break;

      case 3:
        prevDC[0] = predictUpperLeft(firstPlane);
        prevDC[1] = predictUpperLeft(secondPlane);
        prevDC[2] = predictUpperLeft(thirdPlane);
        break;

      case 4:
        prevDC[0] = predictLeft(firstPlane) + predictUp(firstPlane) - predictUpperLeft(firstPlane);
        prevDC[1] = predictLeft(secondPlane) + predictUp(secondPlane) - predictUpperLeft(secondPlane);
        prevDC[2] = predictLeft(thirdPlane) + predictUp(thirdPlane) - predictUpperLeft(thirdPlane);
        break;

      case 5:
        prevDC[0] = predictLeft(firstPlane) + ((predictUp(firstPlane) - predictUpperLeft(firstPlane)) >> 1);
        prevDC[1] = predictLeft(secondPlane) + ((predictUp(secondPlane) - predictUpperLeft(secondPlane)) >> 1);
        prevDC[2] = predictLeft(thirdPlane) + ((predictUp(thirdPlane) - predictUpperLeft(thirdPlane)) >> 1);
        break;

      case 6:
        prevDC[0] = predictUp(firstPlane) + ((predictLeft(firstPlane) - predictUpperLeft(firstPlane)) >> 1);
        prevDC[1] = predictUp(secondPlane) + ((predictLeft(secondPlane) - predictUpperLeft(secondPlane)) >> 1);
        prevDC[2] = predictUp(thirdPlane) + ((predictLeft(thirdPlane) - predictUpperLeft(thirdPlane)) >> 1);
        break;

      case 7:
        prevDC[0] = (int) (((long) predictLeft(firstPlane) + predictUp(firstPlane)) / 2);
        prevDC[1] = (int) (((long) predictLeft(secondPlane) + predictUp(secondPlane)) / 2);
        prevDC[2] = (int) (((long) predictLeft(thirdPlane) + predictUp(thirdPlane)) / 2);
        break;

      default:
        prevDC[0] = predictLeft(firstPlane);
        prevDC[1] = predictLeft(secondPlane);
        prevDC[2] = predictLeft(thirdPlane);
        break;
    }
  }

  private int decodeHuffman(final int[] hTbl, final int[] hold, final int[] bitCount) throws IOException {
    int bo_BitBuf;

    if (bitCount[0] < 8) {
      hold[0] <<= 8;
      bo_BitBuf = reader.readUnsignedByte();

      if (bo_BitBuf == 0xff) {
        marker = reader.readUnsignedByte();

        if (marker != 0) {
          markerPending = 9;
        }
      }

      hold[0] |= bo_BitBuf;
    } else {
      bitCount[0] -= 8;
    }

    // After the branch above, hold holds bitCount + 8 valid bits, and the top 8 bits index the
    // table. Example: with 3 bits left, one byte is added, making 11; a 5-bit code then leaves 3 +
    // 8 - 5 = 6 bits.
    bo_BitBuf = hTbl[hold[0] >> bitCount[0]];
    // A set sign bit means the code is longer than 8 bits. The entry's low byte picks a 256-entry
    // sub-table, which is indexed by the next 8 bits after another byte is read.
    if ((bo_BitBuf & 0x80000000) != 0) {
      if (markerPending != 0) {
        markerPending = 0;
        return 0xff00 | marker;
      }

      hold[0] &= (0xffff >> (16 - bitCount[0]));
      hold[0] <<= 8;
      final int nextByte = reader.readUnsignedByte();

      if (nextByte == 0xff) {
        marker = reader.readUnsignedByte();

        if (marker != 0) {
          markerPending = 9;
        }
      }

      hold[0] |= nextByte;
      bo_BitBuf = hTbl[((bo_BitBuf & 0xff) << 8) + (hold[0] >> bitCount[0])];
      bitCount[0] += 8;
    }

    bitCount[0] += 8 - (bo_BitBuf >> 8);
    if (bitCount[0] < 0) {
      throw new IOException("Huffman decoding error");
    }

    // Once the bits left are fewer than markerPending, the data before the marker is used up, so
    // the marker is returned instead of a symbol.
    if (bitCount[0] < markerPending) {
      markerPending = 0;
      return 0xff00 | marker;
    } else {
      // Drops the consumed bits so that hold keeps only the bitCount unread ones.
      hold[0] &= (0xffff >> (16 - bitCount[0]));
      return bo_BitBuf & 0xff;
    }
  }

  /**
   * category is the number of extra bits to read. Category 16 reads none and yields -32768 or
   * 32768, depending only on the sign of the first element of the array passed in.
   */
  private int decodeDifference(final int[] prevDC, final int category, final int[] hold, final int[] bitCount) throws IOException {

    if (category == 0) {
      return 0;
    }

    if (category == 16) {

      if (prevDC[0] >= 0) {
        return -32768;
      } else {
        return 32768;
      }

    }

    bitCount[0] -= category;

    if (bitCount[0] >= 0) {

      // A pending marker is reported early except at the last pixel, which is allowed to finish.
      if (bitCount[0] < markerPending && !isLastPixel()) {
        markerPending = 0;
        return (0xff00 | marker) << 8;
      }

    } else {

      hold[0] <<= 8;
      int bo_BitBuf = reader.readUnsignedByte();

      if (bo_BitBuf == 0xff) {
        marker = reader.readUnsignedByte();

        if (marker != 0) {
          markerPending = 9;
        }
      }

      hold[0] |= bo_BitBuf;
      bitCount[0] += 8;

      // Large categories may need a second byte. Example: 2 bits left and category 12 give -10,
      // then -2 after one byte, then 6 after another.
      if (bitCount[0] < 0) {
        if (markerPending != 0) {
          markerPending = 0;
          return (0xff00 | marker) << 8;
        }

        hold[0] <<= 8;
        bo_BitBuf = reader.readUnsignedByte();

        if (bo_BitBuf == 0xff) {
          marker = reader.readUnsignedByte();

          if (marker != 0) {
            markerPending = 9;
          }
        }

        hold[0] |= bo_BitBuf;
        bitCount[0] += 8;
      }

      if (bitCount[0] < 0) {
        throw new IOException("Decoding jpeglossless stream error");
      }

      if (bitCount[0] < markerPending) {
        markerPending = 0;
        return (0xff00 | marker) << 8;
      }
    }

    int diff = hold[0] >> bitCount[0];
    hold[0] &= (0xffff >> (16 - bitCount[0]));
    int p = 1 << (category - 1);

    // A value whose top bit is 0 is negative. Example: for category 3, bits 010 = 2 are below 4,
    // so 2 + (-8 + 1) = -5; bits 110 stay 6.
    if (diff < p) {
      p = (-1 << category) + 1;
      diff += p;
    }

    return diff;
  }

  /**
   * At column 0 this falls back to the pixel above, and at (0, 0) it returns the midpoint.
   * predictUp falls back to predictLeft only at row 0, so the two calls can't recurse endlessly.
   */
  private int predictLeft(final int[] decoded) {

    if (column > 0) {
      return decoded[row * width + column - 1];
    } else if (row > 0) {
      return predictUp(decoded);
    }

    return 1 << (frameHeader.precision - 1);
  }

  private int predictUpperLeft(final int[] decoded) {

    if (column > 0 && row > 0) {
      return decoded[(row - 1) * width + column - 1];
    }

    return predictUp(decoded);
  }

  private int predictUp(final int[] decoded) {
    if (row > 0) {
      return decoded[(row - 1) * width + column];
    }

    return predictLeft(decoded);
  }

  /**
   * Lets decodeDifference finish the final sample even when a marker is already pending.
   */
  private boolean isLastPixel() {
    return (column == width - 1 && row == height - 1) ? true : false;
  }

  private void storeSample(final int[] sample) {

    if (componentCount == 1) {
      storeGray(sample);
    } else {
      storeColor(sample);
    }
  }

  private void storeGray(final int[] sample) {

    // Samples arriving after the cursor has passed the last pixel are dropped.
    if (column < width && row < height) {
      firstPlane[row * width + column] = sampleMask & sample[0];
      column++;
      if (column >= width) {
        row++;
        column = 0;
      }
    }
  }

  private void storeColor(final int[] sample) {

    if (column < width && row < height) {
      // Unlike storeGray, the colour samples are stored without sampleMask.
      firstPlane[row * width + column] = sample[0];
      secondPlane[row * width + column] = sample[1];
      thirdPlane[row * width + column] = sample[2];
      column++;

      if (column >= width) {
        row++;
        column = 0;
      }

    }
  }

  private void skipAppSegment() throws IOException {
    int skipped = 0;
    // The segment length counts its own two bytes, so a length of 16 skips 14 more bytes, and a
    // length below 2 skips nothing.
    int length = reader.readUnsignedShort();

    skipped += 2;
    while (skipped < length) {
      reader.readUnsignedByte();
      skipped++;
    }
  }

  private void skipComment() throws IOException {
    int skipped = 0;
    int length = reader.readUnsignedShort();

    skipped += 2;
    while (skipped < length) {
      reader.readUnsignedByte();
      skipped++;
    }

  }

  private int readRestartInterval() throws IOException {

    int length = reader.readUnsignedShort();
    // A DRI or DNL segment is exactly 4 bytes: a 2-byte length plus a 2-byte value.
    if (length != 4) {
      throw new IOException("Invalid number symbol found");
    }

    return reader.readUnsignedShort();
  }

  /**
   * block position for each decoded coefficient index
   */
  private static final int scanOrder[] = {0, 5, 40, 16, 45, 2, 7, 42, 21, 56, 8, 61, 18, 47, 1, 4,
    41, 23, 58, 13, 32, 24, 37, 10, 63, 17, 44, 3, 6, 43, 20, 57, 15, 34, 29, 48, 53, 26,
    39, 9, 60, 19, 46, 22, 59, 12, 33, 31, 50, 55, 25, 36, 11, 62, 14, 35, 28, 49, 52, 27,
    38, 30, 51, 54};
  /**
   * ordering used when reading quantisation tables
   */
  private static final int zigzag[] = {0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42,
    3, 8, 12, 17, 25, 30, 41, 43, 9, 11, 18, 24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45,
    52, 54, 20, 22, 33, 38, 46, 51, 55, 60, 21, 34, 37, 47, 50, 56, 59, 61, 35, 36, 48, 49,
    57, 58, 62, 63};

  /**
   * read image Dimension from the supplied byte array
   *
   * @param bytes byte array containing image data
   *
   * @return Dimensions of the image
   */
  @Override
  public final Rectangle readDimension(byte[] bytes) throws Exception {

    BufferedImage bufferedImage;
    reader = new ByteArrayReader(bytes);

    // Gets the size by fully decoding the image, without optimiseImage, and returns a 0 x 0
    // rectangle when decodeImage returns null.
    if ((bufferedImage = decodeImage()) != null) {
      return new Rectangle(bufferedImage.getWidth(), bufferedImage.getHeight());
    }

    return new Rectangle(0, 0);
  }

  /**
   * read image Dimension from the supplied File
   *
   * @param file File containing image data
   *
   * @return Dimensions of the image
   */
  @Override
  public final Rectangle readDimension(File file) throws Exception {

    BufferedImage bufferedImage;
    reader = new BigEndianFileReader(file);

    try {
      if ((bufferedImage = decodeImage()) != null) {
        return new Rectangle(bufferedImage.getWidth(), bufferedImage.getHeight());
      }
    } finally {
      // The file reader is closed whether or not decoding succeeds.
      reader.close();
    }

    return new Rectangle(0, 0);
  }
}
