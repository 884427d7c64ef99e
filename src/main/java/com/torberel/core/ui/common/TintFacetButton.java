package com.torberel.core.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * The TintFacetButton subclasses a normal button with a custom paint
 * method. When the button is painted, its interior is filled with the
 * current tint style, inset by two pixels.
 */
public class TintFacetButton extends JButton
{
	//Declare Serial Version ID
	private static final long serialVersionUID = 1L;
	
	//Declare the Active Tint Style
	private Color mTintStyle = null;
	
	//Declare the Public Color Button Constructor Method
	public TintFacetButton()
	{
		//Build the Color Button Selection
		initStyleButton();
	}
	
	//Declare the Internal Tint Color Button Selection Constructor Method
	private void initStyleButton()
	{
		//Set the Tint Style as Default Black
		Color tintColor = new Color(0, 0, 0);
		
		//Set the Tint Style Selection
		this.updateTintStyle(tintColor);
	}
	
	//Declare the Public Tint Style Accession Method
	public Color getTintStyle()
	{
		//Return the Active Tint Style
		return mTintStyle;
	}
	
	//Declare the Public Button Tint Update Procedure
	public void updateTintStyle(Color tintColor)
	{
		//Update the Tint Style for Display
		mTintStyle = tintColor; invalidate(); repaint();
	}
	
	//Declare the Internal Paint Component Method
	public void paint(Graphics graphics)
	{
		//Capture the Component Size
		Dimension fillArea = this.getSize();
		
		//Pass the event in the Inherited Class
		super.paint(graphics);
		
		//Fill the Component's interior with inset 2px spaces
		graphics.setColor(mTintStyle);
		// Painted after super.paint so the tint covers the button face and leaves a 2-pixel rim on
		// every side; a 30x20 button gets a 26x16 fill starting at (2,2).
		graphics.fillRect(2, 2, (fillArea.width - 4), (fillArea.height - 4));
	}
}
