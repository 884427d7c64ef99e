/*
 * Turns a close request on the progress dialog into a cancel prompt, queued with invokeLater so it
 * runs on the Swing event thread.
 */
package com.torberel.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

class CancelWindowListener extends WindowAdapter {

    final PrintWorkorder owner;
    
    CancelWindowListener(PrintWorkorder workorder) {
        this.owner = workorder;
    }
    
    public void windowClosing(WindowEvent e) {
        
        try {
            SwingUtilities.invokeLater(new CancelPromptTask(this));
        } catch (Exception ex) {
            System.err.println(new StringBuffer("COULD NOT WAIT ").append(ex).toString());
        }
        
        
    }
    
}
