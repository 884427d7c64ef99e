/*
 * Closes the album's full-screen mat view when Escape is pressed, first telling BuildAlbum to
 * close it and then disposing the frame it was given.
 */
package com.torberel.client.album;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

class BuildAlbumEscapeListener extends KeyAdapter {
	final BuildAlbum buildAlbum;
	private final JFrame frame;
	
	BuildAlbumEscapeListener(BuildAlbum buildAlbum, JFrame frame) {
		this.buildAlbum = buildAlbum;
		this.frame = frame;
	}
	
	public void keyPressed(KeyEvent ke) {				
		if( ke.getKeyCode() == KeyEvent.VK_ESCAPE ) {
			buildAlbum.closeMatFullScreen();
			frame.dispose();
		}		
	}
}
