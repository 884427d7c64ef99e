package com.torberel.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JToolBar;
import javax.swing.Scrollable;

/**
 * A JToolBar implementing javax.swing.Scrollable, in the manner of ScrollableJPanel: inside a
 * JScrollPane it keeps its preferred size and scrolls by a fixed number of pixels, used for both
 * unit and block increments.
 */
public class ScrollableJToolBar extends JToolBar implements Scrollable {

	/**
	 * Pixels per scroll step.
	 */
	protected int scrollSize = 20;

	public ScrollableJToolBar(int unitIncrement) {
		scrollSize = unitIncrement;
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return scrollSize;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return scrollSize;
	}
}
