package com.torberel.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
  * A JPanel implimenting javax.swing.Scrollable
  * an instance of ScrollableJPanel added to a
  * JScrollPane will always use the preferred size to
  * determine if scroll bars are required.</p>
  * 
  * The unit and block increments are both the scroll size set
  * with setScrollIncrement.
  *
  */
 public class ScrollableJPanel extends JPanel implements Scrollable {
	/**
	 * Pixels per scroll step, used for both unit and block increments.
	 */
	protected int scrollSize = 20;
	/**
	  * Constructor
	  */
  public ScrollableJPanel(LayoutManager lm) {
		super(lm);
  }
  public ScrollableJPanel() {
  }
	/**
	  * Set the scrolling ammount in pixels
	  */
	public void setScrollIncrement(int amt) {
		scrollSize = amt;
	}
  /**
	  * Returns the peferred scrolleable viewport size
	  *
	  * @see javax.swing.Scrollable#getPreferredScrollableViewportSize
	  */
  public Dimension getPreferredScrollableViewportSize() {

		// The viewport asks for the full preferred size, so a scroll pane shows bars only when
		// that size does not fit.
		return getPreferredSize();
  }
  /**
    * Returns the block increment of the canvas is paged up or down.
		* The bar increment is defined as the current increment
    *
    * @see javax.swing.Scrollable#getScrollableBlockIncrement
    */

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {

		// Paging moves by the same fixed step as a single unit, not by a viewport's height.
		return scrollSize;
  }
  /**
    * Returns false indicating the scroll pane does not
		* have t track the viewport height
		*
    * @see javax.swing.Scrollable#getScrollableTracksViewportHeight
    */

  public boolean getScrollableTracksViewportHeight() {
		// False for both width and height means the panel keeps its preferred size and scrolls
		// rather than being stretched to the viewport.
		return false;
  }
  /**
    * Returns false indicating the scroll pane does not
		* have t track the viewport width
		*
    * @see javax.swing.Scrollable#getScrollableTracksViewportWidth
    */

  public boolean getScrollableTracksViewportWidth() {
		return false;
  }
  /**
    * Returns the unit increment used when the canvas is scrolled
    * via the up and down buttons
    *
    * @see javax.swing.Scrollable#getScrollableUnitIncrement
    */

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {

    return scrollSize;
  }
}
