package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the low-res check box into the working-with-low-res preference.
 */
class UserPreferencesLowResListener implements ActionListener {

    /** The low res check box. */
    private final JCheckBox jcLowRes;

    /**
     * Instantiates a new user preferences low res listener.
     *
     * @param jCP
     *            the jc p
     */
    public UserPreferencesLowResListener(JCheckBox jCP) {
        jcLowRes = jCP;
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
        SystemPreferences.setWorkingWithLowRes(jcLowRes.isSelected());
    }
}
