/*
 * Shows a "Saving" progress dialog over the designer frame on its own thread and repaints it about
 * every quarter second until the designer's isSaveCompositeVisible flag reads false. Then it puts
 * back the default cursor and disposes the dialog. The flag is read while holding the lock object
 * passed to the constructor, and the loop ends only when that flag reads false.
 */
package com.torberel.client.album.flush;

import com.torberel.ui.MessageDialog;
import com.torberel.utils.SystemResources;

import java.awt.Cursor;
import java.awt.Graphics;

class CompositeSaveThread extends Thread {
    final TemplateDesigner templateDesigner;
    private final Object objLock;

    CompositeSaveThread( TemplateDesigner td, Object objLock)
    {
        this.templateDesigner = td;
        this.objLock = objLock;
    }

    public void run()
    {
        //create the compositing progress dialog
        templateDesigner.compositeSaveDialog = new MessageDialog(
            templateDesigner.fullScreenDesigner1.getFrame(),
            "Saving",
            "Please wait...",
            SystemResources.getImageIcon( "hourglass.gif"));

        // The wait cursor is set on the dialog itself, not on the designer frame.
        templateDesigner.compositeSaveDialog.setCursor( new Cursor( Cursor.WAIT_CURSOR));

        boolean isRunning = true;
        long lastPaintTime = 0L;
        // An interrupt only cuts the current sleep short and is swallowed below, so clearing the
        // flag is the only way out of this loop.
        while(isRunning) {
            synchronized(objLock) {
                isRunning = templateDesigner.isSaveCompositeVisible;
            }
            if (isRunning) {
                // while this is allowed to run, roughly every quarter second paint it
                Graphics g = null;
                try {
                    g = templateDesigner.compositeSaveDialog.getGraphics();
                    templateDesigner.compositeSaveDialog.paint( g);
                    // The 250 ms target is reduced by the time since the previous paint's
                    // timestamp. For example, if the last pass slept 250 ms and painting took 20
                    // ms, 270 ms have passed, paintDelay is -20 and this pass does not sleep.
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
                    // getGraphics returns null when the dialog is not displayable, so a context is
                    // disposed only when one was obtained.
                    if (g != null) {
                        g.dispose();
                    }
                }
            }
        }
        // remove the compositing dialog window
        templateDesigner.compositeSaveDialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
        templateDesigner.compositeSaveDialog.dispose();
    }
}
