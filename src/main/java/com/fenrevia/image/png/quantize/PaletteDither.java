package com.fenrevia.image.png.quantize;

/**
 * Dithers RGB pixel data to a 256 color palette.
 *
 */
public final class PaletteDither {

  /**
   * The blue component of the color.
   */
  private final int blue;

  /**
   * The green component of the color.
   */
  private final int green;

  /**
   * The packed color.
   */
  private final int packed;

  /**
   * The red component of the color.
   */
  private final int red;

  /**
   * Creates a new PaletteDither.
   *
   * @param red
   *            The red component.
   * @param green
   *            The green component.
   * @param blue
   *            The blue component.
   */
  private PaletteDither(final int red, final int green, final int blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
    // Packed as 0xRRGGBB with no alpha byte, the same layout diffuseError returns.
    this.packed = red << 16 | green << 8 | blue;
  }

  /**
   * Finds the squared distance between a color and a palette color.
   *
   * @param r
   *            The red component.
   * @param g
   *            The green component.
   * @param b
   *            The blue component.
   * @param pal
   *            The palette color.
   * @return The squared distance.
   */
  private static int distanceSquared(final int r, final int g, final int b, final PaletteDither pal) {
    final int dr = r - pal.red;
    final int dg = g - pal.green;
    final int db = b - pal.blue;

    // At most 3 * 255^2 = 195075, so the int cannot overflow.
    return dr * dr + dg * dg + db * db;
  }

  /**
   * Finds the palette color closest to the given color.
   *
   * @param r
   *            The red component.
   * @param g
   *            The green component.
   * @param b
   *            The blue component.
   * @param pal
   *            The palette.
   * @param out
   *            An output array, to prevent extra allocations.
   */
  private static void findNearest(final int r, final int g, final int b, final PaletteDither[] pal,
                                  final int[] out) {
    PaletteDither nearest = pal[0];
    int nearestDistance = distanceSquared(r, g, b, nearest);
    int nearestIndex = 0;
    // Assumes exactly 256 palette entries. The strict less-than keeps the lowest index when
    // distances tie.
    for (int i = 1; i < 256; i++) {
      final PaletteDither color = pal[i];
      final int dist = distanceSquared(r, g, b, color);
      if (dist < nearestDistance) {
        nearest = color;
        nearestIndex = i;
        nearestDistance = dist;
      }
    }

    // out[0] is the packed palette color used for the error, and out[1] is the palette index
    // written to the image.
    out[0] = nearest.packed;
    out[1] = nearestIndex;
  }

  /**
   * Dithers an image with the given palette.
   *
   * @param palette
   *            The palette of colors to use.
   * @param data
   *            The pixel data to be dithered.
   * @param height
   *            The height of the image.
   * @param width
   *            The width of the image.
   * @return the dithered pixel data.
   */
  public static byte[] dither(final byte[] palette, final int[] data, final int height, final int width) {
    // palette must hold at least 768 bytes, three per entry in R, G, B order.
    int paletteArrayPos = 0;
    // create palette object
    final PaletteDither[] colors = new PaletteDither[256];
    for (int i = 0; i < 256; i++) {
      final int r = palette[paletteArrayPos++] & 0xFF;
      final int g = palette[paletteArrayPos++] & 0xFF;
      final int b = palette[paletteArrayPos++] & 0xFF;

      colors[i] = new PaletteDither(r, g, b);
    }

    // array for the output image
    final byte[] out = new byte[width * height];

    int dataArrayPos = 0;

    final int[] output = new int[2];

    // perform initial search to pre-warm cache
    findNearest(255, 255, 255, colors, output);
    // colorCache holds the input color whose search result sits in output. output is only
    // refreshed on a miss, so runs of equal pixels skip the 256-entry search.
    int colorCache = output[0];

    // implements Floyd-Steinberg dithering
    for (int y = 0; y < height; y++) {
      // Start index of the row below, used for the three next-row error targets.
      final int offset = (y + 1) * width;
      for (int x = 0; x < width; x++) {
        // get the color of the pixel at x, y
        final int color = data[y * width + x];
        // Only the low 24 bits are used for the search, so any top byte in data is ignored there,
        // though it still counts in the cache comparison.
        final int red = color >> 16 & 0xFF;
        final int green = color >> 8 & 0xFF;
        final int blue = color & 0xFF;

        // Find the nearest color in the palette to the pixel
        if (colorCache != color) {
          findNearest(red, green, blue, colors, output);
          colorCache = color;
        }

        final int nearest = output[0];

        // set the output entry at position
        out[dataArrayPos++] = (byte) output[1];

        // calculate the quantization error in each channel
        final int redError = red - (nearest >> 16 & 0xFF);
        final int greenError = green - (nearest >> 8 & 0xFF);
        final int blueError = blue - (nearest & 0xFF);

        // diffuse quantization error with Floyd-Steinberg method, 7/16 spread in current row
        if (x + 1 < width) {
          // The error is written back into data, so the caller's array is changed. Only pixels not
          // yet visited (to the right and in the row below) receive error, since pixels are
          // processed row by row, left to right. The weights 7, 1, 5 and 3 add up to 16.
          data[y * width + x + 1] = diffuseError(data[y * width + x + 1], redError, greenError, blueError, 7);

          // distribute remaining 1/16 spread in next row
          if (y + 1 < height) {
            data[offset + x + 1] = diffuseError(data[offset + x + 1], redError, greenError, blueError, 1);
          }
        }

        if (y + 1 < height) {
          data[offset + x] = diffuseError(data[offset + x], redError, greenError, blueError, 5);

          if (x - 1 >= 0) {
            data[offset + x - 1] = diffuseError(data[offset + x - 1], redError, greenError, blueError, 3);
          }
        }
      }
    }

    return out;
  }

  /**
   * Adds error to a color.
   *
   * @param color
   *            The packed RGB color.
   * @param redError
   *            The red error.
   * @param greenError
   *            The green error.
   * @param blueError
   *            The blue error.
   * @param mul
   *            The weight for the error.
   * @return The new color.
   */
  private static int diffuseError(final int color, final int redError, final int greenError, final int blueError,
                                  final int mul) {
    final int localRed = color >> 16 & 0xFF;
    final int localGreen = color >> 8 & 0xFF;
    final int localBlue = color & 0xFF;

    // Integer division truncates toward zero. Example: an error of -5 at weight 7 gives -35 / 16 =
    // -2, so small errors can vanish.
    int redValue = localRed + redError * mul / 16;
    int greenValue = localGreen + greenError * mul / 16;
    int blueValue = localBlue + blueError * mul / 16;

    // Clamping keeps each channel in 0..255 so the packing below cannot spill into a neighboring
    // channel.
    if (redValue < 0) {
      redValue = 0;
    } else if (redValue > 255) {
      redValue = 255;
    }

    if (greenValue < 0) {
      greenValue = 0;
    } else if (greenValue > 255) {
      greenValue = 255;
    }

    if (blueValue < 0) {
      blueValue = 0;
    } else if (blueValue > 255) {
      blueValue = 255;
    }

    return redValue << 16 | greenValue << 8 | blueValue;
  }
}
