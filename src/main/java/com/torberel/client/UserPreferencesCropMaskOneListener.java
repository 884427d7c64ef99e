/*
 * Stores the fixed value 1 through setCAutoCropMask whenever the action fires, ignoring the event
 * and any component state, so repeated clicks are harmless.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UserPreferencesCropMaskOneListener implements ActionListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        SystemPreferences.setCAutoCropMask(1);
    }
}
