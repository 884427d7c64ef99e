package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the rotate-on-import check box into the preference on every click, reading the stored
 * box rather than the event source.
 */
class UserPreferencesRotateOnImportListener implements ActionListener {

    /** The check. */
    private final JCheckBox jCheck;

    /**
     * Instantiates a new user preferences rotate on import listener.
     *
     * @param jc
     *            the jc
     */
    public UserPreferencesRotateOnImportListener(JCheckBox jc) {
        jCheck = jc;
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
        SystemPreferences.setRotateOnImport(jCheck.isSelected());
    }
}
