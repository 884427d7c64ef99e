package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class AlbumMatPageMouseListener extends MouseAdapter {
	final AlbumMatPage page;

	AlbumMatPageMouseListener(AlbumMatPage page) {
		this.page = page;
	}

	public void mouseClicked(MouseEvent me) {
		// Double clicking the image brings up the edit image screen
			page.changeCursor(Cursor.WAIT_CURSOR);
			if(me.getClickCount()==2){
				
				if(!page.buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
					String overID = page.overShape(me.getPoint());
					if(overID!=null){
						if(page.mapMatImageData.containsKey(overID)){
							// Go to edit image screen
							page.buildAlbum1.imageMain1.editImage((ImageData)page.mapMatImageData.get(overID));
							// The crop set is looked up with the same slot ID as the image, so the
							// editor opens on the crop used in this slot.
							Long cSetID = (Long)page.mapMatCropSets.get(overID);
							CropSet cSet = ((ImageData)page.mapMatImageData.get(overID)).getCropSet(cSetID);
							page.buildAlbum1.imageMain1.getImageEditor().setCurrentCropSet(cSet);
							page.changeCursor(Cursor.DEFAULT_CURSOR);
							return;
							}
						}
					else {
						// if its not in an image then it is on the mat so Double click should change the mat
						page.showSelectMat();
						}
					}
				else{
					// In the full screen album designer a double click shows this mat full screen
					page.showMatFullScreen(2);
					
						ImageMain.mainImageMain.getAlbumMain().getFullScreenAlbumDesigner().repaint();
					}	
				}
			else if(me.getClickCount()==1) {
				// Shift click shows the mat full screen
				if(ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner() && me.isShiftDown()){
					page.showMatFullScreen(2);
					ImageMain.mainImageMain.getAlbumMain().getFullScreenAlbumDesigner().repaint();
					}
				else if(!ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner() && me.isShiftDown()){
					page.buildAlbum1.showMatFullScreenNonDesigner(page.thisAlbumMatPage,true);
					}
				}
			page.changeCursor(Cursor.DEFAULT_CURSOR);
		}

	
	 /**
	  * This event is fired when the mouse is released. If this is a popup trigger,
	  * the popup menu is displayed
	  * @param me MouseEvent
	  **/
	public void mouseReleased( MouseEvent me ) {
		if( me.isPopupTrigger() || (me.isControlDown() && !page.bBeingDragged)) {
			page.showPopUpMenu(me);
			return;
			}
		page.bMouseIsDown = false;
		}

	/**
	 * This event is fired when the mouse is pressed. If this is a popup trigger,
	 * the popup menu is displayed. Otherwise, on Mac, holding the mouse down shows the popup menu
	 * @param me MouseEvent
	 */
	public void mousePressed(final MouseEvent me) {
		if(me.isPopupTrigger() || (me.isControlDown() && !page.bBeingDragged)) {
			page.showPopUpMenu(me);
			return;
			}
		page.bMouseIsDown = true;
		// The press time lets the delayed Mac check tell a held press from a later, newer press.
		page.macClickStamp = System.currentTimeMillis();

		if(SystemPreferences.isMac) {
			// A press held for 400 ms with no drag shows the popup. A newer press resets the
			// stamp, so an older thread does not fire. Example: press at 1000 and again at 1300;
			// the first thread wakes near 1400, and 1300+400 is not yet passed, so no popup.
			Thread t = new Thread(new Runnable(){
				public void run() {
					try{
						Thread.sleep(400);
						}
					catch(Exception ex) {
						System.err.println("COULD NOT SLEEP "+ex);
						}
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
					if(page.bMouseIsDown && !page.bBeingDragged) {
						if(page.macClickStamp+400<System.currentTimeMillis()) {
							page.showPopUpMenu(me);
							page.repaint();
							}
						}
						}
						});
					}
				});
			t.start();
			
			}
		}
	}
