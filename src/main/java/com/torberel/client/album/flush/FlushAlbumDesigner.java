package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;

/**
 *	This is the class used to create a full screened flush designer window!
 */
public class FlushAlbumDesigner extends FullScreenDesignerWindow
{
    
  /**
   * Adds nothing to FullScreenDesignerWindow; all behaviour is inherited.
   */
  public FlushAlbumDesigner( ImageMain imageMain){
	  super(imageMain);  
  }    
    
}
