package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Toggles the output preference and keeps jcOM usable only while jcEnableP1 is selected.
 */
class UserPreferencesPhotoOneOutputListener implements ActionListener {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /** The check enable P 1. */
    private final JCheckBox jcEnableP1;
    
    /** The check OM. */
    private final JCheckBox jcOM;

    /**
     * Instantiates a new user preferences photo one output listener.
     *
     * @param owner
     *            the owning preferences dialog
     * @param enableP1
     *            the enable p 1
     * @param jCOM
     *            the j Checkbox objectmode
     */
    public UserPreferencesPhotoOneOutputListener(UserPreferences owner, JCheckBox enableP1, JCheckBox jCOM) {
        preferences = owner;
        jcEnableP1 = enableP1;
        jcOM = jCOM;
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
        SystemPreferences.setOutputToPhotoOne(jcEnableP1.isSelected());
        // clear jcOM and enable it only while PhotoOne output is on
        jcOM.setSelected(false);
        // setSelected(false) above fires no ActionEvent, so jcOM's own listener does not rewrite
        // its stored preference.
        jcOM.setEnabled(jcEnableP1.isSelected());
        // now we need to rebuild the ordering prefs panel
        preferences.bRebuildOrderingPrefs = true;
    }
}
