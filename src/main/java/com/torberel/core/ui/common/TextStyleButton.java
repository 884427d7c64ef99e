/*
 * Button that previews a TextStyle. While it is enabled and the style is marked modified, it
 * paints with the style's font name as its label, the style's font at the button's size and the
 * style's tint; otherwise it shows the text, font and colour it had when constructed. setTextStyle
 * must be called before the first paint, because paintComponent reads mTextStyle.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.TextStyle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JButton;

public class TextStyleButton extends JButton {

	private static final long serialVersionUID = 1L;
	
	//
	// holds current style settings
	//
	TextStyle mTextStyle;
	
	private String mBaseStyleText;
	private String mTextStyleText;
	private Color mBaseStyleForegroundColor;
	private Font mBaseStyleFont;
	private Font mTextStyleFont;
	private Color mTextStyleForegroundColor;
	
	public TextStyleButton(String text) {
		super(text);

		mBaseStyleText = text;
		mBaseStyleFont = getFont();
		mBaseStyleForegroundColor = getForeground();
		
	}

	public void paintComponent(Graphics standardGraphics) {

		// Chosen on every paint, so a change to the enabled state or the style's modified flag
		// shows at the next repaint.
		if(isEnabled() && mTextStyle.isModified()) {
			setText(mTextStyleText);
			setFont(mTextStyleFont);
			setForeground(mTextStyleForegroundColor);
		}
		else {
			setText(mBaseStyleText);
			setFont(mBaseStyleFont);
			setForeground(mBaseStyleForegroundColor);
		}

		super.paintComponent(standardGraphics);
	}
	
	public void setTextStyle(TextStyle textStyle) {
		mTextStyle = textStyle;
		mTextStyleText = mTextStyle.getFontName();
		// sized to the button's current font size
		mTextStyleFont = mTextStyle.getTextFont().deriveFont((float)getFont().getSize());	
		mTextStyleForegroundColor = mTextStyle.getFontTint();
	}
}
