/*
 * Decodes one backslash escape inside a PDF string operand, starting at the backslash, and records
 * the result in the shared DecodeState: the raw character, the character code, the font's Unicode
 * text and, when the render state fits the page, the font-mapped source text. Octal escapes, a u
 * followed by four hex digits and the named control escapes are handled, and any other escaped
 * byte stands for itself. The returned index is the last byte the escape used.
 */
package org.jpedal.text.codec;

import org.jpedal.fonts.FontHandler;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.formimage.RenderState;

final class EscapeReader {
   static int readEscape(int pointer, byte[] content, DecodeState state, FontHandler currentPdfFont, int tjElement, RenderState renderState, GlyphRenderer renderer) {
      ++pointer;
      state.setSource(state.peek());
      int k = 0;
      // The octal path needs at least three bytes before tjElement, and digits are counted with
      // Character.isDigit, so an 8 or 9 is counted here but skipped by the radix-8 parse.
      if (tjElement > pointer + 2 && Character.isDigit((char)content[pointer])) {
         // octal escape of one to three digits
         ++k;
         if (Character.isDigit((char)content[pointer + 1])) {
            ++k;
            if (Character.isDigit((char)content[pointer + 2])) {
               ++k;
            }
         }

         int digitCount = k;
         k = NumericCodec.parseRadixValue(pointer, digitCount, 8, content) & 255;
         // Leaves pointer on the last digit, e.g. \101 has digitCount 3, gives k 65 and ends on
         // the final 1.
         pointer = pointer + digitCount - 1;
         state.append((char)k);
         state.appendCode(k);
         state.append(currentPdfFont.getUnicode(k));
         if (renderState.isFitPage()) {
            state.setSource(currentPdfFont.mapText(state.getText(), k));
         }

         if (state.peek() == '\\') {
            state.append('x');
         }
      } else {
         // An escape not listed below keeps its own byte value as the code, so \( yields 40.
         k = content[pointer] & 255;
         state.append((char)k);
         if (state.peek() == 'u') {
            // Four hex digits follow the u, and pointer then rests on the last of them.
            k = NumericCodec.parseRadixValue(pointer + 1, 4, 16, content);
            pointer += 4;
            state.append(currentPdfFont.getUnicode(k));
            if (renderState.isFitPage()) {
               state.setSource(currentPdfFont.mapText(state.getText(), k));
            }
         } else {
            switch (state.peek()) {
               case 'b':
                  k = 8;
                  state.append('\b');
                  break;
               case 'f':
                  k = 12;
                  state.append('\f');
                  break;
               case 'n':
                  k = 10;
                  state.append('\n');
                  break;
               case 'r':
                  k = 13;
                  state.append('\r');
                  break;
               case 't':
                  k = 9;
                  state.append('\t');
                  break;
               default:
                  break;
            }

            state.append(currentPdfFont.getUnicode(k));
            if (renderState.isFitPage()) {
               state.setSource(currentPdfFont.mapText(state.getText(), k));
            }

            if (!state.getText().isEmpty()) {
               state.append(state.getText().charAt(0));
            }
         }

         state.appendCode(k);
      }

      // For one font type code, and only when the renderer is usable, a one-character mapping of
      // the code that equals the source text ignoring case replaces it.
      if (currentPdfFont.getFontType() == 1228944677 && renderer.isUsable()) {
         String replacement = currentPdfFont.mapCode(state.getCode(), true);
         if (replacement != null && replacement.length() == 1 && replacement.equalsIgnoreCase(state.getSourceText())) {
            state.replace(replacement);
         }
      }

      return pointer;
   }
}
