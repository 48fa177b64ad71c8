package com.fenrevia.image.gif;

import com.fenrevia.image.ConverterBase;
import com.fenrevia.image.ImageDecoder;
import com.fenrevia.image.raster.ByteArrayStreamReader;
import com.fenrevia.image.raster.ByteSource;
import com.fenrevia.image.raster.LittleEndianFileReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;

public class GifDecoder extends ConverterBase implements ImageDecoder {

  @Override
  public BufferedImage read(final byte[] inputImageAsArray) throws IOException {
    return optimiseImage(decodeImage(new ByteArrayStreamReader(inputImageAsArray)));
  }

  @Override
  public BufferedImage read(final File imageFile) throws IOException {
    final ByteSource reader = new LittleEndianFileReader(imageFile);
    try {
      return decodeImage(reader);
    } finally {
      reader.close();
    }
  }

  @Override
  public Rectangle readDimension(final File file) throws IOException {
    final ByteSource reader = new LittleEndianFileReader(file);
    try {
      final byte[] head = new byte[6];
      reader.readFully(head);

      if(!(head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8' && (head[4] == '7' | head[4] == '9') && head[5] == 'a')){
        throw new IOException("Invalid gif file format");
      }

      final int width = reader.readUnsignedShort();
      final int height = reader.readUnsignedShort();

      return new Rectangle(width, height);
    } finally {
      reader.close();
    }
  }

  @Override
  public Rectangle readDimension(final byte[] bytes) throws IOException {
    final ByteSource reader = new ByteArrayStreamReader(bytes);

    final byte[] head = new byte[6];
    reader.readFully(head);

    if(!(head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8' && (head[4] == '7' | head[4] == '9') && head[5] == 'a')){
      throw new IOException("Invalid gif file format");
    }

    final int width = reader.readUnsignedShort();
    final int height = reader.readUnsignedShort();

    reader.close();

    return new Rectangle(width, height);
  }

  private static BufferedImage decodeImage(final ByteSource reader) throws IOException{
    final byte[] header = new byte[6];
    reader.readFully(header);
    if(!(header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8' && (header[4] == '7' | header[4] == '9') && header[5] == 'a')){
      throw new IOException("Invalid gif file format");
    }

    //logical screen width and height (header of file) Start = 0x06
    final int width = reader.readUnsignedShort();
    final int height = reader.readUnsignedShort();

    //Bit mask for extracting Global Color Table flag, Color Resolution, and Size of Global Color Table
    int v = reader.readUnsignedByte();

    reader.readUnsignedByte(); // Background Color Index

    reader.readUnsignedByte(); // Pixel Aspect Ratio

    //global color table
    final byte[] r = new byte[256];
    final byte[] g = new byte[256];
    final byte[] b = new byte[256];

    if (v >> 7 == 1) {
      //if bit set, read 2^((v & 0x07)+1) colors else read none
      final int count = 1 << (v & 0x07) + 1;
      for (int i = 0; i < count; i++) {
        r[i] = (byte) reader.readUnsignedByte();
        g[i] = (byte) reader.readUnsignedByte();
        b[i] = (byte) reader.readUnsignedByte();
      }
    }

    //type of packet read in, used to determine how to decode GIF
    int block;
    boolean endOfGIF = true;
    while (endOfGIF && reader.position() < reader.length()) {
      block = reader.readUnsignedByte();

      /* block types
       * 0x21 = Extension Introducer
       * 0x2c = imageDescriptor
       * 0x3b = EOGIF - End Of GIF
      */
      switch (block) {
        case 0x21: // Extension Introducer
          reader.skip(1); //Read the Extension Label and ignore it
          int blockSize;
          do {
            blockSize = reader.readUnsignedByte();
            reader.skip(blockSize);
          } while (blockSize != 0);
          break;

        case 0x2c:
          //Image Separator - Field is 0x2c (44) (1 byte)

          /* image descriptor */
          final int left = reader.readUnsignedShort(); // image left position
          final int top = reader.readUnsignedShort(); // image top position
          final int frameWidth = reader.readUnsignedShort(); // image width
          final int frameHeight = reader.readUnsignedShort(); // image height
          int imgPacked = reader.readUnsignedByte();

          final boolean localColorTableFlag = (imgPacked & 0x80) != 0;
          //number of entries in the local color table
          final int pixelBitsLocalTable = 1 << ((imgPacked & 0x07) + 1);
          if (localColorTableFlag) {
            //the local packed field now defines the color model size
            v = imgPacked;
            for (int i = 0; i < pixelBitsLocalTable; i++) {
              r[i] = (byte) reader.readUnsignedByte();
              g[i] = (byte) reader.readUnsignedByte();
              b[i] = (byte) reader.readUnsignedByte();
            }
          }

          final IndexColorModel colorModel;
          // the raster holds one byte per pixel, whatever the size of the colour table
          colorModel = new IndexColorModel(8, 256, r, g, b);

          //this method returns a bufferedImage for the image after loading its LZW pixel data
          final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
          final DataBufferByte buffer = (DataBufferByte) image.getRaster().getDataBuffer();
          final byte[] frame = new byte[frameWidth * frameHeight];
          decodeLzw(reader, frameWidth, frameHeight, frame);
          // place the frame's rows on the logical screen, in their order when interlaced
          final boolean interlaced = (imgPacked & 0x40) != 0;
          final int rowLength = Math.max(0, Math.min(frameWidth, width - left));
          for (int row = 0; row < frameHeight; row++) {
            final int y = top + (interlaced ? interlacedRow(row, frameHeight) : row);
            if (y < height) {
              System.arraycopy(frame, row * frameWidth, buffer.getData(), y * width + left, rowLength);
            }
          }
          return image;

        case 0x3b: //GIFEOF - End Of Gif File
          endOfGIF = false;
          break;
      }
    }
    return null;
  }

  /**
   * @return the image row of the n-th row stored in an interlaced frame of height h
   */
  private static int interlacedRow(int n, final int h) {
    final int[] start = {0, 4, 2, 1};
    final int[] step = {8, 8, 4, 2};
    for (int pass = 0; pass < 4; pass++) {
      final int rows = (h - start[pass] + step[pass] - 1) / step[pass];
      if (n < rows) {
        return start[pass] + n * step[pass];
      }
      n -= rows;
    }
    return n;
  }

  /**
   * LZW decompression of the pixel data. Called after the image data block is found by decodeImage and is placed in the
   * pixel array.
   */
  private static void decodeLzw(final ByteSource r, final int w, final int h, final byte[] pixels) throws IOException {
    final int initialCodeSize = r.readUnsignedByte();

    // codes are at most 12 bits, so the initial code size can be at most 11
    if (initialCodeSize < 0 || initialCodeSize > 11) {
      throw new IOException("Invalid LZW minimum code size");
    }

    final int pixelCount = w * h;

    final int[] prefix = new int[4096];
    final byte[] suffix = new byte[4096];
    final byte[] pixelStack = new byte[4097];
    final byte[] blockData = new byte[256];

    int codeSize = initialCodeSize + 1;
    final int clearCode = 1 << initialCodeSize;
    int endCode = clearCode + 1;
    int availableCode = clearCode + 2;
    int oldCode = -1;
    int codeMask = (1 << codeSize) - 1;

    // initialise the suffix table
    for (int code=0; code<clearCode; code++) {
      suffix[code] = (byte) code;
    }

    int index = 0;
    int currentBlockIndex = 0, stackPointer = 0, bits = 0;

    int current = 0, bi = 0;
    int code, inCode, first = 0;

    for (int i = 0; i < pixelCount;) {
      //loop until pixel stack pointer is 0
      if (stackPointer == 0) {
        if (bits < codeSize) {
          if (index == 0) {
            // read the next data sub-block
            int n = r.readUnsignedByte();
            if(n < 0){
              index = 0;
            }
            else{
              int nPos = 0;
              while (nPos < n) {
                int nRead=n - nPos;
                r.seek(r.position()+nPos);
                for(int ii=0;ii<nRead;ii++) {
                  blockData[ii] = (byte) r.readUnsignedByte();
                }
                nPos += nRead;
              }
              index = nPos;
            }

            if (index <= 0) {
              break;
            }

            currentBlockIndex = 0;
          }

          current += (blockData[currentBlockIndex] & 255) << bits;
          bits += 8;
          currentBlockIndex++;
          index--;
          continue;
        }

        code = current & codeMask;
        current >>= codeSize;
        bits -= codeSize;

        if((code>availableCode) || (code == endCode)) {
          break;
        }

        if (code == clearCode)
        {
          //reset decoder
          codeSize = initialCodeSize + 1;
          codeMask = (1 << codeSize) - 1;
          availableCode = clearCode + 2;
          oldCode = -1;
          continue;
        }

        //check if this is the first code
        if (oldCode == -1) {
          pixelStack[stackPointer++] = suffix[code];
          oldCode = code;
          first = code;
        }
        else
        {
          inCode = code;
          if (code == availableCode) {
            //Handle KwKwK
            pixelStack[stackPointer++] = (byte) first;
            code = oldCode;
          }

          while (code > clearCode) {
            //build the code on stack
            pixelStack[stackPointer++] = suffix[code];
            code = prefix[code];
          }

          first = suffix[code] & 255;

          pixelStack[stackPointer++] = (byte) first;

          // Add new code to the dictionary; a full one is used as it is, until a clear code
          if (availableCode < 4096) {
            prefix[availableCode] = oldCode;
            suffix[availableCode] = (byte) first;
            availableCode++;
          }

          //if availableCode hits codeMask increase codeSize
          if ((availableCode & codeMask) == 0 && availableCode < 4096) {
            codeSize++;
            codeMask += availableCode;
          }

          //save previous code
          oldCode = inCode;
        }
      }

      //pop a pixel off the pixelStack and add it to pixels array
      stackPointer--;
      pixels[bi++] = pixelStack[stackPointer];
      i++;
    }

    for (int i=bi; i < pixelCount; i++) {
      pixels[i] = 0; //clear missing pixels
    }

  }

}
