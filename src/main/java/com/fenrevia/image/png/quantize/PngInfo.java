package com.fenrevia.image.png.quantize;

import java.awt.color.ColorSpace;

/**
 * Information required to write the PNG.
 *
 */
public final class PngInfo {

  /**
   * Bit depth.
   */
  public int bitDepth;

  /**
   * The color type.
   */
  public int colorType;

  /**
   * The compression type.
   */
  public int compression;

  /**
   * A byte buffer.
   */
  public byte[] idatBuffer;

  /**
   * The interlace method.
   */
  public int interlace;

  /**
   * The filter type.
   */
  public int filter;

  /**
   * The colorspace.
   */
  public ColorSpace colorSpace;

  /**
   * Byte buffers for image data, scanlines and the color palette.
   */
  public byte[] imageData, scanlines, palette;

  public byte filterType;

  /**
   * The height and width of the image.
   */
  public int height, width;

  public byte[] transparency;

  /**
   * @return the number of channels in the image.
   */
  public int channelCount() {
    // Color types 6, 2 or 3, 4 and 0 give 4, 3, 2 and 1 channels; any other value counts as one
    // channel.
    switch (colorType) {
      case 6:
        return 4;
      case 2:
      case 3:
        return 3;
      case 4:
        return 2;
      case 0:
        return 1;
      default:
        return 1;
    }
  }

  /**
   * @return the number of bytes in one row of pixel data; indexed images use one channel.
   */
  public int bytesPerRow() {
    // Indexed pixels store one palette index, not the three channels channelCount reports for type
    // 3.
    if (colorType == 3) {
      return (width * bitDepth + 7) / 8;
    }
    // Rounds up to whole bytes. Example: width 10 in gray at depth 1 gives (10 + 7) / 8 = 2, and
    // RGBA at depth 8 gives (320 + 7) / 8 = 40.
    return (width * bitDepth * channelCount() + 7) / 8;
  }

  @Override
  public String toString() {
    return "Info{" + "width=" + width + ", height=" + height + ", bps=" + bitDepth + ", colorType=" + colorType
            + ", compression=" + compression + ", filter=" + filter + ", interlace=" + interlace + '}';
  }
}
