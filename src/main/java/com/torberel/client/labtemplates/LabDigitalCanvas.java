package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * An extension of the DigitalCanvas that does not allow the selection of any layers and has no
 * right click menu.
 *  
 */
public class LabDigitalCanvas extends DigitalCanvas {

	public LabDigitalCanvas(ImageProject iProj, TemplateDesigner des) {
		super(iProj,des);
	}
	
	public LabDigitalCanvas(TemplateDesigner des, ImageProject iProj,
			File openFrom) throws Exception {
		super(des, iProj, openFrom);
	}

	public LabDigitalCanvas(TemplateDesigner des, ImageProject iProj,
			File openFrom, int maxDimension) throws Exception {
		super(des, iProj, openFrom, maxDimension);
	}
	
	/**
	 * Never reports a layer as selected.
	 */
	public boolean isLayerSelected(Layer layer) {
		// Because this returns false for every layer, lab templates cannot be selected layer by
		// layer.
		return false;
	}
		
	/**
	 * Disable the right click on the lab digital canvas.
	 */
	protected void showPopupMenu(Point pt) {
		// The popup is suppressed by returning without building a menu.
		return;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Action events from the canvas trigger nothing here.
		e.getActionCommand();
	}
}
