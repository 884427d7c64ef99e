package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the given check box into the prefer-ordered crop mask setting.
 */
class UserPreferencesPreferOrderedCropMaskListener implements ActionListener {

    /** The radio crop guess. */
    private final JCheckBox jcOrderedCropMask;

    /**
     * Instantiates a new user preferences prefer ordered crop mask listener.
     *
     * @param jcGuess
     *            the jc guess
     */
    public UserPreferencesPreferOrderedCropMaskListener(JCheckBox jcGuess) {
        jcOrderedCropMask = jcGuess;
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
        SystemPreferences.setPreferOrderedCropMask(jcOrderedCropMask.isSelected());
    }
}
