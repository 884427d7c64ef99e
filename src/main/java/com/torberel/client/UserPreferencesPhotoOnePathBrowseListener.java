package com.torberel.client;

import com.torberel.ui.LPFileChooser;
import com.torberel.utils.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Lets the user browse for a folder and writes it to the path field only; no preference is stored
 * here.
 */
class UserPreferencesPhotoOnePathBrowseListener implements ActionListener {

    /** The PhotoOne preferences panel. */
    private final UserPreferences.PhotoOnePrefs photoOnePrefs;

    /**
     * Instantiates a new user preferences photo one path browse listener.
     *
     * @param prefs
     *            the PhotoOne preferences panel
     */
    public UserPreferencesPhotoOnePathBrowseListener(UserPreferences.PhotoOnePrefs prefs) {
        photoOnePrefs = prefs;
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
        // show our custom directory choose dialog
        // the program files folder is the default
        String file = "".equals(photoOnePrefs.path.getText()) ? FileUtils.getProgramFilesDir().getAbsolutePath()
                : photoOnePrefs.path.getText();
        // A non-empty path is used as typed, even if that folder does not exist.
        LPFileChooser jfc = new LPFileChooser(new File(file));
        jfc.setFileSelectionMode(LPFileChooser.DIRECTORIES_ONLY);
        int returnVal = jfc.showDialog(photoOnePrefs, "Select...");

        // now lets move to seeing if they selected something
        if (returnVal == LPFileChooser.APPROVE_OPTION) {
            // now lets validate it
            File f = jfc.getSelectedFile();
            // A file selection falls back to its containing folder.
            if (f.isFile()) {
                f = f.getParentFile();
            }
            // Only an existing folder reaches the field; cancel or a missing folder leaves the old
            // text.
            if (!f.exists()) {
                String msg = "<html>The folder you specified does not exist. <br>" + "Please select the folder where PhotoOne is installed.";
                JOptionPane.showMessageDialog(photoOnePrefs, msg, "Folder Does Not Exist", JOptionPane.WARNING_MESSAGE);
            } else {
                photoOnePrefs.path.setText(f.getAbsolutePath());
            }
        }

    }
}
