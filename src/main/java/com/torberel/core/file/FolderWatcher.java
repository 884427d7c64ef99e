package com.torberel.core.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Watches one folder for files the filter accepts. Each scan tells the
 * listeners which names are new and which are gone since the scan before;
 * the first scan reports every name present as added. The
 * <code>WatchManager</code> runs the scans.
 */
public class FolderWatcher {

    private File folder;
    private FilenameFilter filter;
    private HashSet knownNames = new HashSet();
    private List listeners = new ArrayList();

    public FolderWatcher(File folder, FilenameFilter filter) {
        this.folder = folder;
        this.filter = filter;
    }

    public synchronized void addFolderListener(FolderListener listener) {
        listeners.add(listener);
    }

    /**
     * Lists the folder and tells the listeners what changed since the last
     * scan. A missing folder lists as empty.
     */
    public void checkFolder() {
        String[] names = folder.list(filter);
        HashSet currentNames = new HashSet();

        if (names != null) {
            currentNames.addAll(Arrays.asList(names));
        }

        List added = new ArrayList();
        List removed = new ArrayList();
        List targets;

        synchronized (this) {
            for (Iterator iter = currentNames.iterator(); iter.hasNext(); ) {
                Object name = iter.next();
                if (!knownNames.contains(name)) {
                    added.add(name);
                }
            }
            for (Iterator iter = knownNames.iterator(); iter.hasNext(); ) {
                Object name = iter.next();
                if (!currentNames.contains(name)) {
                    removed.add(name);
                }
            }
            knownNames = currentNames;
            targets = new ArrayList(listeners);
        }

        for (Iterator iter = targets.iterator(); iter.hasNext(); ) {
            FolderListener listener = (FolderListener) iter.next();
            if (!added.isEmpty()) {
                listener.filesAdded(folder, added);
            }
            if (!removed.isEmpty()) {
                listener.filesRemoved(folder, removed);
            }
        }
    }
}
