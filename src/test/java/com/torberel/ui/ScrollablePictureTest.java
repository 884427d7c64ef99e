/*
 * Checks how ScrollablePicture sizes unit and block scrolls from the visible rectangle and its
 * increment, including increments of zero or below.
 */
package com.torberel.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;

import org.junit.Test;

public class ScrollablePictureTest {

	@Test
	public void unitScrollsStepToTheNextMultipleOfTheIncrement() {
		ScrollablePicture pic = new ScrollablePicture(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), 5);
		Rectangle view = new Rectangle(17, 40, 200, 100);
		// With x at 17 and increment 5, scrolling right reaches 20, a step of 3, and scrolling
		// left reaches 15, a step of 2.
		assertEquals(3, pic.getScrollableUnitIncrement(view, SwingConstants.HORIZONTAL, 1));
		assertEquals(2, pic.getScrollableUnitIncrement(view, SwingConstants.HORIZONTAL, -1));
		// y is 40, already a multiple of 5, so scrolling up moves a full increment.
		assertEquals(5, pic.getScrollableUnitIncrement(view, SwingConstants.VERTICAL, -1));
		// A block scroll is the view height of 100 less one increment of 5, which gives 95.
		assertEquals(95, pic.getScrollableBlockIncrement(view, SwingConstants.VERTICAL, 1));
	}

	@Test
	public void incrementsBelowOneScrollByOnePixel() {
		// The results dialog passes its slot number (-1 .. 3) as the increment.
		ScrollablePicture pic = new ScrollablePicture(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), -1);
		assertEquals(1, pic.getScrollableUnitIncrement(new Rectangle(7, 0, 20, 20), SwingConstants.HORIZONTAL, 1));
		pic = new ScrollablePicture(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), 0);
		assertEquals(1, pic.getScrollableUnitIncrement(new Rectangle(7, 0, 20, 20), SwingConstants.HORIZONTAL, -1));
	}
}
