package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

/**
 * The LineStyleButton renders a button control that displays an example of a
 * line style. While the button is enabled and the line style is modified, the
 * label text is cleared and a line is drawn across the button using a simple
 * BasicStroke object in conjunction with a call to the drawLine method;
 * otherwise the button shows its label text.
 * <p>
 * The stroke width is configured to be three (3) points and uses the default
 * BasicStroke cap and join styles. The line is inset from both sides of the
 * button by a fixed offset of 20 pixels.
 */

public class LineStyleButton 
extends JButton 
{
	private static final long serialVersionUID = 0L;

	/**
	 * This offset insets the line on both sides. For a button 200 wide and 30 high, the line runs
	 * from (20,15) to (180,15).
	 */
	static final int kExternalOffset = 20;

	private LineStyle mLineStyle = null;

	private String mButtonText;
	private BasicStroke mButtonLine;

	private Color mBaseStyleForegroundColor;
	private Color mLineStyleForegroundColor;

	/**
	 * The constructor creates the button and caches the button text and 
	 * foreground color. 
	 */

	public LineStyleButton(String baseButtonText) {
		//
		// Constructs the button object and prepares it for use using its
		// parent class constructor
		//
		super(baseButtonText);
		//
		// Caches the button text and foreground color.
		//
		mButtonText = baseButtonText;
		// The foreground is cached once here and restored whenever the example line is not shown.
		mBaseStyleForegroundColor = getForeground();

		return;
	}

	/**
	 * The paintComponent operation is called by the Swing application to render
	 * the button control when it is being disaplayed or refrehsed. The method
	 * draws the standard button graphic and, when the line style is modified,
	 * an example line in place of the label text.
	 */

	public void paintComponent(Graphics standardGraphics) {
		//
		//	Draws Button Representation and Text...
		//
		setText((isEnabled() && mLineStyle.isModified()) ? "" : mButtonText);

		// The label is cleared before the superclass paints, so the example line is not drawn over
		// text. While the button is enabled, setLineStyle must already have been called, because
		// mLineStyle is read here.
		super.paintComponent(standardGraphics);

		if (isEnabled() && mLineStyle.isModified()) {
			//
			//	Samples the Line Style and Draws, Stroke, and Draws Line Example...
			//
			setForeground(mLineStyleForegroundColor);

			Graphics2D enhancedGraphics = (Graphics2D)standardGraphics;
			enhancedGraphics.setColor(mLineStyleForegroundColor);

			enhancedGraphics.setStroke(mButtonLine);

			// The line is centred vertically. With a height of 31, integer division puts it at y =
			// 15.
			enhancedGraphics.drawLine(
					kExternalOffset, getHeight() / 2, 
					getWidth() - kExternalOffset,
					getHeight() / 2);
		} else {
			// This restores the foreground cached at construction.
			setForeground(mBaseStyleForegroundColor);
		}

		return;
	}

	/**
	 * The setLineStyle interface stores the line style configuration for the button. 
	 * The method stores a reference to the line style, takes its tint as the line 
	 * foreground color and creates the drawing stroke. This method should be called 
	 * by the parent anytime that the line style is changed and on its initial construction.
	 */

	public void setLineStyle(LineStyle lineStyle) {

		mLineStyle = lineStyle;
		// The tint is read once, so a later tint change on the line style needs another call here.
		// The stroke is 3 wide and uses the default BasicStroke cap and join.
		mLineStyleForegroundColor = mLineStyle.getLineTint();
		mButtonLine = new BasicStroke(3);

		return;
	}
}
