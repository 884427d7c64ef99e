package com.torberel.client;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener for the image pane; a double click
 * goes to the image in the main window
 */
 class ImageMouseAdapter extends MouseAdapter {
	
	final StandaloneTDImageEditor editor;
	ImageMouseAdapter( StandaloneTDImageEditor editor ) {
		this.editor = editor;
	}
	
	
	public void mousePressed( MouseEvent e ) {
	}
	
	public void mouseReleased( MouseEvent e ) {
		// Only a release ending a double click counts. It resets the wait cursor, shows the image
		// in the main window and clears the came-from-invoice state.
		if ( e.getClickCount() > 1 ) {
			//switch from image panel to ImageMain Object Tab
			editor.getImagePane().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			ImageMain.mainImageMain.goToImage( editor.getImageData() );
			editor.setCameFromInvoice( false );
		}
	}
	
	
}
