package com.torberel.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Icon that draws a text turned on its side, for narrow column headers. Rotation 2 turns it left,
 * so the text reads from bottom to top; any other value turns it right (top to bottom). The text
 * uses the owner's font and foreground.
 */
public class VTextIcon implements Icon {

	public static final int ROTATE_LEFT = 2;

	/**
	 * Pixels left free around the text.
	 */
	private static final int PAD = 2;

	private Component owner = null;
	private String text = null;
	private int rotation = ROTATE_LEFT;

	public VTextIcon(Component owner, String text, int rotation) {
		this.owner = owner;
		this.text = (text == null) ? "" : text;
		this.rotation = rotation;
	}

	private FontMetrics getMetrics() {
		Font f = owner.getFont();
		if (f == null)
			f = new Font("Dialog", Font.PLAIN, 12);
		return owner.getFontMetrics(f);
	}

	/**
	 * The width is the text's line height, the height its length.
	 */
	public int getIconWidth() {
		return getMetrics().getHeight() + 2 * PAD;
	}

	public int getIconHeight() {
		return getMetrics().stringWidth(text) + 2 * PAD;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		FontMetrics fm = getMetrics();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(fm.getFont());
		g2.setColor(owner.getForeground());
		if (rotation == ROTATE_LEFT) {
			// Origin at the bottom left corner, x axis pointing up.
			g2.translate(x + PAD + fm.getAscent(), y + getIconHeight() - PAD);
			g2.rotate(-Math.PI / 2);
		} else {
			// Origin at the top right corner, x axis pointing down.
			g2.translate(x + PAD + fm.getDescent(), y + PAD);
			g2.rotate(Math.PI / 2);
		}
		g2.drawString(text, 0, 0);
		g2.dispose();
	}
}
