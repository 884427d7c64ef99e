package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Writes the show-name check box state on each click and marks the owning dialog's light table for
 * rebuild.
 */
class UserPreferencesLightTableShowNameListener implements ActionListener {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /** The jc print name. */
    private final JCheckBox jcPrintName;

    /**
     * Instantiates a new user preferences light table show name listener.
     *
     * @param owner
     *            the owning preferences dialog
     * @param jCP
     *            the j cp
     */
    public UserPreferencesLightTableShowNameListener(UserPreferences owner, JCheckBox jCP) {
        preferences = owner;
        jcPrintName = jCP;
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
        SystemPreferences.setLightTableShowName(jcPrintName.isSelected());
        // Set after the preference is stored; nothing here ever clears it.
        preferences.bRebuildLightTable = true;
    }
}
