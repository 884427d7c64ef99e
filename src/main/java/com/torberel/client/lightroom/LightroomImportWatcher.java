/*
 * Watches a folder for Lightroom project export files and turns each one into an import task for
 * the import controller. The constructor gives the base watcher the folder and a filter for names
 * that start with "ProjectImport" and end with ".xml". getWatchRefreshTime tells the base watcher
 * to use a refresh time of 3000. createTaskForFile wraps each matched file in a
 * LightroomProjectImportTask with priority 0.
 */
package com.torberel.client.lightroom;

import com.torberel.core.file.PrefixSuffixFilter;
import com.torberel.core.importer.ImportController;
import com.torberel.core.importer.ImportTask;
import com.torberel.core.importer.ImportWatcher;
import com.torberel.utils.SystemPreferences;

import java.io.File;

public class LightroomImportWatcher extends ImportWatcher {

    private static final long SEARCH_REFRESH_TIME = 3000;
    
    public static final String LIGHTROOM_PROJECT_FILE_PREFIX = "ProjectImport";
    public static final String LIGHTROOM_PROJECT_FILE_SUFFIX = ".xml";
    
    private static final int LIGHTROOM_IMPORT_PRIORITY = 0;
    

    /**
     * Read once, when the class is first loaded; only the one-argument constructor uses it.
     */
    private static final File DEFAULT_LIGHTROOM_IMPORT_FOLDER =
        SystemPreferences.getLightroomImportDirectory();
    

    public LightroomImportWatcher(ImportController importController) {
        this(importController, DEFAULT_LIGHTROOM_IMPORT_FOLDER);
    }
    
    /**
     * Lets a caller watch another folder, for example a test directory, with the same name filter.
     */
    public LightroomImportWatcher(ImportController importController, File watchDir) {
        super(importController,
                watchDir, 
                new PrefixSuffixFilter(
                        LIGHTROOM_PROJECT_FILE_PREFIX,
                        LIGHTROOM_PROJECT_FILE_SUFFIX));
    }
    
    protected long getWatchRefreshTime() {
        return SEARCH_REFRESH_TIME;
    }
    
    protected ImportTask createTaskForFile(File importFile) {
        // Stays null when the project data is invalid, so callers of createTaskForFile get null
        // rather than an exception.
        ImportTask result = null;
        try {
            result = new LightroomProjectImportTask(LIGHTROOM_IMPORT_PRIORITY,
                                                    importFile);
        }
        catch (InvalidProjectDataException exception) {
            // The exception is printed and not rethrown, so a bad export file gives no task.
            exception.printStackTrace();
        }
        return result;
    }
}
