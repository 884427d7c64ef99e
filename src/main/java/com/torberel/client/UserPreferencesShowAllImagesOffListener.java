/*
 * Writes the show-all-images-in-Edit/Order preference as the inverse of its radio button and, the
 * first time it fires, shows an explanatory note about group filtering. The bGroupingMessageShown
 * flag lives on the owning UserPreferences, so the note is shared state across every listener
 * holding that owner rather than per click; the note is parented on the owner's jDialog.
 */
package com.torberel.client;

import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

class UserPreferencesShowAllImagesOffListener implements ActionListener {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /** The radio order pref. */
    private final JRadioButton jRadio4;

    /**
     * Instantiates a new user preferences show all images off listener.
     *
     * @param owner
     *            the owning preferences dialog
     * @param radioOrderPref
     *            the radio order pref
     */
    public UserPreferencesShowAllImagesOffListener(UserPreferences owner, JRadioButton radioOrderPref) {
        preferences = owner;
        jRadio4 = radioOrderPref;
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
        // Only while the owner's flag is still false is the note built and shown.
        if (!preferences.bGroupingMessageShown) {
            String strMessage = "<html><b>Please Note:</b> Selecting this option will only show the images in <p>"
                    + "the Edit / Order screen from the group you have selected from the<p>"
                    + "\"View Group\" drop down on the Light Table. <p><p>"
                    + "If you do select this option you can expect images to be <p>"
                    + "immediately reclassified if you use the grouping check boxes <p>"
                    + "on the Edit / Order screen (the images will disappear from the <p>"
                    + "Edit / Order screen if they are no longer in the group you are viewing).";
            SwingUtils.showMessageLater(preferences.jDialog, strMessage, "What will happen",
                    JOptionPane.PLAIN_MESSAGE);
            // Setting the flag right after the note is requested keeps later clicks from showing
            // it again.
            preferences.bGroupingMessageShown = true;
        }
        // Selected radio button stores false, deselected stores true; the preference is written on
        // every click, whether or not the note was shown.
        SystemPreferences.setShowAllImagesInEditOrder(!jRadio4.isSelected());
    }
}
