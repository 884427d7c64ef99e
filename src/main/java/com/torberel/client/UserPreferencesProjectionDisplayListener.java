/*
 * Handles the buttons of the display-picking dialog held by the projection preferences panel,
 * branching on the action command. "displayOK" and "displayCancel" record saveDisplay as true or
 * false, then dispose jdDisplay and drop the reference; a numeric command moves the green
 * highlight from currentDisplay to the pressed button.
 */
package com.torberel.client;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;

class UserPreferencesProjectionDisplayListener implements ActionListener {

    /** The projection preferences panel. */
    private final UserPreferences.ProjectionPrefs projectionPrefs;

    /**
     * Instantiates a new user preferences projection display listener.
     *
     * @param prefs
     *            the projection preferences panel
     */
    public UserPreferencesProjectionDisplayListener(UserPreferences.ProjectionPrefs prefs) {
        projectionPrefs = prefs;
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
        String cmd = e.getActionCommand();
        // pressed okay
        if ("displayOK".equals(cmd)) {
            projectionPrefs.saveDisplay = true;
            projectionPrefs.jdDisplay.dispose();
            projectionPrefs.jdDisplay = null;
            // pressed cancel
        } else if ("displayCancel".equals(cmd)) {
            projectionPrefs.saveDisplay = false;
            projectionPrefs.jdDisplay.dispose();
            projectionPrefs.jdDisplay = null;
            // pressed a screen button
        } else {
            // A command counts as a screen button only if Integer.parseInt accepts it, so "2"
            // qualifies while "abc" or an empty command does nothing.
            boolean isScreenButton = true;
            try {
                Integer.parseInt(cmd);
            } catch (NumberFormatException nfe) {
                isScreenButton = false;
            }
            if (isScreenButton) {
                // Putting oldBorder back on the previous button before highlighting the new one
                // keeps exactly one green border; currentDisplay must already be non-null here.
                projectionPrefs.currentDisplay.setBorder(projectionPrefs.oldBorder);
                ((AbstractButton) e.getSource()).setBorder(BorderFactory
                        .createLineBorder(Color.green, 2));
                projectionPrefs.currentDisplay = (AbstractButton) e.getSource();
            }
        }
    }
}
