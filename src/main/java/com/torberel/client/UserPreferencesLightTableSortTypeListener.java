/*
 * Copies the selected index of whichever combo box fired the event into the sort-by-type
 * preference, so no selection stores -1; the source must be a JComboBox.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class UserPreferencesLightTableSortTypeListener implements ActionListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        SystemPreferences.setSortByType(((JComboBox) ae.getSource()).getSelectedIndex());
    }
}
