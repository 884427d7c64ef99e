/*
 * Projection-sales canvas that paints on the projection background colour and takes dropped images
 * through a template drop target. It forwards the first dropped image and the user's orientation
 * choices to the FullScreenProjection it reaches through templateDesigner1. A right-click popup
 * shows a single remove-frame item when a template is displayed, and otherwise two orientation
 * check items. Remove-frame actions go to the template thumbs panel, while the orientation
 * commands come back to actionPerformed here. isLayerSelected always returns false.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageFrame;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDropTarget;
import com.torberel.utils.ImageData;

import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ProjectionCanvas extends DigitalCanvas{
	
	public ProjectionCanvas(ImageProject iProj, ProjectionSalesDesigner des)
	{
		super(iProj, des);
	}	
	public ProjectionCanvas(ProjectionSalesDesigner des, ImageProject iProj, File openFrom) throws Exception
	{
		super(des, iProj, openFrom, true);
	}
	
	public ProjectionCanvas(ProjectionSalesDesigner des, ImageProject iProj, File openFrom, int maxDimension) throws Exception
	{
		super(des, iProj, openFrom, maxDimension, true);
	}
	
	protected void init()
	{
		super.init();
		// Opaque, so Swing fills the canvas with the background colour set next.
		setOpaque(true);
		setBackground(FullScreenProjection.BACKGROUND_COLOR);
		setOpaque(true);		
	}
	
	protected void setupDnD()
	{
		// The drop target is bound to this canvas, wrapped in an AWT DropTarget and given that
		// DropTarget back, and this canvas is registered as its album image listener.
		ImageDataDropTarget iTarget = new TemplateDropTarget(this);
		setDropTarget( new DropTarget( this, iTarget));
		iTarget.setDropTarget(getDropTarget());		
		iTarget.setAlbumImageListener(this);
	}



	/**
	 * Sets the orientation for all frames to horizontal (0) or vertical (1).
	 * @param orientation
	 */
	public void setOrientation(int orientation)
	{
		double dbAR = getCanvasWidth()/getCanvasHeight();
		int rotation;
		
		// The rotation is added to each frame's current rotation rather than replacing it: a frame
		// at 0 becomes 90 after setOrientation(0) and 180 after a second call. Any value other
		// than 0 or 1 adds 0.
		switch(orientation)
		{
			case 0: //horizontal
				rotation=90;
			break;			
			case 1: //vertical
				rotation=-90;
			break;
			
			default:
				rotation=0;
			break;
		}
		
		//adjust frame rotations
		for(Iterator itr = layers.iterator();itr.hasNext();)
		{
			Layer layer = (Layer)itr.next();
			// Only FrameLayer layers are rotated, and only through their first image area, which
			// must be an ImageFrame.
			if(layer instanceof FrameLayer)
			{
				ImageFrame iFrame = ((ImageFrame)layer.getFirstImageArea());
				iFrame.setImageRotation(iFrame.getImageRotation()+rotation);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.client.album.flush.DigitalCanvas#isLayerSelected(com.torberel.client.album.flush.Layer)
	 */
	public boolean isLayerSelected(Layer layer)
	{
		// Returns false whatever layer is passed in.
		return false;
	}
	
	public void setImageList(ArrayList list, Point pt)
	{
		// Only the first entry of the list is used and pt is ignored; an empty list makes
		// ArrayList.get throw IndexOutOfBoundsException.
		ImageData iData = (ImageData) list.get(0);
		FullScreenProjection fsp = (FullScreenProjection) templateDesigner1.getFullScreenDesigner();
		fsp.setProjectionImage(iData);
	}
	
	
	public void mousePressed(MouseEvent me)
	{
		// The popup trigger is checked on both press and release because Swing platforms differ in
		// which of the two events carries it.
		if(me.isPopupTrigger())
			showPopupMenu(me.getPoint());
		
		((FullScreenProjection)templateDesigner1.getFullScreenDesigner()).requestFocusInWindow();
	}
	
	public void mouseReleased(MouseEvent me)
	{
		if(me.isPopupTrigger())
			showPopupMenu(me.getPoint());		
	}
	
	protected void showPopupMenu(Point pt)
	{		
		FullScreenProjection fsp = (FullScreenProjection) templateDesigner1.getFullScreenDesigner();			
		
		JPopupMenu popUpMenu = new JPopupMenu();
		ProjectionTemplateThumbs ptt = (ProjectionTemplateThumbs) fsp.getTemplateThumbs();		
		// The menu depends on whether the thumbs panel reports a template as displayed.
		if(ptt.isTemplateDisplayed())
		{
			JMenuItem menuItem = new JMenuItem("Remove Frame");				
			// This item's action goes to the template thumbs with command "removetemplate", not to
			// this canvas.
			menuItem.addActionListener(templateDesigner1.getFullScreenDesigner().getTemplateThumbs());
			menuItem.setActionCommand("removetemplate");
			popUpMenu.add(menuItem);
		}
		else
		{
			// Each check item is ticked when fsp.getOrientation() matches it: 0 for horizontal, 1
			// for vertical.
			JMenuItem menuItem = new JCheckBoxMenuItem("Horizontal Orientation", (fsp.getOrientation()==0));
			menuItem.setActionCommand("horOrientation");
			menuItem.addActionListener(this);
			popUpMenu.add(menuItem);
			
			menuItem = new JCheckBoxMenuItem("Vertical Orientation", (fsp.getOrientation()==1));
			menuItem.setActionCommand("vertOrientation");
			menuItem.addActionListener(this);
			popUpMenu.add(menuItem);
		}
					
		popUpMenu.show(this, pt.x, pt.y);		
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		// A null command is ignored, and any command other than the two orientation commands does
		// nothing.
		if(cmd!=null)
		{
			FullScreenProjection fsp = (FullScreenProjection) templateDesigner1.getFullScreenDesigner();
			if("horOrientation".equals(cmd))
				fsp.setOrientation(FullScreenProjection.ORIENTATION_HORIZONTAL);
			else if("vertOrientation".equals(cmd))
				fsp.setOrientation(FullScreenProjection.ORIENTATION_VERTICAL);
		}
	}
}
