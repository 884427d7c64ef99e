package com.torberel.client.webalbum;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.utils.SystemPreferences;

import java.awt.dnd.DropTarget;

/**
 * 
 *
 * @see ImageDataDropTarget
 * In acutal fact this is just ImageDataDropTarget with an exced init method
 * 
 */
public class WebAlbumDropTarget extends ImageDataDropTarget{

	/**
	 * Constructor with listener
	 * @param listener
	 */
	public WebAlbumDropTarget(DnDListener listener){
		super(listener);
	}
	
	/**
	 * @see ImageDataDropTarget
	 * Only difference is that this sets the DnD listener for the mac--windows is compatible
	 * @param dTarget
	 */
	public void setDropTarget(DropTarget dTarget){
		// On Mac the target is also registered with WebAlbumDnD, so mouse-driven drags reach it.
		// Elsewhere only the AWT drop target is used.
		this.dropTarget = dTarget;
		if (SystemPreferences.isMac)
			WebAlbumDnD.addDropListener(this);
	}
}
