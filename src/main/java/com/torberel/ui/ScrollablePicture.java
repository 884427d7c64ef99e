package com.torberel.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Label showing an image at 100 %, for use inside a JScrollPane. A unit scroll moves to the next
 * multiple of the unit increment, so repeated clicks step on a regular grid.
 */
public class ScrollablePicture extends JLabel implements Scrollable {

	private int maxUnitIncrement = 1;

	/**
	 * @param image the image, shown unscaled
	 * @param maxUnitIncrement pixels per unit scroll; values below 1 count as 1
	 */
	public ScrollablePicture(BufferedImage image, int maxUnitIncrement) {
		super(new ImageIcon(image));
		setHorizontalAlignment(SwingConstants.CENTER);
		this.maxUnitIncrement = Math.max(1, maxUnitIncrement);
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		int position = (orientation == SwingConstants.HORIZONTAL) ? visibleRect.x : visibleRect.y;
		int rest = position % maxUnitIncrement;
		// Scrolling back from 17 with a step of 5 moves 2 to reach 15; forward moves 3 to reach 20.
		if (direction < 0)
			return (rest == 0) ? maxUnitIncrement : rest;
		return maxUnitIncrement - rest;
	}

	/**
	 * A block scroll moves one visible width or height less one unit, so some of the old view
	 * stays in sight.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL)
			return Math.max(1, visibleRect.width - maxUnitIncrement);
		return Math.max(1, visibleRect.height - maxUnitIncrement);
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
