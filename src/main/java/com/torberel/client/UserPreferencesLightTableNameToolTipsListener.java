package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Writes the tool-tip check box state on each click and marks the owning dialog's light table for
 * rebuild.
 */
class UserPreferencesLightTableNameToolTipsListener implements ActionListener {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /** The jc tool tip name. */
    private final JCheckBox jcToolTipName;

    /**
     * Instantiates a new user preferences light table name tool tips listener.
     *
     * @param owner
     *            the owning preferences dialog
     * @param jctTN
     *            the jct tn
     */
    public UserPreferencesLightTableNameToolTipsListener(UserPreferences owner, JCheckBox jctTN) {
        preferences = owner;
        jcToolTipName = jctTN;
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
        SystemPreferences.setLightTableNameToolTips(jcToolTipName.isSelected());
        // Only ever set to true here, the same flag the show-name listener raises.
        preferences.bRebuildLightTable = true;
    }
}
