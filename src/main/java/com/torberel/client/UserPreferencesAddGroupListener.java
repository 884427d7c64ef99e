package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Prompts for a new group name and adds it to both the list model and the stored defaults.
 */
class UserPreferencesAddGroupListener implements ActionListener {

    /** The group preferences panel. */
    private final UserPreferences.GroupPrefs groupPrefs;

    /** The panel. */
    private final JPanel panel;

    /** The lst model. */
    private final DefaultListModel lstModel;

    /**
     * Instantiates a new user preferences add group listener.
     *
     * @param prefs
     *            the group preferences panel
     * @param p
     *            the p
     * @param model
     *            the model
     */
    public UserPreferencesAddGroupListener(UserPreferences.GroupPrefs prefs, JPanel p, DefaultListModel model) {
        groupPrefs = prefs;
        panel = p;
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
        String toAdd = "";
        // Re-prompts until the name is non-empty and checkForGoodName accepts it; cancel returns
        // with nothing added.
        do {
            toAdd = JOptionPane.showInputDialog(panel, "Enter a name for the new group", "Add Group",
                    JOptionPane.PLAIN_MESSAGE);
            // if we did not get a name then bail
            if (toAdd == null) {
                return;
            }
        } while ("".equals(toAdd) || !groupPrefs.checkForGoodName(toAdd));
        // The model is updated before the preference, and both receive the same string.
        lstModel.addElement(toAdd);
        SystemPreferences.addDefaultGroupName(toAdd);
    }
}
