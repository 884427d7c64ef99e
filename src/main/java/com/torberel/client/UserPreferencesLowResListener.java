package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the low-res check box into the working-with-low-res preference; the field is named
 * jcPrintName but holds that box.
 */
class UserPreferencesLowResListener implements ActionListener {

    /** The low res check box. */
    private final JCheckBox jcPrintName;

    /**
     * Instantiates a new user preferences low res listener.
     *
     * @param jCP
     *            the jc p
     */
    public UserPreferencesLowResListener(JCheckBox jCP) {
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
        SystemPreferences.setWorkingWithLowRes(jcPrintName.isSelected());
    }
}
