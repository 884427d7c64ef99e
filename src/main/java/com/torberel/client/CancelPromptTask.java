/*
 * Asks on the Swing event thread whether to cancel the owning print job. Yes stops it; No or
 * closing the prompt raises the print thread to maximum priority.
 */
package com.torberel.client;

import javax.swing.JOptionPane;

class CancelPromptTask implements Runnable {
    
    final CancelWindowListener listener;
    
    CancelPromptTask(CancelWindowListener o) {
        listener = o;
    }

    public void run() {

        String strMessage = "<html><b>Do you want to cancel printing?";
        String[] strOptions = {"Yes","No"};
        
        int choice = JOptionPane.showOptionDialog(listener.owner.progDialog, strMessage,
                                                  "Cancel Printing",
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.WARNING_MESSAGE,
                                                  null,
                                                  strOptions,
                                                  strOptions[1]);
           

        // Index 0 is the "Yes" option and the default is "No". A closed dialog returns -1, so only
        // an explicit Yes cancels.
        if (choice == 0) {
            
            listener.owner.cancelPrinting();
            
        } else {
            
            listener.owner.setPriority(Thread.MAX_PRIORITY);
    
        }
        
    }
}
