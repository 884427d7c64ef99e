/*
 * Writes the firing check box's selected state straight into the auto-output-OM-to-PhotoOne
 * preference; the event source must be a JCheckBox.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class UserPreferencesAutoOutputOMListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent ae) {
        SystemPreferences.setAutoOutputOMToPhotoOne(((JCheckBox) ae.getSource()).isSelected());
  }
}
