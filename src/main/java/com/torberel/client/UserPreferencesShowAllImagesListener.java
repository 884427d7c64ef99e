package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/**
 * Writes true when jRadio3 is selected; the Off listener writes the inverse of jRadio4.
 */
class UserPreferencesShowAllImagesListener implements ActionListener {

    /** The radio image order pref. */
    private final JRadioButton jRadio3;

    /**
     * Instantiates a new user preferences show all images listener.
     *
     * @param radioImgOrderPref
     *            the radio img order pref
     */
    public UserPreferencesShowAllImagesListener(JRadioButton radioImgOrderPref) {
        jRadio3 = radioImgOrderPref;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Reads the stored button rather than the event, so any event source works.
        SystemPreferences.setShowAllImagesInEditOrder(jRadio3.isSelected());
    }
}
