/*
 * Drags run on plain mouse events rather than native drag and drop. Each registered source
 * component sends its drag and release events to one shared instance. That instance asks the
 * source for a Transferable and sets the drag cursor on the main frame. It then hit-tests the
 * frame under the pointer and calls dragEnter, dragOver, dragExit and handleDrop on the
 * ImageDataDropTarget registered for that component. The drag flag, the Transferable and the last
 * hovered component live on that single instance, so one drag is tracked at a time and a mouse
 * release resets it.
 */
package com.torberel.utils;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.client.ImageMain;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * The DnD Class is a mouse-driven drag and drop implementation
 * within the application's main frame, dispatching drag and drop
 * events to the registered drop targets itself.
 */
public class DnD implements MouseListener, MouseMotionListener
{
	/**
	 * Built once in the static block, falling back to the hand cursor when the icon cannot be
	 * loaded.
	 */
	private static Cursor dragCursor = null;
	
	private boolean dragInProgress = false;

	/** Maps the Components that can be dropped on to their drop targets. */
	private static HashMap dropListeners = new HashMap();
	
	/**
	 * The drop-target component the pointer was last over; it decides between dragEnter and
	 * dragOver, and which target receives dragExit.
	 */
	private Component lastComp = null;
	
	static{
		ImageIcon icon = SystemResources.getImageIcon("win32_MoveDrop32x32.gif");

		if( icon != null ){
			dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(),
															new Point(0,0),
															"DragCursor");
		}else {
			dragCursor = new Cursor(Cursor.HAND_CURSOR);
		}
	}

	/**
	 * A component that can start a drag.
	 */
	public static interface DnDSource
	{
		public abstract Transferable handleDragRecgonized(Point point);

		public abstract void handleDropEnd(Point point);

		public abstract void addMouseListener(MouseListener listener);

		public abstract void addMouseMotionListener(MouseMotionListener listener);
	}

	private static DnD instance = null;

	private Transferable trans = null;

	/**
	 * Read once at class load; all hit-testing and coordinate conversion is relative to this
	 * frame.
	 */
	protected static Frame parent = ImageMain.mainImageMain;

	protected DnD() {}

	/**
	 * Every source added by addDragSource shares this one listener, and with it the drag state
	 * below.
	 */
	static
	{
		instance = new DnD();
	}
	
	public static void addDragSource( Component c )
	{
		c.addMouseListener(instance);
		c.addMouseMotionListener(instance);
	}

	public static void addDropListener( ImageDataDropTarget iTarget )
	{
		// The key is the target's own component, and handleDrag looks up the deepest component
		// returned by findComponentAt, so a child of the registered component does not match.
		Component c = iTarget.getDropTarget() == null ? null : iTarget.getDropTarget().getComponent();
		dropListeners.put(c, iTarget);
	}

	private void handleDrag(MouseEvent me)
	{
		Point pt = me.getPoint();

		// On the first drag event the source supplies the data; while trans stays null the event
		// is ignored and the next drag event asks again.
		if (!dragInProgress)
		{
			Object obj = me.getSource();
			if (obj instanceof DnDSource)
			{
				DnDSource dndSource = (DnDSource)obj;
				trans = dndSource.handleDragRecgonized(me.getPoint());
			}
			if (trans == null)
			{
				return;
			}

			parent.setCursor(dragCursor);
			if (parent instanceof ImageMain)
			{
				ImageMain.mainImageMain.getAlbumMain().setCursor(dragCursor);
			}
			dragInProgress = true;
		}

		if(me.getSource() instanceof Component)
			pt = getImageMainPt((Component)me.getSource(),pt);

		Component c = parent.findComponentAt(pt);
		
		if (c != null && dropListeners.containsKey(c))
		{
			ImageDataDropTarget iTarget = ((ImageDataDropTarget)dropListeners.get(c));
			// On entering a new target, dragEnter goes to the new target before dragExit goes to
			// the previous one.
			if (!c.equals(lastComp)) 
			{
				iTarget.dragEnter(getDragEvent(
						iTarget.getDropTarget().getDropTargetContext(), 
						getCompPoint(pt, iTarget.getDropTarget().getComponent())));
				
				if (lastComp != null)
				{
					ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(lastComp);
					
					it.dragExit(new DropTargetEvent(it.getDropTarget().getDropTargetContext())); 
				}
				lastComp = c;
			} 
			else 
			{
				getCompPoint(pt, iTarget.getDropTarget().getComponent());
				
				iTarget.dragOver(getDragEvent(
						iTarget.getDropTarget().getDropTargetContext(), 
						getCompPoint(pt, iTarget.getDropTarget().getComponent())));
			}
		}
		else 
		{
			if(lastComp != null)
			{
				ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(lastComp);
				
				if(it!=null)
					it.dragExit(new DropTargetEvent(it.getDropTarget().getDropTargetContext()));
				lastComp = null;
			}
		}
	}

	private Point getCompPoint(Point pt, Component comp){
		int x,y;
		Point p1 = comp.getLocationOnScreen();
		Point p2 = parent.getLocationOnScreen();
		// Converts a frame point to screen coordinates by adding the frame's screen origin, then
		// subtracts the component's origin. For example, a frame at (100,50), a component at
		// (130,90) and pt (40,60) give screen (140,110) and a result of (10,20).
		x = pt.x + p2.x;
		y = pt.y + p2.y;
		
		return new Point(x - p1.x,y - p1.y);
	}

	private Point getImageMainPt(Component comp, Point pt)
	{
		Point pt2 = comp.getLocationOnScreen();
		Point pt3 = parent.getLocationOnScreen();
		Point pt4 = new Point(pt2.x + pt.x, pt2.y + pt.y);
		return new Point(pt4.x - pt3.x, pt4.y - pt3.y);
	}

	private void handleDrop(MouseEvent me)
	{
		if (dragInProgress)
		{
			dragInProgress = false;
			// The release event's source is cast to Component, so drag sources must be Components.
			Point ptOnIM = getImageMainPt((Component)me.getSource(), me.getPoint());
			Component c = parent.findComponentAt(ptOnIM);

			// dragExit is skipped when the release lands on the last hovered target, since that
			// target gets handleDrop instead.
			if (lastComp != null && !lastComp.equals(c))
			{
				ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(lastComp);
				if(it!=null)
					it.dragExit(new DropTargetEvent(it.getDropTarget().getDropTargetContext()));
			}

			ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(c);
			if (it != null)
			{
				Point ptOnC = getCompPoint(ptOnIM, c);
				it.handleDrop(ptOnC, trans);
			}

			Object dropSrc = me.getSource();
			if (dropSrc instanceof DnDSource)
			{
				((DnDSource)dropSrc).handleDropEnd(me.getPoint());
			}
			parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if (parent instanceof ImageMain)
			{
				ImageMain.mainImageMain.getAlbumMain().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			
			// Clearing both fields makes the next drag start fresh and ask its source for new
			// data.
			lastComp = null;
			trans = null;
		}
	}

	private DropTargetDragEvent getDragEvent(DropTargetContext context, Point pt)
	{
		// Both the source actions and the user action are reported as a move.
		int action = DnDConstants.ACTION_MOVE;
		return new DropTargetDragEvent(context, pt, action, action);
	}

	private DropTargetDropEvent getDropEvent(DropTargetContext context, Point pt)
	{
		int action = DnDConstants.ACTION_MOVE;
		return new DropTargetDropEvent(context, pt, action, action);
	}
	
	public void mouseDragged(MouseEvent me)
	{
		handleDrag(me);
	}
	
	public void mouseReleased(MouseEvent me)
	{	
		handleDrop(me);
	}

	public void mousePressed(MouseEvent me){}
	public void mouseClicked(MouseEvent me){}
	public void mouseMoved(MouseEvent me){}
	public void mouseEntered(MouseEvent me){}
	public void mouseExited(MouseEvent me){}
}
