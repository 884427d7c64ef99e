package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the given check box into the prefer-album crop mask setting; jRadio9 holds a check box,
 * not a radio button.
 */
class UserPreferencesPreferAlbumCropMaskListener implements ActionListener {

    /** The radio album guess. */
    private final JCheckBox jRadio9;

    /**
     * Instantiates a new user preferences prefer album crop mask listener.
     *
     * @param jcGuess
     *            the jc guess
     */
    public UserPreferencesPreferAlbumCropMaskListener(JCheckBox jcGuess) {
        jRadio9 = jcGuess;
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
        SystemPreferences.setPreferAlbumCropMask(jRadio9.isSelected());
    }
}
