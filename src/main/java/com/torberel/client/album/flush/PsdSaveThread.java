/*
 * Shows a "Saving as PSD" progress dialog on its own thread and repaints it roughly every quarter
 * second while the designer's isSavePSDVisible flag stays true. The flag is read under the lock
 * object passed to the constructor, and the loop ends only when it reads false. Afterwards the
 * frame cursor is restored and the dialog disposed.
 */
package com.torberel.client.album.flush;

import com.torberel.ui.MessageDialog;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Cursor;
import java.awt.Graphics;

class PsdSaveThread extends Thread {
    final TemplateDesigner templateDesigner;
    private final Object objLock;
    
    PsdSaveThread( TemplateDesigner td, Object objLock)
    {
        this.templateDesigner = td;
        this.objLock = objLock;
    }

    public void run()
    {
        //create the PSD saving progress dialog
        templateDesigner.psdSaveDialog = new MessageDialog(
            templateDesigner.fullScreenDesigner1.getFrame(),
            "Saving as PSD",
            "Please wait...",
            SystemResources.getImageIcon( "hourglass.gif"));


        // On the Mac the dialog is widened by 50 pixels, keeping its height.
        if (SystemPreferences.isMac)
        {
        	templateDesigner.psdSaveDialog.setSize(templateDesigner.psdSaveDialog.getWidth()+50,
        			templateDesigner.psdSaveDialog.getHeight());
        }
        
        // The wait cursor goes on the designer frame rather than on the dialog, and the frame
        // cursor is reset after the loop.
        templateDesigner.fullScreenDesigner1.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR));
        		
        boolean isRunning = true;
        long lastPaintTime = 0L;
        
        // Interrupts are swallowed below, so only the flag ends this loop.
        while(isRunning) {
        	synchronized(objLock) {
        		isRunning = templateDesigner.isSavePSDVisible;
        	}
        	if (isRunning) {
        		Graphics g = null;
                try {
                    g = templateDesigner.psdSaveDialog.getGraphics();                    
                    templateDesigner.psdSaveDialog.paint( g);
                    // The delay is 250 ms minus the time since the last paint's timestamp. For
                    // example, after a 250 ms sleep and a 20 ms paint, it is -20 and no sleep
                    // happens on that pass.
                    long paintDelay = 250L;
                    if (lastPaintTime != 0L) {
                        paintDelay -= (System.currentTimeMillis() - lastPaintTime);
                    }
                    lastPaintTime = System.currentTimeMillis();
                    if (paintDelay > 0L) {
                        Thread.sleep( paintDelay);
                    }
                }
                catch( InterruptedException ie) {
                }
                finally {
                    // getGraphics returns null for an undisplayable dialog, so dispose runs only
                    // on an obtained context.
                    if (g != null) {
                        g.dispose();
                    }
                }
        	}	
        }
        // remove the PSD saving dialog window
        templateDesigner.fullScreenDesigner1.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
        
        templateDesigner.psdSaveDialog.dispose();

    }
}
