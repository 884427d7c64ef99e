package com.torberel.client;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Scroll pane that scrolls by itself while an image drag hovers near the edge of its viewport,
 * also over child components with drop targets of their own. It follows every drag started in
 * this program; while the pointer is inside the viewport it asks the view to autoscroll at the
 * pointer (views implementing Autoscroll decide how far), otherwise it scrolls a step when the
 * pointer is within EDGE pixels of an edge.
 */
public class ImageDragAutoScrollPane extends JScrollPane {

	/**
	 * Width of the edge band for views that do not implement Autoscroll.
	 */
	static final int EDGE = 30;

	/**
	 * Delay between scroll steps while the pointer rests in place.
	 */
	static final int STEP_DELAY = 100;

	/**
	 * Screen location of the pointer during the current drag; null when no drag is over the
	 * viewport.
	 */
	private Point dragLocation = null;

	private Timer timer = null;

	private DragSourceAdapter dragListener = new DragSourceAdapter() {
		public void dragMouseMoved(DragSourceDragEvent dsde) {
			dragLocation = dsde.getLocation();
			if (dragLocation != null && isOverViewport(dragLocation)) {
				if (!timer.isRunning())
					timer.start();
			} else {
				timer.stop();
			}
		}

		public void dragDropEnd(DragSourceDropEvent dsde) {
			dragLocation = null;
			timer.stop();
		}
	};

	public ImageDragAutoScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		timer = new Timer(STEP_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (dragLocation == null || !isOverViewport(dragLocation))
					timer.stop();
				else
					autoscroll(dragLocation);
			}
		});
	}

	private boolean isOverViewport(Point screen) {
		if (!getViewport().isShowing())
			return false;
		Point p = new Point(screen);
		SwingUtilities.convertPointFromScreen(p, getViewport());
		return new Rectangle(getViewport().getSize()).contains(p);
	}

	/**
	 * One scroll step for the pointer at the given screen location.
	 */
	void autoscroll(Point screen) {
		Component view = getViewport().getView();
		if (view == null)
			return;
		Point p = new Point(screen);
		SwingUtilities.convertPointFromScreen(p, view);
		if (view instanceof Autoscroll) {
			((Autoscroll) view).autoscroll(p);
			return;
		}
		Rectangle visible = getViewport().getViewRect();
		Rectangle target = new Rectangle(visible);
		if (p.y - visible.y < EDGE)
			target.y -= EDGE;
		else if (visible.y + visible.height - p.y < EDGE)
			target.y += EDGE;
		if (p.x - visible.x < EDGE)
			target.x -= EDGE;
		else if (visible.x + visible.width - p.x < EDGE)
			target.x += EDGE;
		if (!target.equals(visible) && view instanceof javax.swing.JComponent)
			((javax.swing.JComponent) view).scrollRectToVisible(target);
	}

	public void addNotify() {
		super.addNotify();
		DragSource ds = DragSource.getDefaultDragSource();
		ds.removeDragSourceMotionListener(dragListener);
		ds.removeDragSourceListener(dragListener);
		ds.addDragSourceMotionListener(dragListener);
		ds.addDragSourceListener(dragListener);
	}

	public void removeNotify() {
		DragSource ds = DragSource.getDefaultDragSource();
		ds.removeDragSourceMotionListener(dragListener);
		ds.removeDragSourceListener(dragListener);
		timer.stop();
		super.removeNotify();
	}
}
