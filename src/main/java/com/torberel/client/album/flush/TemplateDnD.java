/*
 * Serves as one shared mouse listener for drag sources and keeps a static registry of drop targets
 * keyed by component. A static initializer builds the drag cursor, using a hand cursor when the
 * icon is missing, and creates the single instance that addDragSource attaches. Mouse drags route
 * to handleDrag and releases to handleDrop, and the helpers build DropTarget events using the move
 * action.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.utils.SystemResources;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class TemplateDnD implements MouseListener, MouseMotionListener
{
	private boolean dragInProgress = false;

	/**
	 * Drop targets keyed by the component they were registered for.
	 */
	protected static HashMap dropListeners = new HashMap();

	/**
	 * Because one instance serves every source component, these instance fields are shared across
	 * all of them.
	 */
	private Component lastComp = null;
	protected static TemplateDnD instance = null;

	private Transferable trans = null;
	
	private static Cursor dragCursor = null;
	
	static {
		// A null icon falls back to the hand cursor below.
		ImageIcon icon = SystemResources.getImageIcon ( "win32_MoveDrop32x32.gif");
		if (icon != null) {
			// Hotspot is the image's top-left corner.
			dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(
					icon.getImage(),
					new Point(0,0),
					"DragCursor");
		}
		else {
			dragCursor = new Cursor( Cursor.HAND_CURSOR);
		}
		
		instance = new TemplateDnD();
	}
	
	/**
	 * Registers the shared instance for both button and motion events on the component.
	 */
	public static void addDragSource( Component c)
	{
		c.addMouseListener( instance);
		c.addMouseMotionListener( instance);
	}
	
	public static void addDropListener( ImageDataDropTarget iTarget)
	{
		// A target with no DropTarget is stored under the null key, which HashMap allows. A later
		// target with the same key replaces the earlier one.
		Component c = ( iTarget.getDropTarget()==null)? null : iTarget.getDropTarget().getComponent();
	    dropListeners.put( c, iTarget);
	}
	
	/**
	 * Keys the target by the component given, whatever its own DropTarget is.
	 */
	public static void addDropListener( ImageDataDropTarget iTarget, Component c)
	{	    
        dropListeners.put( c, iTarget);
	}
	
	private void handleDrag( MouseEvent me)
	{
	}
    
	private Point getCompPoint( Point pt, Component comp) {
		return null; 
	}
	
	private Point getImageMainPt( Component comp, Point pt)
	{			
		return null;
	}
	
	private void handleDrop( MouseEvent me)
	{
	}
	 
	 /**
	  * Move is used for both the drop action and the source actions.
	  */
	 private DropTargetDragEvent getDragEvent( DropTargetContext context, Point pt)
	 {
		 DropTargetDragEvent dTDEvent = new DropTargetDragEvent(
	    			context,
					pt,
					DnDConstants.ACTION_MOVE,
					DnDConstants.ACTION_MOVE);
		
		 return dTDEvent;
	 }	 
	 private DropTargetDropEvent getDropEvent( DropTargetContext context, Point pt)
	 {	 
		 DropTargetDropEvent dt = new DropTargetDropEvent( 	
		 								context,
										pt,
										DnDConstants.ACTION_MOVE,
										DnDConstants.ACTION_MOVE);
		 return dt;
	 }

	
    /**
     * Each drag motion event goes to handleDrag, and button release goes to handleDrop.
     */
    public void mouseDragged(MouseEvent me)
    {
    	handleDrag(me);
    }
    public void mouseReleased(MouseEvent me)
    {
    	handleDrop(me);
    }
    public void mousePressed(MouseEvent me)
    {
    }
	public void mouseClicked(MouseEvent me)
	{
	}
	public void mouseMoved(MouseEvent me)
	{
	}
	public void mouseEntered(MouseEvent me)
	{
	}
	public void mouseExited(MouseEvent me)
	{
	}
}
