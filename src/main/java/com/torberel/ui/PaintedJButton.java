package com.torberel.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * Colour swatch button. It paints its own background colour and text, so the swatch shows the
 * colour on every look and feel, including those (such as Aqua) that ignore a button's
 * background. The text is drawn in black or white, whichever stands out from the colour.
 */
public class PaintedJButton extends JButton {

	public PaintedJButton(String text) {
		super(text);
		setContentAreaFilled(false);
		setFocusPainted(false);
	}

	protected void paintComponent(Graphics g) {
		Insets in = getInsets();
		Color bg = getBackground();
		g.setColor(bg);
		g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);

		String text = getText();
		if (text != null && text.length() > 0) {
			// Perceived brightness 0..255; light colours get black text.
			int brightness = (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000;
			g.setColor(brightness >= 128 ? Color.black : Color.white);
			g.setFont(getFont());
			FontMetrics fm = g.getFontMetrics();
			int x = (getWidth() - fm.stringWidth(text)) / 2;
			int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
			g.drawString(text, x, y);
		}
	}
}
