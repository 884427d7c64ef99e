package com.torberel.client.album;

import java.awt.event.MouseEvent;

class AlbumLightTablePopupTask implements Runnable {
    
    final AlbumLightTable.MyMouseListener listener;
    private final MouseEvent event;
    
    AlbumLightTablePopupTask(AlbumLightTable.MyMouseListener listener, MouseEvent event) {
        this.listener = listener;
        this.event = event;
    }
    
    /* 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        //wait a certian amount of time and if the mouse
        //is still down, show the popup
        try { Thread.sleep(400); } catch(Exception ex) {
            System.err.println(new StringBuffer("COULD NOT SLEEP ").append(ex).toString());
        }// wait a moment
        
        //after a while check again whether the mouse is still down
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() {
        if(listener.bMouseIsDown) {
            listener.lightTable.popup(event);
        }
        } });
        
    }//End of run()
    
}//End of AlbumLightTablePopupTask
