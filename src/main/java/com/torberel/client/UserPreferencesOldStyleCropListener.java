package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Stores the old-style crop check box state and marks the Edit / Order screen for update.
 */
class UserPreferencesOldStyleCropListener implements ActionListener {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /** The check box. */
    private final JCheckBox jCheck1;

    /**
     * Instantiates a new user preferences old style crop listener.
     *
     * @param owner
     *            the owning preferences dialog
     * @param jc1
     *            the jc1
     */
    public UserPreferencesOldStyleCropListener(UserPreferences owner, JCheckBox jc1) {
        preferences = owner;
        jCheck1 = jc1;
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
        SystemPreferences.setUseOldStyleCropSettings(jCheck1.isSelected());
        // Only ever set to true here; the pricing listener raises the same flag.
        preferences.bUpdateEditOrder = true;
    }
}
