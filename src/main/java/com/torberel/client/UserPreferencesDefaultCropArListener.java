/*
 * Translates the selected entry of the combo box captured at construction into a default crop
 * aspect ratio and stores it in the shared preferences.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class UserPreferencesDefaultCropArListener implements ActionListener {

    /** The size AR. */
    private final JComboBox sizeAR;

    /**
     * Instantiates a new user preferences default crop ar listener.
     *
     * @param size
     *            the size
     */
    public UserPreferencesDefaultCropArListener(JComboBox size) {
        sizeAR = size;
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
        // Index 0 gives 6.0/4.0 = 1.5, index 1 gives 7.0/5.0 = 1.4, index 2 gives 1.25, index 3
        // gives 1.0 and index 4 stores -1.0; any other index, including -1 for no selection,
        // matches no case and leaves the preference untouched.
        switch (sizeAR.getSelectedIndex()) {
            case 0:
                SystemPreferences.setDefaultCropSetAR(6.0 / 4.0);
                break;
            case 1:
                SystemPreferences.setDefaultCropSetAR(7.0 / 5.0);
                break;
            case 2:
                SystemPreferences.setDefaultCropSetAR(5.0 / 4.0);
                break;
            case 3:
                SystemPreferences.setDefaultCropSetAR(8.0 / 8.0);
                break;
            case 4:
                // native
                SystemPreferences.setDefaultCropSetAR(-1.0);
                break;
        }
    }
}
