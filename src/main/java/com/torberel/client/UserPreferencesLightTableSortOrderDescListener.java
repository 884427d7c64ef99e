/*
 * Stores the constant 1 as the sort-by-order preference whenever the action fires; the event and
 * its source are ignored, so it needs no constructor state.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UserPreferencesLightTableSortOrderDescListener implements ActionListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        SystemPreferences.setSortByOrder(1);
    }
}
