/*
 * Decodes character codes from hex string bytes and appends each one to the shared DecodeState as
 * a code, a raw character and mapped text, sometimes with a glyph width. readGlyphCode and
 * readGlyphCodeIndexed gather hex byte pairs until the state's encoding table accepts the code,
 * then take the glyph value from that table. readHexString and readHexStringChecked read a fixed
 * count of hex digits through readHexDigits and pass the code to appendCharCode. Each reader
 * returns the index of the last byte it used, while parseHexNumber and countHexChars are
 * standalone helpers for runs of hex digits.
 */
package org.jpedal.text.codec;

import org.jpedal.fonts.EncodingTable;
import org.jpedal.fonts.FontHandler;
import org.jpedal.fonts.StandardEncoding;
import org.jpedal.io.decoder.TokenScanner;
import org.jpedal.formimage.RenderState;

public final class GlyphCodeReader {
   /**
    * Bit shift for each hex digit position, four bits per digit, with eleven positions listed.
    */
   private static final int[] HEX_SHIFTS = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40};

   static int readGlyphCode(byte[] stream, int i, DecodeState state, FontHandler currentPdfFont) {
      EncodingTable table = state.getTable();
      int bt = 0;
      int charCode = 0;
      int codeLength = 1;

      // Each pass reads one code byte as two hex digits found through TokenScanner.scan, stopping
      // at '>' (62), when the table accepts the code so far, or once bt reaches 8.
      while (bt < 8) {
         int nameEnd = TokenScanner.scan(stream, bt + i) - i;
         byte byte1 = stream[i + nameEnd];
         ++nameEnd;
         bt = TokenScanner.scan(stream, nameEnd + i) - i;
         byte byte2 = stream[i + bt];
         ++bt;
         if (byte1 == 62 || byte2 == 62) {
            break;
         }

         // (c | 0x20) % 39 - 9 turns a hex digit (0-9, a-f, A-F) into its value
         charCode = charCode << 8 | ((byte1 | 32) % 39 - 9 << 4 | (byte2 | 32) % 39 - 9);
         // Codes build big-endian: <0041> gives 0x00 and then 0x0041, which is 65, if the first
         // byte alone is not accepted; bt / 2 is the number of pairs read when no bytes are
         // skipped.
         if (table.matches(charCode, bt / 2)) {
            break;
         }

         ++codeLength;
      }

      // Looks up the glyph name index for the code and the glyph value stored for it, and
      // codeLength above 1 marks a multi-byte code for the width lookup.
      int nameIndex = table.indexes[charCode];
      int otfGlyph = table.values[nameIndex];
      state.appendCode(charCode);
      state.append((char)charCode);
      state.append(String.valueOf((char)otfGlyph).intern());
      state.setSource(String.valueOf((char)otfGlyph).intern());
      float wd;
      // Width is set only when getGlyphWidth finds a positive one.
      if ((wd = getGlyphWidth(currentPdfFont, codeLength > 1, nameIndex)) > 0.0F) {
         state.setWidth(wd);
      }

      // bt is one past the last digit, so this is the index of the last byte read.
      return i + bt - 1;
   }

   /**
    * Multi-byte codes use the glyph's width, falling back to getWidth(-1); single-byte codes get a
    * width only for two specific font type codes, falling back to half of getWidth(-1); every
    * other case returns -1.
    */
   private static float getGlyphWidth(FontHandler currentPdfFont, boolean greaterThanOne, int glyphNumber) {
      float wd = -1.0F;
      if (greaterThanOne) {
         wd = currentPdfFont.getWidth(glyphNumber);
         if (wd == -1.0F) {
            wd = currentPdfFont.getWidth(-1);
         }
      } else if (currentPdfFont.getFontType() == -1684566726 || currentPdfFont.getFontType() == -1684566724) {
         wd = currentPdfFont.getWidth(glyphNumber);
         if (wd == -1.0F) {
            wd = currentPdfFont.getWidth(-1) / 2.0F;
         }
      }

      return wd;
   }

   static int readGlyphCodeIndexed(byte[] stream, int bt, DecodeState state, FontHandler currentPdfFont) {
      EncodingTable table = state.getTable();
      int num = 0;
      int charCode = 0;
      int codeLength = 1;

      while (num < 8) {
         int nameEnd = TokenScanner.scan(stream, num + bt) - bt;
         byte byte1 = stream[bt + nameEnd];
         ++nameEnd;
         num = TokenScanner.scan(stream, nameEnd + bt) - bt;
         byte byte2 = stream[bt + num];
         ++num;
         if (byte1 == 62 || byte2 == 62) {
            break;
         }

         // (c | 0x20) % 39 - 9 turns a hex digit (0-9, a-f, A-F) into its value
         charCode = charCode << 8 | ((byte1 | 32) % 39 - 9 << 4 | (byte2 | 32) % 39 - 9);
         if (table.matches(charCode, num / 2)) {
            break;
         }

         ++codeLength;
      }

      int nameIndex = table.indexes[charCode];
      int otfGlyph = table.values[nameIndex];
      // Unlike readGlyphCode, the recorded code is the table's glyph value, not the character code
      // read.
      state.appendCode(otfGlyph);
      state.append((char)charCode);
      state.append(String.valueOf((char)otfGlyph).intern());
      state.setSource(String.valueOf((char)otfGlyph).intern());
      float wd;
      if ((wd = getGlyphWidth(currentPdfFont, codeLength > 1, nameIndex)) > 0.0F) {
         state.setWidth(wd);
      }

      bt = bt + num - 1;
      return bt;
   }

   static int readHexString(byte[] stream, int bt, DecodeState state, FontHandler currentPdfFont, RenderState renderState) {
      int nonCR = 0;
      int i = bt;
      int length = state.length();

      // Walks state.length() - 1 bytes after bt: a CR or LF shifts the window one byte further
      // without being counted, '>' ends the loop (j becomes 5 after the increment, past length 2)
      // and skips two in the state, and any other byte is counted in nonCR.
      for(int j = 1; j < length; ++j) {
         switch(stream[i + j]) {
            case 10:
            case 13:
               ++i;
               --j;
               break;
            case 62:
               j = 4;
               length = 2;
               state.skip(2);
               break;
            default:
               ++nonCR;
         }
      }

      // readHexDigits takes nonCR + 1 digits, so with length 4 and no line breaks four hex digits
      // form the code, and bt - 1 is then the last byte consumed.
      bt = readHexDigits(nonCR, stream, bt, state);
      int cid = state.getCharCode();
      int endBt = appendCharCode(state, cid, bt - 1, currentPdfFont, renderState);
      return endBt;
   }

   static int readHexStringChecked(byte[] stream, int bt, DecodeState state, FontHandler currentPdfFont, RenderState renderState) {
      boolean replaceWithSpace = false;
      int threeDigitEnd = 0;
      int startBt = bt;
      // Reads two hex digits first, e.g. <0041> gives 0x00.
      bt = readHexDigits(1, stream, bt, state);
      int cid = state.getCharCode();
      appendCharCode(state, cid, startBt, currentPdfFont, renderState);
      // StandardEncoding is loaded on first use, before the glyph name checks.
      if (StandardEncoding.table == null) {
         StandardEncoding.initialize();
      }

      boolean hasStandardEncoding = state.getCode() > 0 && currentPdfFont.encodingTable != null && currentPdfFont.getFontType() == -1684566726 && currentPdfFont.getGlyphNames().containsName(String.valueOf(state.getCode()));
      // When the font has no encoding table or no glyph for the two-digit code, the first byte is
      // not '>' and hasStandardEncoding is false, the same bytes are re-read as four digits
      // (0x0041 in the example). That code is kept if resolveCode returns 1 or the fallback mapper
      // maps it.
      if ((currentPdfFont.encodingTable == null || currentPdfFont.getGlyph(state.getCode()) == null) && stream[startBt] != '>' && !hasStandardEncoding) {
         threeDigitEnd = readHexDigits(3, stream, startBt, state);
         char decodedValue = (char)state.getCharCode();
         int resolution = currentPdfFont.resolveCode(cid, decodedValue & 255, false);
         if (resolution == 1 || currentPdfFont.fallbackMapper.mapGlyph(null, null, decodedValue, "", -1.0F, null) != null) {
            replaceWithSpace = true;
            cid = decodedValue;
         }
      }

      int endBt;
      // Only in that case is the four-digit code appended as well and the end moved to its last
      // digit; otherwise the end of the two-digit read is returned.
      if (replaceWithSpace) {
         endBt = appendCharCode(state, cid, threeDigitEnd - 1, currentPdfFont, renderState);
      } else {
         endBt = bt - 1;
      }

      return endBt;
   }

   private static int appendCharCode(DecodeState state, int cid, int bt, FontHandler currentPdfFont, RenderState renderState) {
      state.appendCode(cid);
      state.append((char)cid);
      state.append(currentPdfFont.getUnicode(cid));
      // When the font has an encoding map but no glyph for cid, the first character of the state's
      // text is appended again along with its code.
      if (currentPdfFont.hasEncoding() && currentPdfFont.getEncodingMap() != null && currentPdfFont.getGlyph(cid) == null) {
         String lastUnicode = state.getText();
         state.append(lastUnicode.charAt(0));
         state.appendCode(state.peek());
      }

      if (renderState.isFitPage()) {
         state.setSource(currentPdfFont.mapText(state.getText(), state.getCode()));
      }

      // bt passes through unchanged so callers can return the result directly.
      return bt;
   }

   // reads hex digits (skipping any other bytes) until isType1Font + 1 digits are consumed
   private static int readHexDigits(int isType1Font, byte[] stream, int bt, DecodeState state) {
      int j = 0;

      // isType1Font counts down for each hex digit found, while other bytes are skipped but still
      // advance bt; e.g. isType1Font 1 over the bytes 4, a line feed and 1 gives (4 << 4) + 1 = 65
      // and moves bt three bytes.
      while (isType1Font >= 0) {
         int c2 = stream[bt];
         if (c2 >= 65 && c2 <= 70) {
            c2 -= 55;
         }
         else if (c2 >= 97 && c2 <= 102) {
            c2 -= 87;
         }
         else if (c2 >= 48 && c2 <= 57) {
            c2 -= 48;
         }
         else {
            c2 = -1;
         }

         if (c2 >= 0) {
            j += c2 << HEX_SHIFTS[isType1Font];
            --isType1Font;
         }

         ++bt;
      }

      state.setCharCode(j);
      return bt;
   }

   /**
    * Reads count bytes from the right end, shifting each hex digit four bits more than the one
    * before and skipping other bytes, e.g. 1F gives 15 + (1 << 4) = 31.
    */
   public static int parseHexNumber(int i, int count, byte[] content) {
      int output = 0;
      int multiplyer = 0;

      for(int n = 1; n < count + 1; ++n) {
         int c2 = content[i + count - n];
         if (c2 >= 65 && c2 <= 70) {
            c2 -= 55;
         } else if (c2 >= 97 && c2 <= 102) {
            c2 -= 87;
         } else {
            if (c2 < 48 || c2 > 57) {
               continue;
            }

            c2 -= 48;
         }

         output += c2 << HEX_SHIFTS[multiplyer];
         ++multiplyer;
      }

      return output;
   }

   /**
    * Counts bytes from p until two hex digits have been seen or the stream ends, and the length
    * argument is replaced by stream.length; e.g. a line feed followed by 4A returns 3.
    */
   public static int countHexChars(int p, byte[] stream, int length) {
      int strPos = 0;
      boolean isHex = false;
      int i = 0;

      for(length = stream.length; i < 2 && p < length; ++p) {
         ++strPos;
         int c2 = stream[p] & 255;
         isHex = c2 >= 48 && c2 <= 57 || c2 >= 65 && c2 <= 70 || c2 >= 97 && c2 <= 102;
         if (isHex) {
            ++i;
         }
      }

      return strPos;
   }
}
