package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Mirrors the resolution-warning check box into the check-res preference on every click, reading
 * the stored box, not the event.
 */
class UserPreferencesCheckResListener implements ActionListener {

    /** The res warning. */
    private final JCheckBox jcResWarn;

    /**
     * Instantiates a new user preferences check res listener.
     *
     * @param resWarn
     *            the res warn
     */
    public UserPreferencesCheckResListener(JCheckBox resWarn) {
        jcResWarn = resWarn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        SystemPreferences.setCheckRes(jcResWarn.isSelected());
    }
}
