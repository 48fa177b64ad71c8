/*
 * Turns glyph CharString programs, stored in a map by name, by id string or by subroutine key,
 * into path commands on a PathSink, and caches the resulting glyphs. On a cache miss, getFontFor
 * calls drawNamedGlyph, which finds the bytes and hands them to interpretCharString. That loop
 * pushes numbers onto a shared operand stack and sends each operator byte to a small drawing
 * method. Those methods share the pen position, the subpath start, argIndex and a scratch output
 * buffer, all as instance fields, so one glyph is decoded at a time. Subroutine calls switch the
 * reader to other stored programs, and widths go to an optional GlyphRenderer. The compact flag,
 * set by enableCompact, selects Type 2 handling of widths, subroutine bias and stack reset.
 */
package org.jpedal.fonts.glyph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.fenrevia.image.heic.util.NumberParser;
import org.jpedal.fonts.StandardEncoding;
import org.jpedal.fonts.reader.FontFileReader;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.utils.LogWriter;

/**
 * Decodes Type 1 and Type 2 (CFF) CharString programs into glyph paths
 * on a {@link PathSink}.
 */
public final class CharStringFont extends FontSource {

    /**
     * True once enableCompact has been called; it switches leading-width detection, subroutine
     * bias and the per-glyph stack reset to Type 2 behaviour.
     */
    private boolean compact;

    /**
     * Operand stack shared by all operators: numbers are written at stackSize and operators read
     * upward from argIndex. The interpreter stops reading numbers once stackSize reaches the array
     * length of 100.
     */
    private double[] stack=new double[100];
    private int stackSize;
    /**
     * Scratch coordinates for curves, six floats normally. During a Type 1 flex it is replaced by
     * sixteen slots, which the move operators fill through outputIndex instead of drawing.
     */
    private float[] outputBuffer;

    /**
     * Start of the current subpath, with -1 meaning none is recorded; closeToStart draws back to
     * it. currentX and currentY are the running pen position in glyph units.
     */
    private double subpathStartX=-1, subpathStartY=-1, currentX, currentY;

    /**
     * outputIndex is the next free slot in outputBuffer during flex. argIndex is the first stack
     * slot the current operator reads; it is reset to 0 before every operator and moved forward
     * when a leading width value has to be skipped.
     */
    private int outputIndex,argIndex;

    /**
     * Running count of stem hints, not of bytes; countHintBytes turns it into the number of mask
     * bytes to skip.
     */
    private int hintBytes;

    /**
     * False until a sidebearing or width operator runs, or until the compact reset sets it. While
     * it is false, drawing operators other than 3084 are skipped.
     */
    private boolean pathOpen;

    /**
     * Names stored per CID by setGlyphName; the no-argument constructor sizes the array at 65536,
     * otherwise it is allocated on first use.
     */
    private String[] glyphNames;
    /**
     * Width taken from the sidebearing operator, 100000 after resetState; it is passed to the
     * reader's finish call when decoding ends.
     */
    private double maxWidth;

    /**
     * CharString bytes keyed by glyph name or id string, local subroutines as "subrs" plus an
     * optional dict prefix and number, and global subroutines as "global" plus number.
     */
    private final Map<String, byte[]> fontData=new HashMap<>();
    /**
     * Glyph index stored by addCharString under the same key as its bytes.
     */
    private final Map<String,Integer> glyphIndices=new HashMap<>();

    /**
     * When true, drawNamedGlyph looks CharStrings up by the glyph id string and never by name.
     */
    private boolean indexKeyed;

    private GlyphRenderer renderer;

    /**
     * A single entry is the default width for every glyph; with more entries, applyHintMask picks
     * one by the glyph's font dict number from encodingMap.
     */
    private int[] defaultWidths={ 0 };
    /**
     * Widths reported to the renderer under the keys JPedalDefaultWidth0, JPedalDefaultWidth1 and
     * so on.
     */
    private int[] widthTable=new int[0];

    /**
     * Set after recordGlyphWidth first sends widthTable, so that path sends the table only once.
     */
    private boolean widthsReported;

    /**
     * Font dict number for each glyph index minus one, used to choose local subroutines and
     * default widths.
     */
    private int [] encodingMap;

    /**
     * set while the two component glyphs of an endchar composite are drawn
     */
    private boolean inFlexSequence;

    /**
     * glyphNames stays null here, and setGlyphName allocates it on first use.
     */
    public CharStringFont(final boolean indexKeyed){
        this.indexKeyed = indexKeyed;
    }

    public CharStringFont() {
        this.glyphNames=new String[65536];
    }

    /**
     * Reads the font file as text, line by line, until the first /FontName line that has a value
     * slash and a following space. It returns that value without its slash, in lower case, in a
     * one-element array whose entry stays null if no such line exists. Example: "/FontName
     * /Times-Roman def" yields "times-roman". The file is closed afterwards.
     */
    public static String[] readFontName(final FontFileReader currentFontFile) {

        final String[] fontName=new String[1];
        fontName[0]=null;
        try {
            // The whole file is converted to a String with the platform default charset before
            // scanning.
            final BufferedReader lines=new BufferedReader(new StringReader(new String(currentFontFile.getBytes(0,currentFontFile.getLength()))));

            String line=null;

            while(true){

                try {
                    line = lines.readLine();
                } catch(final IOException e) {
                    LogWriter.writeLog("Exception: "+e.getMessage());
                }

                if(line==null){
                    break;
                }

                if(line.startsWith("/FontName")){
                    // Searching from index 9 skips the key's own slash, so keyStart lands on the
                    // slash that starts the value.
                    final int keyStart=line.indexOf('/',9);
                    final int keyEnd=line.indexOf(' ',keyStart);
                    // A /FontName line without a value slash or a trailing space is passed over,
                    // and scanning goes on.
                    if(keyStart!=-1 && keyEnd!=-1) {
                        fontName[0] = line.substring(keyStart,keyEnd);
                        fontName[0] = fontName[0].substring(1).toLowerCase();
                        break;
                    }
                }
            }

            lines.close();
        } catch(final IOException e) {
            LogWriter.writeLog(e);
        }
        currentFontFile.close();

        return fontName;
    }

    /**
     * Type 1 flex handling. Outside flex, an operand of 0 to 2 starts collecting points into a
     * fresh sixteen-slot buffer. Inside flex, once fourteen values (seven points) have been
     * collected and the operand is 0, the first twelve values are drawn as two curves and flex
     * ends. Any other combination leaves the state unchanged.
     */
    private void handleFlex(final PathSink g2d,final CharStringReader data) {

        //draw the two stored flex curves
        if(data.inFlex && outputIndex==14 && data.operand==0){
            data.inFlex=false;

            final int j=0;
            g2d.curveTo(outputBuffer[j],outputBuffer[1+j],outputBuffer[2+j],outputBuffer[3+j],outputBuffer[4+j],outputBuffer[5+j]);
            g2d.curveTo(outputBuffer[6+j],outputBuffer[7+j],outputBuffer[8+j],outputBuffer[9+j],outputBuffer[10+j],outputBuffer[11+j]);

        }else if(!data.inFlex && data.operand >=0 && data.operand <=2){
            data.inFlex=true;
            outputIndex=0;

            outputBuffer=new float[16];

        }
    }

    /**
     * Handles endchar. With five operands, the first is taken as a width and skipped. With four
     * operands, outside a composite already being drawn, it draws two standard-encoded glyphs: the
     * last two operands are their codes, and the second glyph is offset by the first two operands
     * from the pen. Any other count simply closes the path.
     */
    private void endFlexSequence(final PathSink g2d, final int cid) {
        if(stackSize==5){
            stackSize--;
            argIndex++;
        }

        //endchar with four operands draws two standard-encoded glyphs as one composite
        if(stackSize==4 && !inFlexSequence){
            StandardEncoding.get(1);

            // The offset is computed before the pen is zeroed, so it is relative to the pen
            // position at endchar.
            final float x1=(float)(currentX+stack[argIndex]);
            final float y1=(float)(currentY+stack[1+argIndex]);
            final String name1 = StandardEncoding.getName(1,(int)stack[2+argIndex]);
            final String name2 = StandardEncoding.getName(1,(int)stack[3+argIndex]);

            // The first component glyph is drawn from the origin, because the nested decode does
            // not reset the pen itself.
            currentX = currentY = 0;
            // This flag stops an endchar inside a component glyph from starting another composite.
            inFlexSequence = true;
            drawNamedGlyph(null,g2d,name1,cid,"");
            g2d.closePath();
            g2d.moveTo(x1, y1);

            currentX = x1;
            currentY = y1;

            drawNamedGlyph(null,g2d,name2,cid,"");
            inFlexSequence = false;

            // If no subpath start was recorded after the second glyph, the current point becomes
            // one, so a later close has a target.
            if(subpathStartX==-1) {
                subpathStartX = currentX;
                subpathStartY = currentY;
            }
        }else{
            g2d.closePath();
        }
    }

    /**
     * Counts the pairs left on the stack as implicit stem hints, then advances the pointer by one
     * byte per eight hints, rounded up, to step over the mask bytes. Example: 10 hints in total
     * give passes at j=10 and j=2, so two bytes are skipped; 0 hints skip none.
     */
    private int countHintBytes(int pointer) {
        hintBytes+=(stackSize / 2);

        //increment point position
        for(int j=hintBytes;j>0;j-=8){
            pointer++;
        }
        return pointer;
    }

    /**
     * Needs at least three operands, which the caller checks. The pen and the subpath start become
     * (stack[0], stack[1]), stack[2] becomes maxWidth, and the path is opened. The returned start
     * y goes to the reader's sidebearing.
     */
    private double readSidebearing() {
        currentY =stack[1];
        currentX =stack[0];
        subpathStartX=currentX;
        subpathStartY=currentY;

        pathOpen =true;

        final double by=currentY;

        //width operand
        maxWidth=stack[2];
        return by;
    }

    /**
     * Relative horizontal move that starts a new subpath. On the first operator, two values on the
     * stack mean a leading width, so argIndex skips it.
     */
    private void moveHorizontal(final PathSink g2d,final boolean isFirst) {
        //allow for extra value
        if(isFirst && stackSize==2){
            argIndex++;
        }

        //move cursor hor A
        currentX +=stack[argIndex];

        g2d.moveTo((float)currentX, (float)currentY);
        subpathStartX= currentX;
        subpathStartY= currentY;
    }

    /**
     * Relative move by an (x, y) pair that starts a new subpath; on the first operator, three
     * values mean a leading width is skipped. Example: pen (10,20), stack [50, 5, -3] as first
     * operator gives argIndex 1 and a new point (15,17).
     */
    private void lineRelative(final PathSink g2d,final boolean isFirst) {

        //allow for extra value
        if(isFirst && stackSize==3){
            argIndex++;
        }

        //move cursor ver A hor B
        currentY +=stack[1+ argIndex];
        currentX +=stack[argIndex];

        g2d.moveTo((float) currentX, (float) currentY);
        subpathStartX= currentX;
        subpathStartY= currentY;
    }

    /**
     * Draws curves four operands at a time, alternating the start axis; operator 31 begins
     * horizontal. The first point moves along the start axis, the second by two deltas and the end
     * along the other axis. stackSize is used as the remaining count and drops by four each pass,
     * and a single value left over also moves the end on the start axis. Example: five values,
     * horizontal: stackSize goes 5 to 1, one curve uses slots 0 to 4, then the loop stops.
     */
    private void horizontalVerticalCurves(final PathSink g2d, final int cmd) {
        //alternate two draw functions
        boolean isHorizontal = cmd ==31;

        while(true){
            if(stackSize <4) {
                return;
            }

            stackSize-=4;
            if(isHorizontal) {
                currentX += stack[argIndex];
            } else {
                currentY += stack[argIndex];
            }

            outputBuffer[0]=(float) currentX;
            outputBuffer[1]=(float) currentY;
            currentX +=stack[1+ argIndex];
            currentY +=stack[2+ argIndex];
            outputBuffer[2]=(float) currentX;
            outputBuffer[3]=(float) currentY;

            if(isHorizontal){
                currentY +=stack[3+ argIndex];
                if(stackSize ==1) {
                    currentX += stack[4 + argIndex];
                }
            }else{
                currentX +=stack[3+ argIndex];
                if(stackSize ==1) {
                    currentY += stack[4 + argIndex];
                }
            }

            outputBuffer[4]=(float) currentX;
            outputBuffer[5]=(float) currentY;

            g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);

            argIndex+=4;
            isHorizontal =!isHorizontal;
        }
    }

    /**
     * Draws curves four operands at a time, all with the same orientation: for operator 26 the
     * first and last steps move y, otherwise they move x. With an odd count, the leading value
     * first shifts the pen along the other axis. Example: five values with operator 26: x moves by
     * stack[0], argIndex becomes 1, one curve is drawn from slots 1 to 4, and argIndex 5 ends the
     * loop.
     */
    private void verticalHorizontalCurves(final PathSink g2d, final int cmd) {

        //alternate two draw functions
        boolean isVertical = cmd ==26;

        //odd count means an extra leading value
        if ((stackSize &1)==1) {
            if(isVertical) {
                currentX += stack[0];
            } else {
                currentY += stack[0];
            }
            argIndex++;
        }

        while (true){
            if(argIndex>=stackSize || argIndex+3>=stack.length) {
                return;
            }

            if(isVertical) {
                currentY += stack[argIndex];
            } else {
                currentX += stack[argIndex];
            }

            outputBuffer[0]=(float) currentX;
            outputBuffer[1]=(float) currentY;
            currentX +=stack[1+ argIndex];
            currentY +=stack[2+ argIndex];
            outputBuffer[2]=(float) currentX;
            outputBuffer[3]=(float) currentY;

            if(isVertical) {
                currentY += stack[3 + argIndex];
            } else {
                currentX += stack[3 + argIndex];
            }

            outputBuffer[4]=(float) currentX;
            outputBuffer[5]=(float) currentY;
            argIndex+=4;

            g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);
        }
    }

    /**
     * Draws (stackSize-6)/2 relative lines from operand pairs, then one relative curve from the
     * next six operands. Example: ten operands give two lines, then a curve from slots 4 to 9.
     */
    private void closePath(final PathSink g2d) {
        int argCount =(stackSize -6)/2;
        while (argCount >0){
            currentX +=stack[argIndex];
            currentY +=stack[1+ argIndex];
            g2d.lineTo((float) currentX, (float) currentY);
            argIndex +=2;
            argCount--;
        }

        final float[] curve=new float[6];

        currentX +=stack[argIndex];
        currentY +=stack[1+ argIndex];

        curve[0]=(float) currentX;
        curve[1]=(float) currentY;

        currentX +=stack[2+ argIndex];
        currentY +=stack[3+ argIndex];

        curve[2]=(float) currentX;
        curve[3]=(float) currentY;

        currentX +=stack[4+ argIndex];
        currentY +=stack[5+ argIndex];

        curve[4]=(float) currentX;
        curve[5]=(float) currentY;

        g2d.curveTo(curve[0], curve[1], curve[2], curve[3], curve[4], curve[5]);

        argIndex +=6;
    }

    /**
     * Draws a line back to the recorded subpath start when one exists, then marks it as unset.
     * Only the x value is checked and reset.
     */
    private void closeToStart(final PathSink g2d) {
        if(this.subpathStartX != -1) {
            g2d.lineTo((float) this.subpathStartX, (float) this.subpathStartY);
        }

        this.subpathStartX = -1;
    }

    /**
     * Advances the pen by stack[0], moves to that x on the baseline, sends a width to an enabled
     * renderer and opens the path. The width sent is subpathStartY truncated to int.
     */
    private void setGlyphWidth(final PathSink g2d,final int glyphIndex) {
        currentX += stack[0];

        g2d.moveTo((float)currentX, (float)0);

        if(this.outputTarget != null && this.renderer != null && this.renderer.isEnabled()) {
            this.renderer.setWidth(this.getEncodingIndex(), String.valueOf(glyphIndex), (int) subpathStartY);
        }

        pathOpen =true;
    }

    /**
     * Drops the top operand; an empty stack is left unchanged.
     */
    private void popOperand() {
        if(stackSize >0) {
            stackSize--;
        }
    }

    /**
     * Replaces the top two operands with the second-from-top divided by the top. Example: [..,
     * 300, 100] becomes [.., 3]. Fewer than two operands leave the stack as it is, and a zero
     * divisor gives an infinite or NaN double.
     */
    private void divideOperands() {
        if(stackSize <2) {
            return;
        }
        final double d=stack[stackSize -2]/ stack[stackSize -1];
        stackSize--;
        stack[stackSize -1]=d;
    }

    /**
     * Relative vertical move that starts a new subpath; two values on the first operator mean a
     * leading width to skip.
     */
    private void moveVertical(final PathSink g2d,final boolean isFirst) {
        //allow for extra value
        if(isFirst && stackSize ==2){
            argIndex++;
        }

        currentY +=stack[argIndex];

        g2d.moveTo((float)currentX, (float)currentY);
        subpathStartX= currentX;
        subpathStartY= currentY;
    }

    /**
     * Draws one relative line per operand pair; an odd trailing value is ignored because of the
     * integer division.
     */
    private void lineSequence(final PathSink g2d) {
        int limit=stackSize/2;

        for(int j=limit;j>0;j--){
            currentX +=stack[argIndex];
            currentY +=stack[1+ argIndex];
            g2d.lineTo((float) currentX, (float) currentY);
            argIndex +=2;
        }
    }

    /**
     * Draws one line per operand, switching axis each time: operator 6 starts with x, 7 with y.
     * Example: operator 6 with [10, 20, 30] moves x+10, y+20, then x+30. It reads from slot 0, so
     * no width is skipped.
     */
    private void alternatingLines(final PathSink g2d,final int cmd) {

        //alternate two draw functions
        boolean isHor= cmd ==6;

        for(int j=0;j< stackSize;j++){

            if(isHor) {
                currentX += stack[j];
            } else {
                currentY += stack[j];
            }
            g2d.lineTo((float) currentX, (float) currentY);
            isHor =!isHor;
        }
    }

    /**
     * Draws stackSize/6 relative curves, each built from three delta pairs; leftover operands are
     * ignored.
     */
    private void curveSequenceSix(final PathSink g2d) {
        int j=stackSize/6;

        while (j>0){

            final float[] curve=new float[6];

            currentX +=stack[argIndex];
            currentY +=stack[1+ argIndex];

            curve[0]=(float) currentX;
            curve[1]=(float) currentY;

            currentX +=stack[2+ argIndex];
            currentY +=stack[3+ argIndex];

            curve[2]=(float) currentX;
            curve[3]=(float) currentY;

            currentX +=stack[4+ argIndex];
            currentY +=stack[5+ argIndex];

            curve[4]=(float) currentX;
            curve[5]=(float) currentY;

            g2d.curveTo(curve[0], curve[1], curve[2], curve[3], curve[4], curve[5]);

            argIndex +=6;
            j--;
        }
    }

    /**
     * Draws (stackSize-2)/6 relative curves, then one relative line from the next two operands.
     * Example: eight operands give one curve from slots 0 to 5 and a line from slots 6 and 7.
     */
    private void curveThenLine(final PathSink g2d) {
        int j=(stackSize-2)/(3*2);

        while(true){
            if(j<=0) {
                break;
            }

            final float[] curve=new float[6];

            currentX +=stack[argIndex];
            currentY +=stack[1+ argIndex];

            curve[0]=(float) currentX;
            curve[1]=(float) currentY;

            currentX +=stack[2+ argIndex];
            currentY +=stack[3+ argIndex];

            curve[2]=(float) currentX;
            curve[3]=(float) currentY;

            currentX +=stack[4+ argIndex];
            currentY +=stack[5+ argIndex];

            curve[4]=(float) currentX;
            curve[5]=(float) currentY;

            g2d.curveTo(curve[0], curve[1], curve[2], curve[3], curve[4], curve[5]);

            argIndex +=6;

            j--;
        }

        currentX +=stack[argIndex];
        currentY +=stack[1+ argIndex];

        g2d.lineTo((float)currentX, (float)currentY);
        argIndex +=2;
    }

    /**
     * Draws a composite of two standard-encoded glyphs, the second one
     * offset by the operands before the two glyph codes.
     */
    private void drawFlexSegment(final PathSink g2d,final int cid, int argIndex) {
        StandardEncoding.get(1);

        // Offsets and codes are read one slot above argIndex, so the operand at argIndex itself is
        // not used here.
        final float x1=(float)stack[1+ argIndex];
        final float y1=(float)stack[2+ argIndex];
        final String name1 = StandardEncoding.getName(1,(int)stack[3+ argIndex]);
        final String name2 = StandardEncoding.getName(1,(int)stack[4+ argIndex]);

        // The first glyph starts at the current x with y zeroed; the second glyph's x is relative
        // to that x, but its y is absolute.
        final double px=currentX;
        currentY =0;

        drawNamedGlyph(null,g2d,name1,cid,"");
        g2d.closePath();
        g2d.moveTo(0.0f,0.0f);
        //start point of the second glyph
        currentX = x1 + px;
        currentY = y1;
        drawNamedGlyph(null,g2d,name2,cid,"");
    }

    /**
     * Draws two curves from eleven operands; the last point keeps either
     * the starting x or the starting y, depending on the larger total
     * movement.
     */
    private void drawFlexPair(final PathSink g2d) {
        double totalDx=0;
        double totalDy=0;
        final double dx=currentX;
        final double dy=currentY;

        //total movement decides which axis the last value applies to
        int jj=0;
        while(true){
            if(jj>=10) {
                break;
            }

            totalDx+=stack[jj];
            totalDy+=stack[1+jj];
            jj+=2;
        }

        // Example: deltas summing to (120, -30) give isHor true, so stack[10] is added to x and y
        // returns to the starting y.
        final boolean isHor=Math.abs(totalDx)>Math.abs(totalDy);

        int mg=0;
        while(true){
            if(mg>=6) {
                break;
            }

            // The first curve takes its three points from the delta pairs in slots 0 to 5.
            currentX +=stack[mg];
            currentY +=stack[1+mg];

            outputBuffer[mg]=(float) currentX;
            outputBuffer[1+mg]=(float) currentY;

            mg+=2;
        }
        g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);

        mg=0;
        while(true){
            if(mg>=4) {
                break;
            }
            // The second curve takes its first two points from slots 6 to 9; its end point is set
            // below.
            currentX +=stack[6+mg];
            currentY +=stack[7+mg];

            outputBuffer[mg]=(float) currentX;
            outputBuffer[1+mg]=(float) currentY;

            mg+=2;
        }

        //return to start value on the other axis
        if(isHor) {
            currentX += stack[10];
            currentY =dy;
        } else {
            currentX =dx;
            currentY += stack[10];
        }

        outputBuffer[4]=(float) currentX;
        outputBuffer[5]=(float) currentY;

        g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);
    }

    /**
     * Draws two curves from twelve relative operands.
     */
    private void drawCurvePairs(final PathSink g2d) {
        // The outer loop selects operands 0 to 5, then 6 to 11; each inner pass turns three delta
        // pairs into absolute points.
        for(int i=0;i<12;i+=6){
            for(int j=0;j<6;j+=2){
                currentX +=stack[i+j];
                currentY +=stack[i+1+j];

                outputBuffer[j]=(float) currentX;
                outputBuffer[1+j]=(float) currentY;
            }
            g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);
        }
    }

    /**
     * Draws two curves from seven operands; the first curve rises by its
     * one y operand and the second returns to the starting y.
     */
    private void drawHorizontalPair(final PathSink g2d) {
        currentX +=stack[0];
        outputBuffer[0]=(float)currentX;
        outputBuffer[1]=(float)currentY;
        currentX +=stack[1];
        currentY +=stack[2];
        outputBuffer[2]=(float)currentX;
        outputBuffer[3]=(float)currentY;
        currentX +=stack[3];
        outputBuffer[4]=(float)currentX;
        outputBuffer[5]=(float)currentY;
        g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);

        currentX +=stack[4];
        outputBuffer[0]=(float)currentX;
        outputBuffer[1]=(float)currentY;
        currentX +=stack[5];
        // Taking back the single y rise puts the second curve's end on the starting y.
        currentY -=stack[2];
        outputBuffer[2]=(float)currentX;
        outputBuffer[3]=(float)currentY;
        currentX +=stack[6];
        outputBuffer[4]=(float)currentX;
        outputBuffer[5]=(float)currentY;
        g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);
    }

    /**
     * Draws two curves from nine operands; the end points of both curves
     * only change x.
     */
    private void drawVerticalPair(final PathSink g2d) {
        //first curve
        currentX +=stack[0];
        currentY +=stack[1];
        outputBuffer[0]=(float) currentX;
        outputBuffer[1]=(float) currentY;
        currentX +=stack[2];
        currentY +=stack[3];
        outputBuffer[2]=(float) currentX;
        outputBuffer[3]=(float) currentY;
        currentX +=stack[4];
        outputBuffer[4]=(float) currentX;
        outputBuffer[5]=(float) currentY;
        g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);

        //second curve
        currentX +=stack[5];
        outputBuffer[0]=(float) currentX;
        outputBuffer[1]=(float) currentY;
        currentX +=stack[6];
        currentY +=stack[7];
        outputBuffer[2]=(float) currentX;
        outputBuffer[3]=(float) currentY;
        currentX +=stack[8];
        // Subtracting every y delta of the pair returns the end point to the starting y. Example:
        // with y deltas 10, 5 and -3, y reaches 12 and then drops back by 12.
        currentY -=stack[1]+stack[3]+stack[7];
        outputBuffer[4]=(float) currentX;
        outputBuffer[5]=(float) currentY;
        g2d.curveTo(outputBuffer[0], outputBuffer[1], outputBuffer[2], outputBuffer[3], outputBuffer[4], outputBuffer[5]);
    }

    /**
     * Returns the glyph for the given id, decoding its CharString into the
     * path when it is not cached yet.
     */
    @Override
    public final GlyphDrawable getFontFor(final String f_name, final float[][] trm, final int glyphId, final String parsedOutput, final float rawInt, final String char_string) {
        //drop cached glyphs when the matrix changes
        if(trm != null && (
                this.fontMatrix[0][0] != trm[0][0] |
                this.fontMatrix[1][0] != trm[1][0] |
                this.fontMatrix[0][1] != trm[0][1] |
                this.fontMatrix[1][1] != trm[1][1])){
            // A change in any of the four compared matrix entries replaces the matrix and empties
            // the cache, so glyphs built for the old matrix are not reused. The non-short-circuit
            // | evaluates all four comparisons.
            this.fontMatrix = trm;
            this.clearCache();
        }

        // On a miss, the stack and the pen are reset before decoding, because these fields carry
        // over between glyphs. The inherited glyphPath sink then builds the glyph that is cached.
        GlyphDrawable cached = getCachedGlyph(glyphId);
        if(cached == null){
            this.stack = new double[100];
            this.stackSize = 0;
            this.currentX = 0;
            this.currentY = 0;
            this.drawNamedGlyph(char_string, glyphPath, f_name, glyphId,parsedOutput);
            cached = glyphPath.createGlyph();
            this.cacheGlyph(glyphId, cached);
        }

        //glyph index looked up by name, then by id, then by the fallback name
        Integer geti = this.glyphIndices.get(f_name);
        if(geti == null){
            geti = this.glyphIndices.get(Integer.toString(glyphId));
        }
        if(geti == null){
            geti = this.glyphIndices.get(char_string);
        }
        if(geti != null){
            cached.setGlyphIndex(geti);
        }
        return cached;
    }

    /**
     * Finds the CharString of one glyph, by id or by name with fallbacks,
     * and decodes it into the supplied {@link PathSink}.
     */
    private void drawNamedGlyph(final String char_string, final PathSink b, final String f_name, final int glyphId, final String parsedOutput) {

        // Cleared so drawing operators are ignored until a sidebearing or width operator opens the
        // path, or the compact reset does.
        pathOpen = false;
        //data to decode
        byte[] data;
        Integer geti;
        // In index mode a missing id means nothing is drawn.
        if(this.indexKeyed){
            data = this.fontData.get(String.valueOf(glyphId));
            geti = this.glyphIndices.get(String.valueOf(glyphId));
        }else{
            // The lookup name is the first non-null of f_name, parsedOutput, char_string and
            // ".notdef". If it has no data, char_string and then ".notdef" are tried, with the
            // index taken from the same key.
            String truncgname = f_name;
            if(truncgname == null) {
                truncgname = parsedOutput;
            }
            if(truncgname == null) {
                truncgname = char_string;
            }
            if(truncgname == null) {
                truncgname = ".notdef";
            }
            data = this.fontData.get(truncgname);
            geti = this.glyphIndices.get(truncgname);
            if(data == null){
                if(char_string != null){
                    data = this.fontData.get(char_string);
                    geti = this.glyphIndices.get(char_string);
                }
                if(data == null){
                    data = this.fontData.get(".notdef");
                    geti = this.glyphIndices.get(".notdef");
                }
            }
        }

        // The index is unboxed without a null check, so data found under a key needs an index
        // stored under the same key, as addCharString does.
        if(data!=null){
            interpretCharString(b, glyphId, data, geti.intValue());
        }
    }

    /** Reset the per-glyph state ahead of a fresh CharString walk. */
    private void resetState() {
        // Clears the per-walk cursors, shrinks outputBuffer back to six slots and sets maxWidth to
        // 100000. In compact mode the stack is also emptied and the path opened at once, since
        // Type 2 programs have no sidebearing operator to open it. This also runs for each
        // component glyph drawn by endchar.
        this.outputIndex = 0;
        this.argIndex =0;
        this.hintBytes =0;
        this.outputBuffer = new float[6];
        this.maxWidth = 100000;
        if(compact){
            this.stack = new double[100];
            this.stackSize = 0;
            pathOpen =true;
        }
    }

    /**
     * Main CharString interpreter loop: numbers are pushed onto the
     * operand stack, operators are dispatched to the draw methods.
     */
    private void interpretCharString(final PathSink b, final int glyphId, final byte[] data, final int glyphIndex) {
        // Stays true until the first operator other than 19, 29, 10 or 11, so that moves can skip
        // a leading width value.
        boolean first=true;

        resetState();

        final CharStringReader parser=new CharStringReader(data);

        int pointer=0, numberStart=0, lastOp=0;

        while(pointer<parser.length){

            // Bytes are masked to 0 to 255 before the operator test.
            int cmd = parser.bytes[pointer]&255;

            //0-31 are operators, except 28 which starts a number
            if(cmd<=31 && cmd!=28){

                boolean isEscaped=false;
                if(cmd==12){
                    // Escape byte 12 combines with the following byte as 3072 plus that byte,
                    // which is 12*256+b. Example: 12 followed by 7 gives 3079, the sidebearing
                    // case.
                    cmd=3072+(parser.bytes[pointer+1]&255);
                    isEscaped=true;
                }

                //Type 2 charstrings may carry the width before the first operator
                if(compact && parser.position==0 && cmd!=10 && cmd!=11 && cmd!=29){
                    flushIfNeeded(cmd, parser.width, glyphIndex);
                }

                parser.position++;

                final int prevOp=lastOp;
                lastOp=cmd;
                pointer++;
                // Each operator reads from slot 0 unless it moves argIndex itself.
                argIndex =0;

                switch(lastOp){
                    case 10:
                    case 29:
                        pointer=handleSubrCall(b, parser, pointer, numberStart, lastOp, prevOp, encodingIndex(glyphId));
                        break;
                    case 13:
                        setGlyphWidth(b,glyphIndex);
                        // The width operator consumes its operands, so the stack is emptied.
                        stackSize=0;
                        break;
                    case 3079:
                        if(stackSize>=3){
                            parser.sidebearing=readSidebearing();
                        }
                        stackSize=0;
                        break;
                    case 3088:
                        handleFlex(b,parser);
                        pointer++;
                        stackSize=0;
                        break;
                    default:
                        // Until the path is open, drawing operators do nothing and leave their
                        // operands on the stack; only the division operator 3084 still runs.
                        if(!pathOpen && lastOp !=3084) {
                            break;
                        }
                        // Escape operators step the pointer over their second byte.
                        if(isEscaped){
                            executeEscape(b,glyphId, lastOp);
                            pointer++;
                            break;
                        }
                        pointer = this.executeOperator(parser, b, glyphId, first, pointer, lastOp, parser.length, parser.inFlex);
                        break;
                }

                parser.update(currentY);

                //isFirst stays set only until an op other than hintmask or subroutine calls
                if(first && lastOp !=19 && lastOp !=29 && lastOp !=10 && lastOp !=11) {
                    first = false;
                }
            }else{
                //operand stack is full, so the CharString cannot be decoded further
                if(stackSize>=stack.length){
                    break;
                }
                numberStart=pointer;
                pointer=NumberParser.parse(parser.bytes, pointer, stack, stackSize,compact);

                // The latest number is kept as an int, because subroutine selection and flex
                // detection read it.
                parser.operand=(int)stack[stackSize];
                stackSize++;

                // A number at offset 0 of the bytes being read sets the reader's default width for
                // this glyph.
                if(numberStart==0){
                    applyHintMask(glyphId, parser);
                }
            }
        }

        parser.finish(b,maxWidth);

    }

    /**
     * Calls are not counted as operators, so position is stepped back. In Type 1 fonts, a call to
     * subroutine 0 to 2 with more than five operands, not right after a return, is treated as
     * flex. Every other call runs the stored subroutine.
     */
    private int handleSubrCall(final PathSink b, final CharStringReader parser, int pointer, final int numberStart, final int lastOp, final int prevOp, final int fdIndex) {
        parser.position--;
        //Type 1 flex uses calls to subroutines 0 to 2
        if(!compact && lastOp==10 && parser.operand>=0 && parser.operand<=2 && prevOp!=11 && stackSize>5){
            handleFlex(b,parser);
            stackSize=0;
        }else{
            pointer= executeSubr(parser, pointer, numberStart, lastOp, fdIndex);
        }
        return pointer;
    }

    /**
     * Font dict index of the glyph, used to pick the local subroutines.
     */
    private int encodingIndex(final int cid) {
        // Only compact fonts use font dicts; other fonts, and glyphs with no index or no map, get
        // 0. Example: glyph index 5 reads encodingMap[4].
        int ident=0;
        if(this.compact){
            final Integer index= glyphIndices.get(String.valueOf(cid));
            if(index!=null && encodingMap!=null){
                ident=encodingMap[index-1];
            }
        }
        return ident;
    }

    /**
     * In compact fonts the local or global bias is first added to the subroutine number. Local
     * bytes are looked up as "subrs" plus the dict prefix and number, global ones as "global" plus
     * number. Example: dict 1, operand -100, local bias 107 gives the key "subrs1-7". On a hit the
     * reader enters the subroutine, the pointer moves to id and the number is dropped from the
     * stack. A missing key leaves both unchanged.
     */
    private int executeSubr(final CharStringReader parser, int pointer, final int id, final int subr_id, final int subrIndex) {

        String p=""; //font dict prefix for CFF local subroutines
        if(this.compact){

            if(subr_id ==10){
                //apply subroutine bias
                parser.operand +=this.localSubrBias[subrIndex];
                p = subrIndex +"-";
            }else{
                parser.operand +=globalSubrBias;
            }
        }
        final byte[] data;
        if(subr_id ==10){
            data=this.fontData.get("subrs"+p+parser.operand);
        }else{
            data=this.fontData.get("global"+parser.operand);
        }

        if(data!=null){
            parser.enterSubroutine(pointer, id, data);
            pointer=id;
            if(this.stackSize>0) {
                this.stackSize--;
            }
        }
        return pointer;
    }

    /**
     * Called only for the first operator of a compact glyph. Example: operator 4 with two values,
     * or 21 with three, counts as carrying a width and records the reader's width.
     */
    private void flushIfNeeded(final int lastOp, final int width, final int glyphIndex) {
        //these ops take an even operand count, the rest an odd one, when a width is present
        boolean setWidth=false;

        if(lastOp==22 || lastOp==4 || lastOp==3081 || lastOp==3086 || lastOp==3098 ||
                lastOp==3090 || lastOp==3099 || lastOp==3093 || lastOp==3077){
            setWidth=true;
        }

        if(setWidth? stackSize %2 ==0 : stackSize %2 ==1){
            recordGlyphWidth(glyphIndex, width);
        }
    }

    /**
     * Runs single-byte operators and returns the new read position. The stack is cleared
     * afterwards unless the operator reaches the default branch, which keeps its operands for the
     * next operator. Endchar moves the pointer past the data to end the loop, and mask operators
     * skip their mask bytes.
     */
    private int executeOperator(final CharStringReader parser, final PathSink b, final int glyphId, final boolean isFirst, final int pointer, final int lastOp, final int length, final boolean argFlag) {
        boolean clearStack=true;//flag used to show if clearing stack to be skipped

        int ptr = pointer;
        switch(lastOp){

            case 1:
            case 3:
            case 18:
            case 23:
                //stem hints
                hintBytes +=(stackSize / 2);
                stackSize=0;
                break;
            case 4:
                // During Type 1 flex, moves only record a point in outputBuffer.
                if(argFlag){
                    appendVerticalLine();
                }else{
                    moveVertical(b,isFirst);
                }
                break;
            case 5:
                lineSequence(b);
                break;
            case 6:
            case 7:
                alternatingLines(b,lastOp);
                break;
            case 8:
                curveSequenceSix(b);
                break;
            case 9:
                closeToStart(b);
                break;
            case 11:
                // A return is not counted as an operator, and it falls through to keep the stack.
                parser.position--;
            default:
                clearStack=false;
                break;
            case 14:
                endFlexSequence(b,glyphId);
                ptr = length +1; //move past the data as the glyph has ended
                break;
            case 15:
            case 16:
                // These operators draw nothing; they only clear the stack.
                break;
            case 19:
            case 20:
                ptr = countHintBytes(ptr);
                break;
            case 21:
                drawRelativeCurve(b,isFirst, argFlag);
                break;
            case 22:
                horizontalCurve(b,isFirst, argFlag);
                break;
            case 24:
                curveThenLine(b);
                break;
            case 25:
                closePath(b);
                break;
            case 26:
            case 27:
                verticalHorizontalCurves(b,lastOp);
                break;
            case 30:
            case 31:
                this.horizontalVerticalCurves(b, lastOp);
                break;
        }

        /**
         * finally clear stack
         */
        if(clearStack) {
            stackSize = 0;
        }
        return ptr;
    }

    /**
     * During flex the point is only recorded; otherwise the pen makes a relative move that starts
     * a subpath.
     */
    private void drawRelativeCurve(final PathSink b, final boolean isFirst, final boolean argFlag) {
        if(argFlag){
            appendRelativeLine();
        }else{
            lineRelative(b,isFirst);
        }
    }

    /**
     * During flex a horizontal step is recorded as a point; otherwise the pen makes a horizontal
     * move.
     */
    private void horizontalCurve(final PathSink b, final boolean isFirst, final boolean argFlag) {

        if(argFlag){

            currentX +=stack[argIndex];
            this.outputBuffer[this.outputIndex]=(float)currentX;
            outputIndex++;
            this.outputBuffer[this.outputIndex]=(float)currentY;
            outputIndex++;

        }else{
            moveHorizontal(b,isFirst);
        }
    }

    /**
     * Sets the reader's default width. A single entry applies to every glyph; otherwise the
     * glyph's index minus one selects its font dict in encodingMap, which selects the width. An
     * index past the map leaves it unset.
     */
    private void applyHintMask(final int glyphId, final CharStringReader parser) {
        if(this.defaultWidths.length == 1){
            parser.setDefaultWidth(this.defaultWidths[0]);
        }else{
            final int cid= this.glyphIndices.get(String.valueOf(glyphId)) -1;

            if( cid < this.encodingMap.length){
                parser.setDefaultWidth(this.defaultWidths[this.encodingMap[cid]]);
            }
        }
    }

    /**
     * Runs two-byte operators. Division and pop keep the stack for the next operator; the drawing
     * operators and any unknown code clear it.
     */
    private void executeEscape(final PathSink b, final int glyphId, final int escapeOp) {
        boolean clearStack=true; //flag used to show if clearing stack to be skipped
        switch(escapeOp){

            case 3078:
                this.drawFlexSegment(b,glyphId,argIndex);
                break;
            case 3084:
                this.divideOperands();
                clearStack=false;
                break;
            case 3089:
                this.popOperand();
                clearStack=false;
                break;
            case 3106:
                drawHorizontalPair(b);
                break;
            case 3107:
                drawCurvePairs(b);
                break;
            case 3108:
                drawVerticalPair(b);
                break;
            case 3109:
                drawFlexPair(b);
                break;
            default:
                break;
        }

        if(clearStack) {
            stackSize = 0;
        }

    }

    /**
     * Used during flex: adds both deltas to the pen and appends the point without drawing. Seven
     * recorded points make the fourteen values handleFlex waits for.
     */
    private void appendRelativeLine() {
        //move cursor ver A hor B
        currentY +=stack[1+ argIndex];
        currentX +=stack[argIndex];

        outputBuffer[outputIndex]=(float)currentX;
        outputIndex++;
        outputBuffer[outputIndex]=(float)currentY;
        outputIndex++;
    }

    /**
     * Used during flex: moves only y, then appends the point without drawing.
     */
    private void appendVerticalLine() {

        //move cursor ver A
        currentY +=stack[argIndex];

        outputBuffer[outputIndex]=(float)currentX;
        outputIndex++;
        outputBuffer[outputIndex]=(float)currentY;
        outputIndex++;
    }


    /**
     * Sends the width under the key glyphIndex minus one to an enabled renderer; the first such
     * report also sends widthTable.
     */
    private void recordGlyphWidth(final int glyphIndex, final int width) {
        if(this.outputTarget != null && this.renderer != null && this.renderer.isEnabled()) {
            this.renderer.setWidth(this.getEncodingIndex(), String.valueOf(glyphIndex - 1), width);
            if(!this.widthsReported){
                for(int d=0;d< widthTable.length;d++){
                    this.renderer.setWidth(this.getEncodingIndex(), "JPedalDefaultWidth"+d, widthTable[d]);
                }
                widthsReported=true;
            }
        }
    }


    @Override
    public final void addCharString(final String name, final byte[] data, final int i) {
        // A later call with the same name replaces both the bytes and the index.
        this.fontData.put(name, data);
        this.glyphIndices.put(name, i);
    }

    @Override
    public final void setGlyphName(final int cid, final String sid_string) {

        if(this.glyphNames==null) {
            this.glyphNames = new String[65536];
        }

        // CIDs at or beyond the array length are ignored.
        if(cid<this.glyphNames.length) {
            this.glyphNames[cid] = sid_string;
        }
    }

    @Override
    public final String getGlyphName(final int cid) {
        // Returns null while no name has been set; otherwise cid must be below the array length.
        if(this.glyphNames==null) {
            return null;
        }
        return this.glyphNames[cid];
    }

    @Override
    public final boolean isCompact() {
        return compact;
    }

    /**
     * Should come before setRenderer, which sends the widthTable present at that moment.
     */
    public final void setWidthTables(final int[] widthTable, final int[] defaultWidths) {
        this.defaultWidths=defaultWidths;
        this.widthTable=widthTable;
    }

    @Override
    public final void enableCompact(final boolean isCCITT) {
        // The argument is ignored, and compact is never cleared once set.
        this.compact = true;
    }

    @Override
    public final void setRenderer(final GlyphRenderer glyphRenderer) {
        this.renderer = glyphRenderer;

        //output defaults if used
        if(this.outputTarget != null && this.renderer != null && this.renderer.isEnabled()){
            for(int d=0;d< widthTable.length;d++){
                this.renderer.setWidth(this.getEncodingIndex(), "JPedalDefaultWidth"+d, widthTable[d]);
            }
        }

    }

    /**
     * Maps glyph index minus one to font dict number; encodingIndex and applyHintMask read it.
     */
    public final void setEncoding(final int[] ints) {
        encodingMap=ints;
    }

    @Override
    public final boolean hasCharString(final String name) {
        return fontData.containsKey(name);
    }

    /** @return all parsed CharStrings keyed by name */
    @Override
    public final Map<String, byte[]> getCharStrings() {
        // A read-only view, so CharStrings added later still show through it.
        return Collections.unmodifiableMap(fontData);
    }

    /** @return the glyph index stored for the given name */
    public final int getGlyphIndex(final String glyphName) {
        // Unboxing throws NullPointerException when no index is stored for the name.
        return this.glyphIndices.get(glyphName).intValue();
    }

}
