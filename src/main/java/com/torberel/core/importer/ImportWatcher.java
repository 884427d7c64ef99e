package com.torberel.core.importer;

import com.torberel.core.file.FolderListener;
import com.torberel.core.file.FolderWatcher;
import com.torberel.core.file.WatchManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>ImportWatcher</code> is responsible for monitoring
 * a specific source folder for files to be imported.  The
 * implementation is based on the asynchronous
 * <code>FolderWatcher</code> task in the file utility package.
 * The watcher executes the job of importing the file based
 * solely on the resources indicated during construction.
 *
 * Main use cases for <code>ImportWatcher</code> include
 * importing file-based assets from an external program
 * (e.g. Lightroom).
 */
public abstract class ImportWatcher
    implements FolderListener {

    private FolderWatcher activeWatcher = null;
    private ImportController importController = null;

    /**
     * Constructs a new <code>ImportWatcher</code> with the folder
     * parent to be monitored, and a filter for files that can be
     * handled by the watcher.
     *
     * @param controller     <code>ImportController</code> that schedules
     *                       the created import tasks.
     * @param importFolder   Parent folder to monitor for incoming files.
     * @param filter         <code>FilenameFilter</code> for files handled
     *                       by the watcher.
     */
    public ImportWatcher(ImportController controller, File importFolder, FilenameFilter filter) {
        // The listener is registered now, but nothing is watched until startWatch hands this
        // watcher to the shared WatchManager.
        this.activeWatcher = new FolderWatcher(importFolder, filter);
        this.activeWatcher.addFolderListener(this);
        this.importController = controller;
    }

    public void startWatch() {
        WatchManager.getInstance().addFolderWatcher(this.activeWatcher, this.getWatchDelay(), this.getWatchRefreshTime());
    }

    public void stopWatch() {
        // Removes the same FolderWatcher instance that startWatch added.
        WatchManager.getInstance().removeFolderWatcher(this.activeWatcher);
    }

    /**
     * Subclasses override these two methods to change the delay and refresh values given to the
     * WatchManager.
     */
    protected long getWatchDelay() {
        return 0;
    }

    protected long getWatchRefreshTime() {
        return 1000;
    }

    /*****************************************************
     *  FolderListener Implementation
     */

    /** Callback for indication that folder resources were added. */
    public void filesAdded(File folder, Collection fileNames) {
        // Each file is handled on its own. A file for which createTaskForFile returns null is
        // skipped without notice.
        for (Iterator iter = fileNames.iterator(); iter.hasNext(); ) {
            // Names in the collection are relative to folder.
            File addedFile = new File(folder, (String)iter.next());

            // Have the concrete implementation of the watcher build
            //   the appropriate ImportTask for the file.
            ImportTask newTask = this.createTaskForFile(addedFile);

            // If the task is not null, import the file
            if (newTask != null) {
                // Showing the dialog also resumes processing if it was suspended, so a newly
                // arrived file is not left waiting in a paused queue.
                this.importController.setImportDialogVisible(true);
                this.importController.scheduleImport(newTask);
            }
        }
    }

    /** Callback for indication that folder resources were removed. */
    public void filesRemoved(File folder, Collection fileNames) {
        // no-op
    }

    /***************************************************
     * Concrete Implementation Methods
     */

    /**
     * Creates an <code>ImportTask</code> that is able to process
     * the specified file.  If the resource is not able to be processed,
     * (e.g. it is a file type that cannot be imported) then the
     * returned <code>ImportTask</code> should be null.
     *
     * @param file   File resource to be imported.
     *
     * @return Import task able to preform the import of <code>file</code>.
     *         May be null if the resources cannot be processed.
     */
    protected abstract ImportTask createTaskForFile(File file);
}
