/*
 * Reacts to events from the Lightroom preferences panel, writing choices into the preferences
 * model and refreshing the panel after each handled event. The install action creates the plugin
 * folder, unzips the plugin archive into it, writes a settings file and starts the import watcher.
 * The uninstall action deletes that folder and stops the watcher. Lab and host choices arrive both
 * as radio-button actions and as combo-box selections. A lab or host choice stores the selected
 * value, and a prompt choice stores PROMPT_ON_IMPORT.
 */
package com.torberel.client.lightroom;

import com.torberel.client.album.flush.prefs.PrefsController;
import com.torberel.client.album.flush.prefs.PrefsModel;
import com.torberel.client.album.flush.prefs.PrefsPanel;
import com.torberel.client.network.Host;
import com.torberel.core.importer.ImportWatcher;
import com.torberel.utils.FileUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipException;

import javax.swing.event.DocumentEvent;

public class LightroomPrefsController extends PrefsController {

    // Private constants
    private static final String XML_PLUGIN_SETTINGS = "PluginSettings";  
    private static final String XML_LPDS_PATH = "LPDSPath";
    private static final String XML_IMPORT_FOLDER = "ImportFolder";
    
    /**
     * Each settings line is key=value, for example "ImportFolder=" followed by the import folder's
     * absolute path.
     */
    private static final String KEY_VALUE_SEPARATOR = "=";  
    private static final String KEY_LPDS_PATH = "LPDSPath";
    private static final String KEY_IMPORT_FOLDER = "ImportFolder";
    
    
    // Instance
    private ImportWatcher lightroomImportWatcher = null; 
   
    
    public LightroomPrefsController() { }
    
    /**
     * Optional; when it is never set, install and uninstall skip starting and stopping the
     * watcher.
     */
    public void setLightroomImportWatcher(ImportWatcher lrImportWatcher) {
        lightroomImportWatcher = lrImportWatcher;
    }
    
    /**
     * The view is cast to LightroomPrefsPanel, so this controller works only with the panel made
     * by initView.
     */
    protected void handleActionPerformed(ActionEvent e) {
        String actionCmd = e.getActionCommand();
        if (actionCmd != null) {
            PrefsModel model = getModel();
            LightroomPrefsPanel view = (LightroomPrefsPanel) getView();

            if (actionCmd.equals(LightroomPrefsPanel.ACTION_INSTALL)) {
                // The wait cursor is put back in the finally block, so an exception cannot leave
                // it showing.
                view.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try {
                    // Create plugin directory
                    File lpPluginDir =
                        LightroomPluginFiles.getInstance().getLPDSPluginDirectory();
                    // A failure here is only logged; the unzip and the later steps still run.
                    if (!lpPluginDir.exists() && !lpPluginDir.mkdirs()) {
                        System.err.println("Unable to install Lightroom plugin! Could not create plugin folder: " + lpPluginDir.getAbsolutePath());
                    }
                    
                    // Unzip plugin directory
                    File installFile = LightroomPluginFiles.getInstance().getLPDSPluginInstallFile();
                    FileUtils fileUtils = new FileUtils();
                    fileUtils.unzip(installFile, lpPluginDir, null);
                    
                    // Write settings file
                    writeSettingsFile();
                    
                    // Kickstart the import watcher
                    if (lightroomImportWatcher != null)
                        lightroomImportWatcher.startWatch();
                } catch(ZipException zipEx) {
                    // Deleting the partly built folder after a failed unzip or settings write
                    // makes isPluginInstalled report false, so the panel offers Install again.
                    zipEx.printStackTrace();
                    FileUtils.deleteDir(LightroomPluginFiles.getInstance().getLPDSPluginDirectory());
                } catch(IOException ioEx) {
                    ioEx.printStackTrace();
                    FileUtils.deleteDir(LightroomPluginFiles.getInstance().getLPDSPluginDirectory());
                } finally {
                    view.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            } else if (actionCmd.equals(LightroomPrefsPanel.ACTION_UNINSTALL)) {
                view.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try {
                    // Remove the LP plug-in directory
                    File lpPluginDir =
                        LightroomPluginFiles.getInstance().getLPDSPluginDirectory();
                    // A failed delete is only logged, and the watcher is still stopped.
                    if (!FileUtils.deleteDir(lpPluginDir)) {
                        System.err.println("Unable to uninstall Lightroom plugin! Could not delete plugin folder");
                    }
                    
                    // Stop the import watcher
                    if (lightroomImportWatcher != null)
                        lightroomImportWatcher.stopWatch();
                } catch(SecurityException securityEx) {
                    securityEx.printStackTrace();
                } finally {
                    view.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            } else if (actionCmd.equals(LightroomPrefsPanel.ACTION_LAB_CHOOSE)) {
                model.setPreference(
                        LightroomPrefsModel.DEFAULT_LAB_ID,
                        view.getSelectedLab().getLabID());
            } else if (actionCmd.equals(LightroomPrefsPanel.ACTION_LAB_PROMPT)) {
                // Storing PROMPT_ON_IMPORT is what makes the panel select the prompt radio on its
                // next update.
                model.setPreference(
                        LightroomPrefsModel.DEFAULT_LAB_ID,
                        LightroomPrefsModel.PROMPT_ON_IMPORT);
            } else if (actionCmd.equals(LightroomPrefsPanel.ACTION_HOST_CHOOSE)) {
                model.setPreference(
                        LightroomPrefsModel.DEFAULT_CREATE_HOST_NAME,
                        view.getSelectedHost().getName());
                // Both the host name and its folder path are stored because the panel finds the
                // host again by matching both.
                model.setPreference(
                        LightroomPrefsModel.DEFAULT_CREATE_HOST_PATH,
                        view.getSelectedHost().getFolder().getPath());
            } else if (actionCmd.equals(LightroomPrefsPanel.ACTION_HOST_PROMPT)) {
                // Both keys are cleared to the prompt value, though the panel decides prompt mode
                // from the name alone.
                model.setPreference(
                        LightroomPrefsModel.DEFAULT_CREATE_HOST_NAME,
                        LightroomPrefsModel.PROMPT_ON_IMPORT);
                model.setPreference(
                        LightroomPrefsModel.DEFAULT_CREATE_HOST_PATH,
                        LightroomPrefsModel.PROMPT_ON_IMPORT);
            }
            
            // Refreshes the panel so the install button's text and command follow the new plugin
            // state.
            updateView();
        }
    }
    
    protected void handleDocumentChanged(DocumentEvent e) { }

    
    protected void handleItemStateChange(ItemEvent e) {
        // A combo box change also fires a DESELECTED event for the old item; only SELECTED is
        // handled so each change writes the model once.
        if(e.getStateChange() == ItemEvent.SELECTED) {
            Component sourceComp = (Component) e.getSource();
            
            // The combo is found by component name, which is matched against the panel's
            // SELECTION_ constants.
            String compID = sourceComp.getName();
            if (compID != null) {
                PrefsModel model = getModel();
                if (compID.equals(LightroomPrefsPanel.SELECTION_LAB)) {
                    LabPrintLab selectedLab = (LabPrintLab) e.getItem();
                    model.setPreference(
                            LightroomPrefsModel.DEFAULT_LAB_ID,
                            selectedLab.getLabID());
                } else if (compID.equals(LightroomPrefsPanel.SELECTION_HOST)) {
                    Host selectedHost = (Host) e.getItem();
                    model.setPreference(
                            LightroomPrefsModel.DEFAULT_CREATE_HOST_NAME,
                            selectedHost.getName());
                    model.setPreference(
                            LightroomPrefsModel.DEFAULT_CREATE_HOST_PATH,
                            selectedHost.getFolder().getPath());
                }
                
                updateView();
            }
        }
    }

    protected PrefsModel initModel() {
        return new LightroomPrefsModel();
    }

    protected PrefsPanel initView(PrefsModel model) {
        return new LightroomPrefsPanel(model);
    }

    /**
     * Returns true for every combination of the flags.
     */
    public boolean isCompatible(boolean isMac,
            boolean isProductionStudio,
            boolean isProjectionStudio,
            boolean isLabLoggedIn,
            boolean isPremierLab) {
        // Compatible with all
        return true;
    }
    
    /**
     * Overwrites the settings file inside the plugin folder with two key=value lines, the install
     * folder and the import folder, as absolute paths. The plugin folder must already exist, or
     * opening the stream throws FileNotFoundException, which the install handler catches as an
     * IOException.
     */
    private void writeSettingsFile() throws IOException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileOutputStream(
                    LightroomPluginFiles.getInstance().getLPDSPluginSettingsFile()));
            
            // Get the install and import locations
            File installFolder = SystemPreferences.getInstallDirectory();
            File importFolder = SystemPreferences.getLightroomImportDirectory();
            
            // Store the locations in the settings file
            writer.println(KEY_LPDS_PATH + KEY_VALUE_SEPARATOR + installFolder.getAbsolutePath()); 
            writer.println(KEY_IMPORT_FOLDER + KEY_VALUE_SEPARATOR + importFolder.getAbsolutePath());
            writer.flush();
        } finally {
            // Closing in finally releases the file even when reading a folder from
            // SystemPreferences throws.
            if (writer != null)
                writer.close();
        }
    }
    
}
