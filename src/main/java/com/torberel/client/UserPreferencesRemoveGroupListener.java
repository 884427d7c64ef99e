package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * Removes every selected group from the list model and the stored defaults; with no selection it
 * does nothing.
 */
class UserPreferencesRemoveGroupListener implements ActionListener {

    /** The g list. */
    private final JList gList;

    /** The lst model. */
    private final DefaultListModel lstModel;

    /**
     * Instantiates a new user preferences remove group listener.
     *
     * @param list
     *            the list
     * @param model
     *            the model
     */
    public UserPreferencesRemoveGroupListener(JList list, DefaultListModel model) {
        gList = list;
        lstModel = model;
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
        // The selection is read once before the loop, so the loop runs over the values chosen at
        // the click.
        Object[] selected = gList.getSelectedValues();
        for (int x = 0; x < selected.length; x++) {
            // removeElement drops only the first equal entry.
            lstModel.removeElement(selected[x]);
            SystemPreferences.removeDefaultGroupName((String) selected[x]);
        }

    }
}
