package com.torberel.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Routes the close request of the preferences window to the owning dialog's closePreferences.
 */
class UserPreferencesWindowListener extends WindowAdapter {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /**
     * Instantiates a new user preferences window listener.
     *
     * @param owner
     *            the owning preferences dialog
     */
    UserPreferencesWindowListener(UserPreferences owner) {
        preferences = owner;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
     */
    @Override
    public void windowClosing(WindowEvent we) {
        preferences.closePreferences();
    }
}
