/*
 * Numeric helpers for text decoding: translating a TextMatrix, parsing digit runs in radix 8, 16
 * or any other radix, and tidying the whitespace in a byte range into a String. The octal and hex
 * parsers read digits right to left and skip bytes that are not digits of that radix.
 */
package org.jpedal.text.codec;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;

import org.jpedal.geometry.TextMatrix;

public final class NumericCodec {
   /**
    * Three bits per octal digit, with six positions listed.
    */
   private static final int[] OCTAL_SHIFTS = new int[]{0, 3, 6, 9, 12, 15};

   /**
    * Applies the (i, depth2) translation, then, only when hasSign is false, also calls translateY
    * with -depth2.
    */
   public static void translateTextMatrix(boolean hasSign, float i, float depth2, TextMatrix prevFontSize) {
      applyTranslationMatrix(i, depth2, prevFontSize);
      depth2 = -depth2;
      if (!hasSign) {
         prevFontSize.translateY(depth2);
      }

   }

   public static void applyTranslationMatrix(float i, float depth2, TextMatrix prevFontSize) {
      float[][] rawtransform = new float[3][3];
      // matrix is refreshed from getMatrix() before it is combined, and commit() runs after the
      // product is stored.
      prevFontSize.matrix = prevFontSize.getMatrix();
      rawtransform[0][0] = 1.0F;
      rawtransform[0][1] = 0.0F;
      rawtransform[0][2] = 0.0F;
      rawtransform[1][0] = 0.0F;
      rawtransform[1][1] = 1.0F;
      rawtransform[1][2] = 0.0F;
      // The offsets sit in the bottom row, the row-vector layout of a 3x3 affine matrix.
      rawtransform[2][0] = i;
      rawtransform[2][1] = depth2;
      rawtransform[2][2] = 1.0F;
      prevFontSize.matrix = ImageTypeDetector.multiply(rawtransform, prevFontSize.matrix);
      prevFontSize.commit();
   }

   static int parseRadixValue(int p, int count, int radix, byte[] stream) {
      switch(radix) {
      // E.g. 101 gives 1 + (0 << 3) + (1 << 6) = 65.
      case 8:
         int multiplyer = 0;
         int output = 0;

         for(int n = 1; n < count + 1; ++n) {
            int c2 = stream[p + count - n];
            if (c2 >= 48 && c2 <= 55) {
               c2 -= 48;
               output += c2 << OCTAL_SHIFTS[multiplyer];
               ++multiplyer;
            }
         }
         return output;
      case 16:
         return GlyphCodeReader.parseHexNumber(p, count, stream);
      default:
         // Any other radix goes through Integer.parseInt, which throws NumberFormatException on a
         // byte that is not a digit of that radix.
         StringBuilder num = new StringBuilder(10);

         for(int k = 0; k < count; ++k) {
            num.append((char)stream[p + k]);
         }
         return Integer.parseInt(num.toString(), radix);
      }
   }

   // trims trailing space, CR and LF and collapses each run of them into one space
   static String trimAndCollapseWhitespace(int startPointer, int tjPointer, byte[] stream) {
      // Needs a byte other than space, CR or LF at or before tjPointer, and the result ends at the
      // last such byte.
      while(stream[tjPointer] == 32 || stream[tjPointer] == 13 || stream[tjPointer] == 10) {
         --tjPointer;
      }

      int length = tjPointer - startPointer + 1;
      int additionalSpaces = 0;

      // Counts each whitespace byte that follows another so the array is sized exactly; e.g. a,
      // space, CR, LF, b has length 5 and two extra, giving a b.
      for(int k = 0; k < length; ++k) {
         if (k > 0 && (stream[startPointer + k] == 32 || stream[startPointer + k] == 13 || stream[startPointer + k] == 10)
               && (stream[startPointer + k - 1] == 32 || stream[startPointer + k - 1] == 13 || stream[startPointer + k - 1] == 10)) {
            ++additionalSpaces;
         }
      }

      char[] charArray = new char[length - additionalSpaces];
      int newPos = 0;
      boolean isTidy = false;

      for(int k = 0; k < length; ++k) {
         boolean isSpace = stream[startPointer + k] == 32 || stream[startPointer + k] == 13 || stream[startPointer + k] == 10;
         if (!isTidy || !isSpace) {
            if (isSpace) {
               charArray[newPos] = ' ';
            } else {
               charArray[newPos] = (char)stream[startPointer + k];
            }

            ++newPos;
         }

         // isTidy records that the previous byte was whitespace, so only the first byte of a run
         // is written.
         isTidy = isSpace;
      }

      return String.copyValueOf(charArray);
   }
}
