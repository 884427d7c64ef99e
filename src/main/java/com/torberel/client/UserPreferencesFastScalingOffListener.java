package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/**
 * Writes false when jRadio2 is selected and true otherwise, mirroring the fast-scaling listener.
 */
class UserPreferencesFastScalingOffListener implements ActionListener {

    /** The radio button 2. */
    private final JRadioButton jRadio2;

    /**
     * Instantiates a new user preferences fast scaling off listener.
     *
     * @param jCR2
     *            the j cr2
     */
    public UserPreferencesFastScalingOffListener(JRadioButton jCR2) {
        jRadio2 = jCR2;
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
        SystemPreferences.setUseFastScaling(!jRadio2.isSelected());
    }
}
