package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

/**
 * Lets the user pick the compare-images background, starting from the swatch button's current
 * color.
 */
class UserPreferencesCompareImagesBackgroundListener implements ActionListener {

    /** The owning preferences dialog. */
    private final UserPreferences preferences;

    /** The compare images preferences panel. */
    private final UserPreferences.CompareImagesPrefs compareImagesPrefs;

    /**
     * Instantiates a new user preferences compare images background listener.
     *
     * @param owner
     *            the owning preferences dialog
     * @param prefs
     *            the compare images preferences panel
     */
    public UserPreferencesCompareImagesBackgroundListener(UserPreferences owner,
            UserPreferences.CompareImagesPrefs prefs) {
        preferences = owner;
        compareImagesPrefs = prefs;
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
        /*
         * Choose a background color.
         */
        Color c = JColorChooser.showDialog(preferences.jDialog, "Choose a background color",
                compareImagesPrefs.compImgB.getBackground());

        // showDialog returns null on cancel, leaving both the swatch and the stored color
        // unchanged.
        if (c != null) {
            compareImagesPrefs.compImgB.setBackground(c);
            // getRGB packs alpha and RGB into one int, e.g. opaque white is 0xFFFFFFFF, or -1.
            SystemPreferences.setCompareImagesBackgroundColor(c.getRGB());
        }
    }
}
