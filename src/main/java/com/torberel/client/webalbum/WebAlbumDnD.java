package com.torberel.client.webalbum;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.client.ImageMain;
import com.torberel.utils.DnD;
import com.torberel.utils.SystemResources;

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
 * 
 * Implements custom dnd in the web album application.
 * 
 *
 */
public class WebAlbumDnD implements MouseListener, MouseMotionListener{
	
	/**The parent frame to attach listeners**/
	protected Frame parent = WebAlbumManager.me.getImageMain();
	/**whether a drag is currently in progress**/
	private boolean dragInProgress = false;
	/**mapping of components to their drop targets**/
	protected static HashMap dropListeners = new HashMap();
	/**compoent the mouse was previously over**/
	private Component lastComp = null;
	/**instance**/
	protected static WebAlbumDnD instance = null;
	/**the current transferable of the drag**/
	private Transferable trans = null;
	/**the closed move hand**/
	private static Cursor dragCursor = null;

	static{
		
		// The cursor's hot spot is the image's top-left corner. If the icon cannot be loaded, the
		// system hand cursor is used.
		dragCursor = null;
		ImageIcon icon = SystemResources.getImageIcon("win32_MoveDrop32x32.gif");
		//use the custom cursor if available, else a system cursor
		if (icon != null){
			dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(
					icon.getImage(), new Point(0,0),"DragCursor");
		}
		else
			dragCursor = new Cursor(Cursor.HAND_CURSOR);
		// Created last, so dragCursor is already set. Building the instance reads
		// WebAlbumManager.me.getImageMain(), so that must be set before this class is first used.
		instance = new WebAlbumDnD();
	}
	
	/**
	 * Add a listen to a source that has data that can be dragged already.
	 * 
	 */
	public static void addDragSource(Component c){
		// Every source shares the one instance, so only one drag can be tracked at a time.
		c.addMouseListener(instance);
		c.addMouseMotionListener(instance);
	}
	
	/**
	 * Register a drop target under the component of its AWT drop target
	 * (or null if it has none).
	 */
	public static void addDropListener(ImageDataDropTarget iTarget){
		// A target without an AWT drop target is stored under a null key. A later target for the
		// same component replaces the earlier one.
		Component c = iTarget.getDropTarget()==null?null:iTarget.getDropTarget().getComponent();
		dropListeners.put(c, iTarget);
	}
	
	/**
	 * 
	 * @param iTarget
	 * @param c the object to listen for instead of what AWT reports
	 */
	public static void addDropListener(ImageDataDropTarget iTarget, Component c){
		dropListeners.put(c, iTarget);
	}
	
	/**
	 * Starts a drag if needed and forwards enter, over and exit events to the drop targets
	 * under the mouse.
	 */
	private void handleDrag(MouseEvent me){
		Point pt = me.getPoint();
		// A drag starts on the first mouseDragged whose source is a DnDSource offering a non-null
		// transferable. Until then, each drag event asks again.
		if (!dragInProgress){
			Object obj = me.getSource();
			if (obj instanceof DnD.DnDSource){
				trans = ((DnD.DnDSource)obj).handleDragRecgonized(me.getPoint());
			}
			if (trans == null)
				return;
			parent.setCursor(dragCursor);
			if (parent instanceof ImageMain)
				ImageMain.mainImageMain.getAlbumMain().setCursor(dragCursor);
			dragInProgress = true;
		}
		if (me.getSource() instanceof Component){
			// Mouse points are relative to the source, but findComponentAt needs them relative to
			// the parent frame.
			pt = (getImageMainPt((Component)me.getSource(), pt));
		}
		// findComponentAt returns the deepest component, so only a component registered exactly,
		// not its container, receives events.
		Component c = parent.findComponentAt(pt);
		if (c != null && dropListeners.containsKey(c)){
			ImageDataDropTarget iTarget = (ImageDataDropTarget)dropListeners.get(c);
			// On entering a new target, the new one gets dragEnter first, then the previous one
			// gets dragExit.
			if (!c.equals(lastComp)){
				iTarget.dragEnter(getDragEvent(iTarget.getDropTarget().getDropTargetContext(), 
						getCompPoint(pt, iTarget.getDropTarget().getComponent()) ));
				if  (lastComp != null){
					ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(lastComp);
					it.dragExit(new DropTargetEvent(it.getDropTarget().getDropTargetContext()));
				}
				lastComp = c;
			}else{
				//still over the same component, fire a drag over
				Point ptOnC = getCompPoint(pt, iTarget.getDropTarget().getComponent());
				iTarget.dragOver(getDragEvent(iTarget.getDropTarget().getDropTargetContext(), 
						getCompPoint(pt, iTarget.getDropTarget().getComponent())));
			}
			return;
		}
		// Over no registered target, the last target is told the drag left it.
		if  (lastComp != null){
			ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(lastComp);
			if (it != null)
				it.dragExit(new DropTargetEvent(it.getDropTarget().getDropTargetContext()));
			lastComp = null;
		}
	}
	
	/**
	 * Convert a point on the parent frame to a point on the given component
	 * @param pt
	 * @param comp
	 * @return
	 */
	private Point getCompPoint(Point pt, Component comp){
		// Converts a parent point to screen, then to the component. E.g. pt (10,20), parent at
		// (100,50), component at (105,60): (110,70) minus (105,60) gives (5,10). Both must be
		// showing on screen.
		Point p1 = comp.getLocationOnScreen();
		Point p2 = parent.getLocationOnScreen();
		int x = pt.x+p2.x;
		int y = pt.y+p2.y;
		return new Point(x-p1.x, y-p1.y);
	}
	
	/**
	 * Converts a source point to a parent point. E.g. source at screen (200,150), pt (5,5), parent
	 * at (100,50): (205,155) minus (100,50) gives (105,105).
	 */
	private Point getImageMainPt(Component comp, Point pt){
		//get the points, 
		Point pt2 = comp.getLocationOnScreen();
		//get the point on the image main frame on the screen
		Point pt3 = parent.getLocationOnScreen();
		//get the pt on the screen
		Point pt4 = new Point(pt2.x+pt.x, pt2.y+pt.y);
		//now subtract the pt off the locaiton of image main
		return new Point(pt4.x-pt3.x, pt4.y-pt3.y);
	}
	
	/**
	 * Ends a drag in progress and hands the transferable to the drop target under the mouse.
	 */
	private void handleDrop(MouseEvent me){
		// Only acts if handleDrag started a drag. The flag is cleared first.
		if (dragInProgress){
			dragInProgress = false;
			//get the point on the screen
			Point ptOnIM = getImageMainPt((Component)me.getSource(), me.getPoint());
			//	get the component
			Component c = parent.findComponentAt(ptOnIM);
			//if the new component is not the last comp, exit the last comp
			if ( lastComp != null && !lastComp.equals(c) ){
				ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(lastComp);
				if (it != null)
					it.dragExit(new DropTargetEvent(it.getDropTarget().getDropTargetContext()));
			}

			ImageDataDropTarget it = (ImageDataDropTarget)dropListeners.get(c);
			if (it != null){
				//convert the current point to the point on the component
				Point ptOnC = getCompPoint(ptOnIM, c);
				it.handleDrop(ptOnC, trans);
			}
			// The source is told the drag ended whether or not a target took the drop.
			Object dropSrc = me.getSource();
			if (dropSrc instanceof DnD.DnDSource)
				((DnD.DnDSource)dropSrc).handleDropEnd(me.getPoint());
			parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if (parent instanceof ImageMain)
				ImageMain.mainImageMain.getAlbumMain().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			// Clears state so the next drag starts fresh.
			lastComp = null;
			trans=null;
		}
	}
	
	private DropTargetDragEvent getDragEvent(DropTargetContext context, Point pt){
		// Drag events always report a move, both as the drop action and as the allowed source
		// actions.
		int action = DnDConstants.ACTION_MOVE;
		return new DropTargetDragEvent(context, pt, action, action);
	}
	
	private DropTargetDropEvent getDropEvent(DropTargetContext context, Point pt){
		int action = DnDConstants.ACTION_MOVE;
		return new DropTargetDropEvent(context, pt, action, action);
	}

	public void mouseDragged(MouseEvent me) {
		handleDrag(me);
	}

	public void mouseMoved(MouseEvent me) {
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
		
	}

	public void mouseExited(MouseEvent me) {}

	public void mousePressed(MouseEvent me) {}

	public void mouseReleased(MouseEvent me) {
		handleDrop(me);
	}

}
