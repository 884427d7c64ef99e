package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/**
 * Writes true when jRadio1 is selected; the Off listener writes the inverse of jRadio2, so the
 * pair agrees.
 */
class UserPreferencesFastScalingListener implements ActionListener {

    /** The radio button 1. */
    private final JRadioButton jRadio1;

    /**
     * Instantiates a new user preferences fast scaling listener.
     *
     * @param jc1
     *            the jc1
     */
    public UserPreferencesFastScalingListener(JRadioButton jc1) {
        jRadio1 = jc1;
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
        SystemPreferences.setUseFastScaling(jRadio1.isSelected());
    }
}
