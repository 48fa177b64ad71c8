/*
 * Collects log text in a Swing list model; a level of 0 starts afresh, and any non-negative level
 * appends its text followed by a spacer entry.
 */
package org.jpedal.console;

import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.swing.DefaultListModel;

import org.jpedal.render.ImageRenderer;

/**Holds lines of log text in a list model*/
public class ConsoleLog{
	private DefaultListModel<String> lines=new DefaultListModel<String>();
	private HashSet<String> uniqueLines=new HashSet<String>();
	public ImageRenderer renderer;
	public BufferedImage image;
	
	public final void addLine(String s,int levelMode){
		if(levelMode==0){
			uniqueLines.clear();
			lines.clear();
		}
		boolean isNewLine=levelMode>=0;
		int topElement=lines.getSize();
		
		// With level -2 and lines [a, &nbsp;], size 2 gives index 1, so the text lands before the
		// spacer: [a, b, &nbsp;].
		lines.insertElementAt(s, levelMode==-2? topElement-1: topElement);
		
		if(isNewLine){
			uniqueLines.add(s);
			lines.addElement("&nbsp;");
		}
	}
}
