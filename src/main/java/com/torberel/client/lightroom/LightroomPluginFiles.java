/*
 * Works out where the Lightroom plugin lives on the current machine, as a single shared instance.
 * getPluginDirectory picks the Lightroom Modules folder for the platform: a fixed path on Mac, a
 * rebuilt Users path when the OS name contains "Vista", and a path under the user home otherwise.
 * Each other path is built on top of that folder. Because isPluginInstalled only checks that the
 * plugin folder exists, creating or deleting that folder is what installs or uninstalls the
 * plugin.
 */
package com.torberel.client.lightroom;

import com.torberel.utils.SystemPreferences;

import java.io.File;

public class LightroomPluginFiles {
    
    public static final String PLUGIN_INSTALL_FILE_NAME = "lpds.lrdevplugin.zip";  
    public static final String PLUGIN_SETTINGS_FILE_NAME = "settings.txt";
    
    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private final static LightroomPluginFiles INSTANCE = new LightroomPluginFiles();
    }
    
    public static LightroomPluginFiles getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LightroomPluginFiles() { }
        

    
    public File getPluginDirectory() {
        File lightroomPluginDir = null;
        
        String capturedUserHomePath = SystemPreferences.USER_HOME_DIRECTORY;
        // The Mac path is absolute and shared by all users, not under the user's home.
        if (SystemPreferences.isMac) {
            lightroomPluginDir = 
                new File("/Library/Application Support/Adobe/Lightroom/Modules");
        }
        else if (SystemPreferences.getOS().indexOf("Vista") != -1) {
            // Get actual user location
            String userName = System.getProperty("user.name");
            // Requires the home path to contain ":\", or indexOf gives -1 and substring throws;
            // for a home of "D:\Home", driveName is "D" and the result is D:\Users\ followed by
            // the user.name property.
            String driveName = capturedUserHomePath.substring(
                                                0,
                                                capturedUserHomePath.indexOf(":\\"));
            String actualUserHomePath = driveName +
                                        ":" +
                                        File.separator + 
                                        "Users" +
                                        File.separator +
                                        userName; 
            lightroomPluginDir = new File(actualUserHomePath,
                    "AppData\\Roaming\\Adobe\\Lightroom\\Modules");
        }
        else {
            lightroomPluginDir =
                new File(capturedUserHomePath, "Application Data\\Adobe\\Lightroom\\Modules");
        }
        
        return lightroomPluginDir;
    }
    
    // LPDS Plugin Paths
    public File getLPDSPluginDirectory() {
        // Get the extensionless plugin name
        String installFileName = PLUGIN_INSTALL_FILE_NAME;
        // Strips the last extension, so "lpds.lrdevplugin.zip" becomes the folder name
        // "lpds.lrdevplugin".
        String extensionlessName =
            installFileName.substring(0, installFileName.lastIndexOf("."));
        
        return new File(getPluginDirectory(), extensionlessName);
    }
    
    public File getLPDSPluginInstallFile() {
        // A relative path, so the archive is looked up in the process's working directory.
        return new File(PLUGIN_INSTALL_FILE_NAME);
    }
    
    public File getLPDSPluginSettingsFile() {
        return new File(getLPDSPluginDirectory(), PLUGIN_SETTINGS_FILE_NAME);
    }
    
    public boolean isPluginInstalled() {
        // Only the folder's existence counts; its contents are not checked.
        return getLPDSPluginDirectory().exists();
    }
    
}
