/*
 * Window listener that disposes the given AlbumFullScreen when the watched window starts closing;
 * no other window event is handled.
 */
package com.torberel.client.album;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class BuildAlbumWindowCloser extends WindowAdapter {		
	final BuildAlbum buildAlbum;
	private final AlbumFullScreen fullScreen;
	
	BuildAlbumWindowCloser(BuildAlbum buildAlbum,
			AlbumFullScreen fullScreen) {
		this.buildAlbum = buildAlbum;
		this.fullScreen = fullScreen;
	}
	
	public void windowClosing( WindowEvent e ) {
		fullScreen.dispose();	
	}		
}
