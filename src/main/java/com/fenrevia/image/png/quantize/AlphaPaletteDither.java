package com.fenrevia.image.png.quantize;

/**
 * Palette quantizer for RGBA images.
 *
 */
public final class AlphaPaletteDither {

  /**
   * The alpha component of the color.
   */
  private final int alpha;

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
   * Creates a new AlphaPaletteDither.
   *
   * @param alpha
   *            The alpha component.
   * @param red
   *            The red component.
   * @param green
   *            The green component.
   * @param blue
   *            The blue component.
   */
  private AlphaPaletteDither(final int alpha, final int red, final int green, final int blue) {
    this.alpha = alpha;
    this.red = red;
    this.green = green;
    this.blue = blue;
    // Packed as 0xAARRGGBB; the int is negative when alpha is 128 or more.
    this.packed = alpha << 24 | red << 16 | green << 8 | blue;
  }

  /**
   * Finds the squared distance between two colors.
   *
   * @param a
   *            The alpha component.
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
  private static int distanceSquared(final int a, final int r, final int g, final int b, final AlphaPaletteDither pal) {
    final int da = a - pal.alpha;
    final int dr = r - pal.red;
    final int dg = g - pal.green;
    final int db = b - pal.blue;

    // At most 4 * 255^2 = 260100, so the int cannot overflow.
    return da * da + dr * dr + dg * dg + db * db;
  }

  /**
   * Finds the palette color closest to the given color.
   *
   * @param pixel
   *            The packed color.
   * @param pal
   *            The palette.
   * @param out
   *            An output array, to prevent extra allocations.
   */
  private static void findNearest(final int pixel, final AlphaPaletteDither[] pal, final int[] out) {
    AlphaPaletteDither nearest = pal[0];

    // The unsigned shift gives alpha in 0..255; a signed shift would make it negative for alpha
    // 128 and above.
    final int a = pixel >>> 24;
    final int r = pixel >> 16 & 0xFF;
    final int g = pixel >> 8 & 0xFF;
    final int b = pixel & 0xFF;

    int nearestDistance = distanceSquared(a, r, g, b, nearest);
    int nearestIndex = 0;
    // Assumes 256 palette entries. The strict less-than keeps the lowest index when distances tie.
    for (int i = 1; i < 256; i++) {
      final AlphaPaletteDither color = pal[i];
      final int dist = distanceSquared(a, r, g, b, color);
      if (dist < nearestDistance) {
        nearest = color;
        nearestIndex = i;
        nearestDistance = dist;
      }
    }

    // out[0] is the packed ARGB palette color and out[1] its index.
    out[0] = nearest.packed;
    out[1] = nearestIndex;
  }

  /**
   * Dithers an image with the given palette.
   *
   * @param palette
   *            The palette of colors to use.
   * @param alphaPalette
   *            The alpha palette colors.
   * @param data
   *            The pixel data to be dithered.
   * @param height
   *            The height of the image.
   * @param width
   *            The width of the image.
   * @return the dithered pixel data.
   */
  public static byte[] dither(final byte[] palette, final byte[] alphaPalette, final int[] data, final int height,
                              final int width) {
    // palette needs at least 768 bytes in R, G, B order, and alphaPalette at least 256, one alpha
    // per entry.
    int paletteArrayPos = 0;
    // create palette object
    final AlphaPaletteDither[] colors = new AlphaPaletteDither[256];
    for (int i = 0; i < 256; i++) {
      final int a = alphaPalette[i] & 0xFF;
      final int r = palette[paletteArrayPos++] & 0xFF;
      final int g = palette[paletteArrayPos++] & 0xFF;
      final int b = palette[paletteArrayPos++] & 0xFF;

      colors[i] = new AlphaPaletteDither(a, r, g, b);
    }

    // array for the output image
    final byte[] out = new byte[width * height];

    int dataArrayPos = 0;

    final int[] output = new int[2];

    // perform initial search to pre-warm cache
    findNearest(-1, colors, output); // -1 = 0xFFFFFFFF
    // colorCache holds the input pixel whose search result sits in output. A different pixel
    // triggers a new search, while equal consecutive pixels reuse the result.
    int colorCache = output[0];

    // implements Floyd-Steinberg dithering
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // get the color of the pixel at x, y
        final int color = data[y * width + x];
        // All 32 bits are compared, so pixels that differ only in alpha get separate searches.
        if (colorCache != color) {
          findNearest(color, colors, output);
          colorCache = color;
        }

        final int nearest = output[0];

        // set the output entry at position
        out[dataArrayPos++] = (byte) output[1];

        // Both the source and the chosen palette color are unpacked because the error needs each
        // channel of both.
        final int alpha = color >>> 24;
        final int red = color >> 16 & 0xFF;
        final int green = color >> 8 & 0xFF;
        final int blue = color & 0xFF;

        final int nAlpha = nearest >>> 24;
        final int nRed = nearest >> 16 & 0xFF;
        final int nGreen = nearest >> 8 & 0xFF;
        final int nBlue = nearest & 0xFF;

        // calculate the quantization error in each channel
        final int alphaError = alpha - nAlpha;
        final int redError = red - nRed;
        final int greenError = green - nGreen;
        final int blueError = blue - nBlue;

        // diffuse quantization error with Floyd-Steinberg method, 7/16 spread in current row
        if (x + 1 < width) {
          // The error is written back into data, which changes the caller's array. Only unvisited
          // pixels receive it, and alpha is diffused the same way as the color channels.
          data[y * width + x + 1] = diffuseError(data[y * width + x + 1], alphaError, redError, greenError,
                                                 blueError, 7);

          // distribute remaining 1/16 spread in next row
          if (y + 1 < height) {
            data[(y + 1) * width + x + 1] = diffuseError(data[(y + 1) * width + x + 1], alphaError, redError,
                                                         greenError, blueError, 1);
          }
        }

        // distribute 5/16 remaining to the row below
        if (y + 1 < height) {
          data[(y + 1) * width + x] = diffuseError(data[(y + 1) * width + x], alphaError, redError,
                                                   greenError, blueError, 5);

          // distribute 3/16 to the row below, one pixel to the left
          if (x - 1 >= 0) {
            data[(y + 1) * width + x - 1] = diffuseError(data[(y + 1) * width + x - 1], alphaError,
                                                         redError, greenError, blueError, 3);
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
   *            The packed ARGB color.
   * @param alphaError
   *            The alpha error.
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
  private static int diffuseError(final int color, final int alphaError, final int redError, final int greenError,
                                  final int blueError, final int mul) {
    final int localAlpha = color >>> 24;
    final int localRed = color >> 16 & 0xFF;
    final int localGreen = color >> 8 & 0xFF;
    final int localBlue = color & 0xFF;

    // Integer division truncates toward zero. Example: an alpha error of 20 at weight 1 adds 20 /
    // 16 = 1.
    int alphaValue = localAlpha + alphaError * mul / 16;
    int redValue = localRed + redError * mul / 16;
    int greenValue = localGreen + greenError * mul / 16;
    int blueValue = localBlue + blueError * mul / 16;

    // Clamping keeps every channel in 0..255 so the packing cannot overflow into the next channel.
    // Alpha above 127 still makes the packed result negative.
    if (alphaValue < 0) {
      alphaValue = 0;
    } else if (alphaValue > 255) {
      alphaValue = 255;
    }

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

    return alphaValue << 24 | redValue << 16 | greenValue << 8 | blueValue;
  }
}
