package com.torberel.utils;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * A CustomCursorDragSource gives the default drag source a consistent
 * drag icon when dragging within the vm: every drag uses the same
 * image, whatever image the caller passes in.
 */


public class CustomCursorDragSource extends DragSource {
	
	// If there's an exception trying to drag, this is the
	// dragRecognizer that can be reset.
	private DragGestureRecognizer dragRecognizer = null;
	
	public CustomCursorDragSource(DragGestureRecognizer dragRecognizer) {
		super();
		this.dragRecognizer = dragRecognizer;
	}
	
	private Image imgCursor = SystemResources.getImageIcon("win32_MoveDrop32x32.gif").getImage();

	public void startDrag(DragGestureEvent trigger, Cursor dragCursor, Image dragImage, Point offset, Transferable t, DragSourceListener dsl) throws InvalidDnDOperationException {
		super.startDrag(trigger, dragCursor, imgCursor, offset, t, dsl);
	}
	
	public void startDrag(DragGestureEvent trigger, Cursor dragCursor, Image
	      dragImage, Point offset, Transferable t, DragSourceListener dsl, FlavorMap map) throws InvalidDnDOperationException 
	{
		try {
			super.startDrag(trigger, dragCursor, imgCursor, offset, t, dsl, map);
		}catch( InvalidDnDOperationException e) {
			System.err.println("Caught the DND error, trying to reset " + e);
			if( dragRecognizer != null ) {
				dragRecognizer.resetRecognizer();

				try{
					super.startDrag(trigger, dragCursor, imgCursor, offset, t, dsl, map);
				}catch( InvalidDnDOperationException ee) {
					System.err.println("TRYING TO CATCH THE DND ERROR THE 2nd TIME DIDN't work " + ee);
				}
			}
		}
	}

	
	public void startDrag(DragGestureEvent trigger, Cursor dragCursor, Transferable t, DragSourceListener dsl) {
		super.startDrag(trigger, dragCursor, imgCursor, new Point(0,0), t, dsl);
	}
}
