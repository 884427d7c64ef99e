package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the given check box into the prefer-ordered crop mask setting; jRadio8 holds a check
 * box, not a radio button.
 */
class UserPreferencesPreferOrderedCropMaskListener implements ActionListener {

    /** The radio crop guess. */
    private final JCheckBox jRadio8;

    /**
     * Instantiates a new user preferences prefer ordered crop mask listener.
     *
     * @param jcGuess
     *            the jc guess
     */
    public UserPreferencesPreferOrderedCropMaskListener(JCheckBox jcGuess) {
        jRadio8 = jcGuess;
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
        SystemPreferences.setPreferOrderedCropMask(jRadio8.isSelected());
    }
}
