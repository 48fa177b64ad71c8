/*
 * Holds placement fields and a list of data items for a watermark overlay, and draws a translucent
 * cross with a caption over an area. drawCross saves the rendering hints and turns on
 * antialiasing. It then strokes both diagonals of a width by height box from the current graphics
 * origin and builds the caption from a byte table. fitFont sizes the caption narrower than the
 * box, and drawCross centres it on the bottom edge. The saved hints are restored at the end.
 */
package org.jpedal.display.overlay;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jpedal.data.DataItem;

public class WatermarkPainter {

    public int             originX;
    public int             originY;
    public int             overlayWidth;
    public int             overlayHeight;
    public int                  offsetX;
    public int                  anchorY;
    public int                  anchorX;
    public boolean isVisible;
    

    public final List<DataItem> watermarks      =new ArrayList<DataItem>();
    public final HashMap<Integer, Integer>         highestIndicies=new HashMap<Integer, Integer>();


    /**
     * draws a cross over the area from its origin and writes a message at bottom center
     */
    public static void drawCross(final Graphics2D g, int x, int y, int width, int height) {
        
        // Negative sizes draw nothing; a zero width or height still goes on to draw.
        if (width < 0 || height < 0) {
            return;
        }
        
        // Half-transparent line colour (alpha 128 of 255); the caption later uses a more opaque
        // 178.
        g.setColor(new Color(0, 65, 130, 128));
        
        // Saved so the antialiasing switch below does not carry over to later drawing on the same
        // Graphics.
        RenderingHints oldHints = g.getRenderingHints();
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        int right = width, bottom = height;
        g.drawLine(0, 0, right, bottom);
        g.drawLine(0, bottom, right, 0);
        
        final Font roman = new Font("Serif", Font.PLAIN, 20);
        g.setFont(roman);
        
        byte[] b={73, 79, 100, 99, 96, 107,
                31, 83, 113, 104, 96, 107, 
                31, 111, 113, 110, 117, 104, 
                99, 100, 99,31, 97, 120, 
                31, 72, 67, 81, 82, 110, 
                107, 116, 115, 104, 110, 109, 
                114};
        
        // The table is built fresh on each call, and each of its 37 bytes is raised by one only
        // while the first still holds 73, so the shift is applied once per table.
        if(b[0]==73) {
            for(int ii7=0;ii7!=37;ii7++)
                b[ii7]++;
        }
        final String proxyTxt = new String(b);
        
        // Starts from the 20-point serif font set above and rescales it to the box width.
        g.setFont(fitFont(proxyTxt, width, g, g.getFont()));
        
        final FontMetrics metrics = g.getFontMetrics();
        final int textWidth = (int) g.getFont().getStringBounds(proxyTxt, g.getFontRenderContext()).getWidth();
        
        g.setColor(new Color(0, 65, 130, 178));
        // Centred horizontally: width 300 and text width 280 give x = 10; the baseline is lifted
        // by the descent so descenders end on the bottom edge.
        g.drawString(proxyTxt, (right - textWidth) / 2, bottom - metrics.getDescent());
        
        g.setRenderingHints(oldHints);
    }

    /**
     * returns a font temporarily styled to fit in the rectangle
     */
    private static Font fitFont(final String text, final int desiredWidth, final Graphics g, final Font startingFont) {
        
        // get the current font size
        float size = startingFont.getSize();
        
        // change the current font to fit in desired width
        size = (desiredWidth / (float) g.getFontMetrics(startingFont).stringWidth(text)) * size;
        // The first guess scales linearly: size 20, text 400 px wide and a desired width of 300
        // give 300/400*20 = 15.
        Font adjustedFont = startingFont.deriveFont(size);
        
        // decrease size until it is not larger than desired width and find its metrics object
        int currentWidth = g.getFontMetrics(adjustedFont).stringWidth(text);
        // Measured width is not exactly linear in size, so the size steps down one point at a time
        // until the text is strictly narrower than desired; if size 15 still measures 300, the
        // loop ends at 14 or below.
        while (currentWidth >= desiredWidth) {
            
            adjustedFont = adjustedFont.deriveFont(--size);
            currentWidth = g.getFontMetrics(adjustedFont).stringWidth(text);
        }
        
        // return the adjusted font
        return adjustedFont;
    }
}
