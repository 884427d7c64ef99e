/*
 * Handles the save action of a results dialog: the user picks a JPEG file name, and the result
 * file whose path the dialog holds is moved there. The chooser loops until the user cancels, picks
 * a new name, or agrees to overwrite an existing file. The move is attempted with File.renameTo,
 * with a byte copy as the fallback. On success the dialog's msg is set, the parent panel is told
 * about the saved file, and the dialog is disposed; on cancel or failure the dialog is brought
 * back to the front.
 */
package com.torberel.imagealigner.view;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

class SaveActionListener implements ActionListener {
    
    ImageAlignerPanel parent;
    
    ShowResultsDialog frame;
    
    SaveActionListener(ImageAlignerPanel parent, ShowResultsDialog frame) {
        
        this.parent = parent;
        
        this.frame = frame;
        
    }
    
    public void actionPerformed(ActionEvent e) {
        
        // Opens in the folder remembered from the last add or save, and each approved save updates
        // that folder.
        JFileChooser chooser = new JFileChooser(SystemPreferences.getAddImagesDirectory());
        
        chooser.setFileFilter(new FileFilter() {
            
            public boolean accept(File arg0) {
                if (arg0.isDirectory()) {
                    
                    return true;
                    
                }
                
                // Only all-upper or all-lower spellings match, so a name such as "photo.Jpg" is
                // hidden from the list, while folders always stay visible for browsing.
                String[] exts = { ".JPG", ".JPEG", ".jpg", ".jpeg" };
                
                String name = arg0.getName();
                
                for (int i = 0; i < exts.length; i++) {
                    
                    if (name.endsWith(exts[i])) {
                        
                        return true;
                        
                    }
                    
                }
                
                return false;
            }
            
            public String getDescription() {
                
                return "JPG Images";
            }
            
        });
        
        boolean fileSaved = false;

        // continueShowingParent decides between keeping the results dialog open and disposing it;
        // redisplayChooser keeps the loop going after the user declines to overwrite.
        boolean continueShowingParent = false, redisplayChooser = true;
        while (redisplayChooser) {
 
            int response = chooser.showSaveDialog(null);
            File selected = chooser.getSelectedFile();
            if (response != JFileChooser.APPROVE_OPTION) {
 
                // Cancel leaves the result unsaved and returns to the results dialog.
                continueShowingParent = true;
                redisplayChooser = false;
            } else {
 
                SystemPreferences.setAddImagesDirectory(selected.getParentFile());
                String fileName = selected.getName();
                // The name is normalised first (its extension checked, special characters
                // removed), and the overwrite check runs on that final name rather than on the one
                // the user typed.
                fileName = ShowResultsDialog.validateFileExtention(fileName);
                fileName = FileUtils.removeSpecialCharacters(fileName);
                selected = new File(selected.getParentFile(), fileName);
                
                if (checkOverwrite(selected)) {
 
                    File original = new File(frame.resultPath);
                    // renameTo moves the file and can fail, for instance across file systems; the
                    // copy below is then tried, which leaves the original in place.
                    fileSaved = original.renameTo(selected);
                    if (!fileSaved) {
                        try {
                            FileUtils.copyFile(original, selected);
                            fileSaved = true;
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            JOptionPane.showMessageDialog(frame, "The image could not be saved:\n" + exception.getMessage(),
                                            "Not Saved", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    
                    if (fileSaved) {
                        
                        frame.msg = "Saved";
                        
                        parent.fireFileSaveEvent(selected);
                        
                    }
                    // The dialog closes once the result is saved; if neither the move nor the copy
                    // worked, it stays, so the result can still be saved or discarded.
                    redisplayChooser = false;
                    continueShowingParent = !fileSaved;
                } else {
                    // Declining to overwrite shows the chooser again, so the user can pick another
                    // name.
                    redisplayChooser = true;
                    continueShowingParent = true;
                }
                
            }
        }
        if (continueShowingParent) {
            
            frame.toFront();
            
        } else {
        
            frame.dispose();

            // Requests garbage collection right after disposing the dialog that held the result.
            System.gc();
        }
    }
            
    /**
     * A file that does not exist may be written without asking; an existing one is replaced only
     * if the user answers Yes, while No or closing the prompt returns false.
     */
    public boolean checkOverwrite(File f) {
        
        if (!f.exists()) {
                
            return true;
        }
        
        int response = JOptionPane.showConfirmDialog(frame, "Replace existing file?", "File already exists!!",
                        JOptionPane.YES_NO_OPTION);
            
        if (response == JOptionPane.YES_OPTION) {
            return true;
        }
        return false;
    }
    
}
