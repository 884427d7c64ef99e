/*
 * Label that previews a LineStyle. It paints its whole area in the style's view tint, then draws
 * one horizontal line in the line tint, with a stroke as wide as the line size. updateLineStyle
 * swaps the style and rebuilds the stroke before repainting.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class LineStyleLabel extends JLabel
{
	private static final long serialVersionUID = 0;
	
	LineStyle   mLineStyle                     = null;
	BasicStroke mLineStroke                    = null;
	
	final static int Offset                    = 15;
	
	public LineStyleLabel()
	{
		super();
		mLineStyle                             = new LineStyle();
		mLineStroke                            = new BasicStroke(mLineStyle.getLineSize());
	}
    
	public void paint(Graphics standardGraphics)
	{
		super.paint(standardGraphics);
		
		Graphics2D enhancedGraphics            = (Graphics2D) standardGraphics;
		
		enhancedGraphics.setColor(mLineStyle.getViewTint());
		enhancedGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		enhancedGraphics.setColor(mLineStyle.getLineTint());		
		enhancedGraphics.setStroke(mLineStroke);
		// The line runs at mid-height, inset Offset pixels from each side; a 200 by 80 label draws
		// from (15,40) to (185,40).
		enhancedGraphics.drawLine(Offset, this.getHeight()/2, this.getWidth()-Offset, this.getHeight()/2);
	}
	
	public void updateLineStyle(LineStyle lineStyle)
	{
		mLineStyle                             = lineStyle;
		mLineStroke                            = new BasicStroke(mLineStyle.getLineSize());
		repaint();
	}
}
