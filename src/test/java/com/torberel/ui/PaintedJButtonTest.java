/*
 * Checks that a PaintedJButton shows its background colour under both the Metal and Nimbus look
 * and feels, by painting it off-screen and reading the pixel at its centre.
 */
package com.torberel.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.Test;

public class PaintedJButtonTest {

	/**
	 * Installs the given look and feel, paints a 60 by 30 swatch with an empty label into an
	 * image, and returns the centre pixel's RGB with alpha masked off; the earlier look and feel
	 * is put back even if painting fails, or Metal if there was none.
	 */
	private int paintedCentre(LookAndFeel laf) throws Exception {
		LookAndFeel before = UIManager.getLookAndFeel();
		UIManager.setLookAndFeel(laf);
		try {
			PaintedJButton swatch = new PaintedJButton("");
			swatch.setBackground(new Color(200, 30, 90));
			swatch.setSize(60, 30);
			BufferedImage shot = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = shot.createGraphics();
			swatch.paint(g);
			g.dispose();
			return shot.getRGB(30, 15) & 0xffffff;
		} finally {
			UIManager.setLookAndFeel(before == null ? new MetalLookAndFeel() : before);
		}
	}

	@Test
	public void swatchShowsItsColourOnLookAndFeelsThatIgnoreButtonBackgrounds() throws Exception {
		// The colour 200, 30, 90 is c8, 1e, 5a in hex.
		assertEquals(0xc81e5a, paintedCentre(new MetalLookAndFeel()));
		assertEquals(0xc81e5a, paintedCentre(new NimbusLookAndFeel()));
	}
}
