package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the given check box into the prefer-album crop mask setting.
 */
class UserPreferencesPreferAlbumCropMaskListener implements ActionListener {

    /** The radio album guess. */
    private final JCheckBox jcAlbumCropMask;

    /**
     * Instantiates a new user preferences prefer album crop mask listener.
     *
     * @param jcGuess
     *            the jc guess
     */
    public UserPreferencesPreferAlbumCropMaskListener(JCheckBox jcGuess) {
        jcAlbumCropMask = jcGuess;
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
        SystemPreferences.setPreferAlbumCropMask(jcAlbumCropMask.isSelected());
    }
}
