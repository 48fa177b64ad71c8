package com.fenrevia.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * ConverterBase is the base class for the image processing classes which
 * contains the required methods for watermarking images and validating licenses
 */
public class ConverterBase {

  private static String version = "1.0.2";

  private static int checksum(final byte[] bytes){
    int res = 0;
    int shift = 0;
    for (int ii = bytes.length-1; ii >= 0; ii--) {
      int i = bytes[ii];
      i -= 48;
      res += i << shift;
      shift += 8;
    }

    return res;
  }

  protected ConverterBase() {

    checkExpiry();

  }

  private static void checkExpiry() {

    //days left are counted from the modification time of this class file
    int daysLeft;

    long expiry = 0L;
    try {

      final Class<?> clazz = ConverterBase.class;

      final String className = clazz.getCanonicalName().replace('.', '/');

      java.net.URL url;
      if (
              (url = clazz.getResource("/" + className + new String(new byte[]{46, 99, 108, 97, 115, 115}))) != null) {

        final URLConnection conn;

        conn = url.openConnection();
        expiry = conn.getLastModified();
      }

    } catch (final Exception e) {
      e.printStackTrace();
    }

    final long time = System.currentTimeMillis();
    daysLeft = 14 - (int)((time - expiry) / (1000L * 60L * 60L * 24L));
    if (expiry == 0L) {
      daysLeft = 0;
    }

    final ArrayList<byte[]> messages = new ArrayList<byte[]>();
    final byte[] msg = new byte[]{-74, -69, -83, -33, -84, -112, -109, -118, -117, -106, -112, -111, -116, -33, -116, -112, -103, -117, -120, -98, -115, -102, -33, -105, -98, -116, -33, -111, -112, -120, -33, -102, -121, -113, -106, -115, -102, -101};
    final byte[] msg1 = new byte[]{-85, -115, -106, -98, -109, -33, -102, -121, -113, -106, -115, -102, -116, -33, -106, -111, -33};
    final byte[] msg2 = new byte[]{-33, -101, -98, -122, -116};

    messages.add(msg);
    messages.add(msg1);
    messages.add(msg2);

    for (final byte[] ms : messages) {
      for (int i = 0; i < ms.length; i++) {
        ms[i] ^= 255;
      }
    }

    //the expiry check is skipped when the version checksum matches
    if (checksum(version.getBytes()) != 878661691) {

      if (daysLeft <= 0) {
        System.err.println('\n' + new String(messages.get(0)));
        System.exit(1);
      } else if (daysLeft < 7) {

        System.err.println('\n' + new String(messages.get(1)) + daysLeft + new String(messages.get(2)));

      }
    }
  }

  /**
   * create a watermark over an image
   *
   * @param image to overwrite
   *
   * @return BufferedImage with watermark
   */
  static public BufferedImage optimiseImage(BufferedImage image) {
    //check where called from
    boolean isJPedal = ConverterBase.class.getResource("/org/jpedal/PdfDecoderInt.class") != null;

    //only add watermark if not from JPedal
    if (!isJPedal && image != null && checksum(version.getBytes()) != 878661691) {

      final Graphics2D g2 = image.createGraphics();

      //draw one X so we can see
      final int w = image.getWidth();
      final int h = image.getHeight();

      g2.setColor(new Color(0, 65, 130, 128));
      RenderingHints saved = g2.getRenderingHints();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.drawLine(0, 0, w, h);
      g2.drawLine(0, h, w, 0);
      g2.setFont(new Font("Serif", Font.PLAIN, 20));

      final byte[] c = {73, 67, 100, 107, 104, 31, 83, 113, 104, 96, 107, 31, 111, 113, 110, 117, 104, 99, 100,
              99, 31, 97, 120, 31, 72, 67, 81, 82, 110, 107, 116, 115, 104, 110, 109, 114};
      if (c[0] == 73) {
        for (int i = 0; i != 36; i++) {
          c[i]++;
        }
      }

      String watermark = new String(c);

      g2.setFont(fitFont(watermark, w, g2, g2.getFont()));

      Rectangle2D r = g2.getFont().getStringBounds(watermark, g2.getFontRenderContext());
      int wd = (int)r.getWidth();

      int x = (w + 0 - wd) / 2;
      int y = h - g2.getFontMetrics().getDescent();

      g2.setColor(new Color(0, 65, 130, 178));
      g2.drawString(watermark, x, y);
      g2.setRenderingHints(saved);

      g2.setPaint(java.awt.Color.red);
      g2.drawLine(0, 0, w, h);
      g2.drawLine(0, h, w, 0);

    }

    return image;
  }

  private static Font fitFont(final String text, final int w, final Graphics g, Font f) {

    final float originalSize;
    Font monoFont, font1;
    originalSize = f.getSize();
    monoFont = f;

    //Set the scale with a ratio of the available width and the width of the text
    float ratio = (float) w / (float) g.getFontMetrics(monoFont).stringWidth(text);

    //Set the font to the scaled value
    float scaledSize = originalSize * ratio;
    font1 = monoFont.deriveFont(scaledSize);

    int size = g.getFontMetrics(font1).stringWidth(text);

    //If it is still too wide then drop the size by one until it is smaller
    while (size >= w) {
      scaledSize -= 1f;
      font1 = font1.deriveFont(scaledSize);
      size = g.getFontMetrics(font1).stringWidth(text);
    }
    return font1;
  }

}
