/*
 * Copies the selected state of whichever check box fired the event into the rename-original-images
 * preference.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class UserPreferencesRenameOriginalImagesListener implements ActionListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The source is cast directly, so this listener must be registered only on a JCheckBox or
        // the cast throws ClassCastException.
        JCheckBox box = (JCheckBox) e.getSource();
        SystemPreferences.setRenameOriginalImages(box.isSelected());
    }
}
